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
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

/**
 * Single table entity persister that skips the superclass post-instantiation
 * and builds its own loaders for loading by id and by unique key.
 * 
 * In order to use this class, specify the persister on the entities.
 * <pre><code>
 *    &#64;Entity
 *    &#64;Persister(impl = LazySingleTableEntityPersister.class)
 *    &#64;Inheritance(strategy = InheritanceType.SINGLE_TABLE)
 *    public class Entity {
 *       ....
 *    }
 * </code></pre>
 * 
 */
public class LazySingleTableEntityPersister extends
		SingleTableEntityPersister {

	public LazySingleTableEntityPersister(final PersistentClass persistentClass,
			final EntityRegionAccessStrategy cacheAccessStrategy,
			final NaturalIdRegionAccessStrategy naturalIdRegionAccessStrategy,
			final SessionFactoryImplementor factory,
			final Mapping mapping) throws HibernateException {
		super(
				persistentClass,
				cacheAccessStrategy, 
				naturalIdRegionAccessStrategy,
				factory,
				mapping);
	}

	/**
	 * Intentionally left empty, so the superclass post-instantiation is skipped.
	 */
	@Override
	public void postInstantiate() throws MappingException {
	}

	/**
	 * Method {@link org.hibernate.persister.entity.SingleTableEntityPersister#loadByUniqueKey} with
	 * correction to association type for entity loader.
	 */
	@Override
	public Object loadByUniqueKey(
			final String propertyName,final Object uniqueKey,final SessionImplementor session) 
	throws HibernateException {
		return getAppropriateUniqueKeyLoader(propertyName,session).loadByUniqueKey( session, uniqueKey );
	}
	
	/**
	 * Uses the static loader unless filters, fetch profiles or a component property are involved.
	 */	
	private EntityLoader getAppropriateUniqueKeyLoader(
			final String propertyName, final SessionImplementor session) {
		// Enabled filters or fetch profiles require a loader built with the session's influencers.
		// Only the plain case uses influencer-free settings.
		final boolean useStaticLoader = 
				!session.getLoadQueryInfluencers().hasEnabledFilters() &&
				!session.getLoadQueryInfluencers().hasEnabledFetchProfiles() &&
				propertyName.indexOf('.')<0; // dotted (component) property paths use the dynamic loader
				
		if ( useStaticLoader ) {
			return createStaticKeyLoader(propertyName);
		}
		else {
			return createUniqueKeyLoader(
					propertyMapping.toType( propertyName ),
					propertyMapping.toColumns( propertyName ),
					session.getLoadQueryInfluencers()
			);
		}
	}
	
	/**
	 * The name must be a top-level property of this entity, since it is resolved by index in the
	 * metamodel.
	 */
	private EntityLoader createStaticKeyLoader(final String propertyName) {	
		final EntityMetamodel metaModel = getEntityMetamodel();
		final int index=metaModel.getPropertyIndex(propertyName);
		final Type uniqueKeyType = metaModel.getPropertyTypes()[index];
		final String[] columns = getPropertyColumnNames(index);
		
		return createUniqueKeyLoader(
				uniqueKeyType, 
				columns, 
				LoadQueryInfluencers.NONE
		);
	}
	
	private EntityLoader createUniqueKeyLoader(
			final Type uniqueKeyType, final String[] columns, final LoadQueryInfluencers loadQueryInfluencers) {
		
		Type keyType = uniqueKeyType;
		if ( keyType.isEntityType() ) {
			final String className = ( (EntityType) keyType ).getAssociatedEntityName();
			// The unique key column of an association holds the referenced entity's id, so the
			// loader binds the key with that entity's identifier type rather than the association
			// type.
			keyType = getFactory().getEntityPersister( className ).getIdentifierType();
		}
		// Batch size 1 and LockMode.NONE mean one key is loaded per call without locking.
		return new EntityLoader(
				this, 
				columns, 
				keyType, 
				1, 
				LockMode.NONE, 
				getFactory(),
				loadQueryInfluencers
		);
	}	
	
	/**
	 * Loads the entity with the loader chosen by getAppropriateLoader for the given lock options.
	 */
	@Override	
	public Object load(
			final Serializable id,final Object optionalObject,final LockOptions lockOptions,
			final SessionImplementor session) 
	throws HibernateException {	
		final UniqueEntityLoader loader = getAppropriateLoader(lockOptions, session);
		return loader.load(id, optionalObject, session, lockOptions);		
	}
	
	private UniqueEntityLoader getAppropriateLoader(
			final LockOptions lockOptions, final SessionImplementor session) {
		
		// Enabled filters change the rows loaded, so they come first.
		if ( session.getLoadQueryInfluencers().hasEnabledFilters() ) {
			return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());
		}
		// The internal fetch profile is used only for lock modes weaker than UPGRADE, so stronger
		// locks still get a locking loader.
		else if ( session.getLoadQueryInfluencers().getInternalFetchProfile() != null && 
				LockMode.UPGRADE.greaterThan( lockOptions.getLockMode() ) ) {			
			return createLoader(session.getLoadQueryInfluencers().getInternalFetchProfile());
		}
		else if ( session.getLoadQueryInfluencers().hasEnabledFetchProfiles() ||
				lockOptions.getTimeOut() != LockOptions.WAIT_FOREVER ) {
			// enabled fetch profiles or a lock timeout need a loader built from the session's
			// influencers and the full lock options
			return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());            
		}
		// Without filters, profiles or a timeout, the loader is chosen by lock mode alone. A new
		// loader is built on every call and nothing is cached here.
		return createLoader( lockOptions.getLockMode() );
	}
	
	/**
	 * The argument is either a LockMode or an internal fetch profile name ("merge" or "refresh"),
	 * which is why it is typed Object. Any other value yields null.
	 */
	private UniqueEntityLoader createLoader(final Object lock) {
		if ( LockMode.NONE.equals(lock) ) return createEntityLoader(LockMode.NONE);

		// The READ loader is built first because the pessimistic branches below reuse it as their
		// fallback.
		final UniqueEntityLoader readLoader = createEntityLoader(LockMode.READ);
		if ( LockMode.READ.equals(lock) ) return readLoader;

		// With more than one subclass table, subclasses present and a dialect without outer join
		// support for update, the pessimistic modes fall back to the READ loader. The optimistic
		// modes are never affected.
		final boolean disableForUpdate = 
				getSubclassTableSpan()>1 &&
                hasSubclasses() && 
                !getFactory().getDialect().supportsOuterJoinForUpdate();

		if ( LockMode.UPGRADE.equals(lock) ) {
			return disableForUpdate ? readLoader : createEntityLoader(LockMode.UPGRADE);
		}
		else if ( LockMode.UPGRADE_NOWAIT.equals(lock) ) {
			return disableForUpdate ? readLoader : createEntityLoader(LockMode.UPGRADE_NOWAIT);
		}
		else if ( LockMode.FORCE.equals(lock) ) {
			return disableForUpdate ? readLoader : createEntityLoader(LockMode.FORCE);
		}
		else if ( LockMode.PESSIMISTIC_READ.equals(lock) ) {
			return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_READ);
		}
		else if ( LockMode.PESSIMISTIC_WRITE.equals(lock) ) {
			return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_WRITE);
		}
		else if ( LockMode.PESSIMISTIC_FORCE_INCREMENT.equals(lock) ) {
			return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_FORCE_INCREMENT);				
		}
		else if ( LockMode.OPTIMISTIC.equals(lock) ) {
			return createEntityLoader(LockMode.OPTIMISTIC);
		}
		else if ( LockMode.OPTIMISTIC_FORCE_INCREMENT.equals(lock) ) {
			return createEntityLoader(LockMode.OPTIMISTIC_FORCE_INCREMENT);
		}
		else if ( "merge".equals(lock) ) {
			return new CascadeEntityLoader(
					this, 
					CascadingAction.MERGE, 
					getFactory()
			);
		}
		else if ( "refresh".equals(lock) ) {
			return new CascadeEntityLoader(
					this, 
					CascadingAction.REFRESH, 
					getFactory()
			);
		}
		else {
			return null;
		}
	}
	
}
