/*
 * Loads entities by id or by unique key with loaders built on demand. postInstantiate does
 * nothing, and each load or loadByUniqueKey call builds a fresh loader and runs it at once,
 * keeping none in a field. load goes through getAppropriateLoader, which weighs the session's
 * filters, internal fetch profile, fetch profiles and lock options before choosing
 * createEntityLoader or createLoader. loadByUniqueKey goes through getAppropriateUniqueKeyLoader,
 * which chooses between a static EntityLoader and one that carries the session's influencers.
 */
package com.cyderex.hibernate.persisters;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.cache.spi.access.EntityRegionAccessStrategy;
import org.hibernate.cache.spi.access.NaturalIdRegionAccessStrategy;
import org.hibernate.engine.spi.CascadingAction;
import org.hibernate.engine.spi.LoadQueryInfluencers;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.loader.entity.CascadeEntityLoader;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.loader.entity.UniqueEntityLoader;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

public class LazyGeneralizationPersister extends GeneralizationPersister {

    /**
     * @param persistentClass
     * @param cacheAccessStrategy
     * @param naturalIdRegionAccessStrategy
     * @param factory
     * @param mapping
     * @throws org.hibernate.HibernateException
     */
    public LazyGeneralizationPersister(
            final PersistentClass persistentClass,
            final EntityRegionAccessStrategy cacheAccessStrategy,
            final NaturalIdRegionAccessStrategy naturalIdRegionAccessStrategy,
            final SessionFactoryImplementor factory,
            final Mapping mapping) throws HibernateException {
        super(persistentClass, cacheAccessStrategy, naturalIdRegionAccessStrategy, factory, mapping);
    }

    /* @see org.hibernate.persister.entity.AbstractEntityPersister#postInstantiate() */
    @Override
    public void postInstantiate() throws MappingException {
        //noop
    }

    /**
     * Runs a freshly built loader that matches uniqueKey against the named property's columns.
     */
    @Override
    public Object loadByUniqueKey(
            final String propertyName,
            final Object uniqueKey,
            final SessionImplementor session) throws HibernateException {
        return getAppropriateUniqueKeyLoader(propertyName, session).loadByUniqueKey(session, uniqueKey);
    }

    /**
     * The static loader is used only with no enabled filters or fetch profiles and an undotted
     * name. For example, email then uses the metamodel, while email with a filter enabled keeps
     * the session's influencers so the filter applies to the query.
     */
    private EntityLoader getAppropriateUniqueKeyLoader(
            final String propertyName,
            final SessionImplementor session) {
        final boolean useStaticLoader = !session.getLoadQueryInfluencers().hasEnabledFilters()
                && !session.getLoadQueryInfluencers().hasEnabledFetchProfiles()
                && propertyName.indexOf('.') < 0; //dotted (component) paths are resolved through the property mapping
        if (useStaticLoader) {
            return createStaticKeyLoader(propertyName);
        } else {
            return createUniqueKeyLoader(
                    propertyMapping.toType(propertyName),
                    propertyMapping.toColumns(propertyName),
                    session.getLoadQueryInfluencers());
        }
    }

    /**
     * The name must be a top-level property of this entity's metamodel. One index picks both the
     * type and the columns, keeping them aligned, and LoadQueryInfluencers.NONE leaves session
     * filters and profiles out of the query.
     */
    private EntityLoader createStaticKeyLoader(final String propertyName) {
        final EntityMetamodel metaModel = getEntityMetamodel();
        int index = metaModel.getPropertyIndex(propertyName);
        Type uniqueKeyType = metaModel.getPropertyTypes()[index];
        String[] columns = getPropertyColumnNames(index);
        return createUniqueKeyLoader(uniqueKeyType, columns, LoadQueryInfluencers.NONE);
    }

    private EntityLoader createUniqueKeyLoader(
            final Type uniqueKeyType,
            final String[] columns,
            final LoadQueryInfluencers loadQueryInfluencers) {
        Type keyType = uniqueKeyType;
        // An association's columns hold the target's identifier, so the key is bound with the
        // target persister's identifier type. For example, a customer property that references an
        // entity with a Long id is bound with that Long type.
        if (keyType.isEntityType()) {
			String className = ((EntityType) keyType).getAssociatedEntityName();
			keyType = getFactory().getEntityPersister(className).getIdentifierType();
		}
        // Batch size 1 with LockMode.NONE means one key per query and no row lock.
        return new EntityLoader(this, columns, keyType, 1, LockMode.NONE, getFactory(), loadQueryInfluencers);
    }

    @Override
    public Object load(final Serializable id,
            final Object optionalObject,
            final LockOptions lockOptions,
            final SessionImplementor session) throws HibernateException {

        // A new loader is chosen on every call, and the lock options feed both that choice and the
        // load itself.
        UniqueEntityLoader loader = getAppropriateLoader(lockOptions, session);
        return loader.load(id, optionalObject, session, lockOptions);
    }

    private UniqueEntityLoader getAppropriateLoader(
            final LockOptions lockOptions,
            final SessionImplementor session) {
        // Enabled filters come first, since they change the rows loaded. An internal fetch profile
        // such as merge or refresh is used only when the requested lock is weaker than UPGRADE.
        if (session.getLoadQueryInfluencers().hasEnabledFilters()) {
            return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());
        } else if (session.getLoadQueryInfluencers().getInternalFetchProfile() != null
                && LockMode.UPGRADE.greaterThan(lockOptions.getLockMode())) {
            // The internal profile name, not a lock mode, is passed here, which is why
            // createLoader takes an Object. For example, profile merge with lock mode READ yields
            // a MERGE CascadeEntityLoader.
            return createLoader(session.getLoadQueryInfluencers().getInternalFetchProfile());
        } else if (session.getLoadQueryInfluencers().hasEnabledFetchProfiles()
                || lockOptions.getTimeOut() != LockOptions.WAIT_FOREVER) {
            // A lock timeout other than WAIT_FOREVER has to reach the loader, so it takes this
            // influencer-aware path even when no profiles are enabled.
            return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());
        } else {
            // Nothing else applies, so only the lock mode decides; LockMode.NONE gives a loader
            // that takes no lock.
            return createLoader(lockOptions.getLockMode());
        }
    }

    /**
     * Accepts a LockMode or the profile name merge or refresh; any other value yields null.
     */
    private UniqueEntityLoader createLoader(final Object lockModeObject) {
        if (LockMode.NONE.equals(lockModeObject)) {
            return createEntityLoader(LockMode.NONE);
        } else {
            // Built for every mode past NONE because the pessimistic branches fall back to it.
            UniqueEntityLoader readLoader = createEntityLoader(LockMode.READ);
            if (LockMode.READ.equals(lockModeObject)) {
                return readLoader;
            } else {
                // True with more than one subclass table, existing subclasses and a dialect
                // without FOR UPDATE over outer joins. In that case, a three-table hierarchy that
                // asks for UPGRADE gets the READ loader.
                final boolean disableForUpdate = getSubclassTableSpan() > 1 &&
                hasSubclasses() &&
                !getFactory().getDialect().supportsOuterJoinForUpdate();
                if (LockMode.UPGRADE.equals(lockModeObject)) {
                    return disableForUpdate ? readLoader : createEntityLoader(LockMode.UPGRADE);
                } else if (LockMode.UPGRADE_NOWAIT.equals(lockModeObject)) {
                    return disableForUpdate ? readLoader : createEntityLoader(LockMode.UPGRADE_NOWAIT);
                } else if (LockMode.FORCE.equals(lockModeObject)) {
                    return disableForUpdate ? readLoader : createEntityLoader(LockMode.FORCE);
                } else if (LockMode.PESSIMISTIC_READ.equals(lockModeObject)) {
                    return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_READ);
                } else if (LockMode.PESSIMISTIC_WRITE.equals(lockModeObject)) {
                    return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_WRITE);
                } else if (LockMode.PESSIMISTIC_FORCE_INCREMENT.equals(lockModeObject)) {
                    return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_FORCE_INCREMENT);
                } else if (LockMode.OPTIMISTIC.equals(lockModeObject)) {
                    // Optimistic modes skip the disableForUpdate check and always get their own
                    // loader.
                    return createEntityLoader(LockMode.OPTIMISTIC);
                } else if (LockMode.OPTIMISTIC_FORCE_INCREMENT.equals(lockModeObject)) {
                    return createEntityLoader(LockMode.OPTIMISTIC_FORCE_INCREMENT);
                } else if ("merge".equals(lockModeObject)) {
                    // Reached only from the internal fetch profile branch of getAppropriateLoader,
                    // since a LockMode never equals these strings.
                    return new CascadeEntityLoader(this, CascadingAction.MERGE, getFactory());
                } else if ("refresh".equals(lockModeObject)) {
                    return new CascadeEntityLoader(this, CascadingAction.REFRESH, getFactory());
                } else {
                    return null;
                }
            }
        }
    }

}
