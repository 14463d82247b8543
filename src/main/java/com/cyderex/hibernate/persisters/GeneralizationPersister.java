/*
 * Persists an entity hierarchy by handing everything to Hibernate's joined-subclass persister,
 * adding no behaviour of its own, so all table, join and load SQL comes from the superclass.
 * Hibernate creates a persister named in the mapping through a constructor with exactly this
 * five-argument signature, so the parameter list must stay as it is.
 */
package com.cyderex.hibernate.persisters;

import org.hibernate.HibernateException;
import org.hibernate.cache.spi.access.EntityRegionAccessStrategy;
import org.hibernate.cache.spi.access.NaturalIdRegionAccessStrategy;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.persister.entity.JoinedSubclassEntityPersister;

/**
 * The persister of a generalization hierarchy: a joined-subclass persister, one table for
 * the general class and one for each specialization.
 */
public class GeneralizationPersister extends JoinedSubclassEntityPersister {

    public GeneralizationPersister(final PersistentClass persistentClass,
            final EntityRegionAccessStrategy cacheAccessStrategy,
            final NaturalIdRegionAccessStrategy naturalIdRegionAccessStrategy,
            final SessionFactoryImplementor factory, final Mapping mapping)
            throws HibernateException {
        // Every argument is passed through unchanged, including cache strategies left null for an
        // entity that is not cached.
        super(persistentClass, cacheAccessStrategy, naturalIdRegionAccessStrategy, factory, mapping);
    }
}
