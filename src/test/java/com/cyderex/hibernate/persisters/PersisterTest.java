/*
 * Builds a fresh H2 factory with three hierarchies, each mapped with a different lazy persister
 * over the same Node fields, and runs one shared check per persister. check saves a parent and a
 * child that point to each other by the unique code, not the id. It then uses a fresh session for
 * each load path and asserts that names, the concrete class and the children collection survive.
 */
package com.cyderex.hibernate.persisters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.hibernate.Hibernate;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.FetchProfile.FetchOverride;
import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.ParamDef;
import org.hibernate.annotations.Persister;
import org.hibernate.dialect.H2Dialect;
import org.junit.Test;

import com.cyderex.hibernate.H2;

/**
 * Each persister loads by id (plain, with a lock, on merge and on refresh) and, for a parent
 * referenced by its unique code, by unique key without and with a filter.
 */
public class PersisterTest {

    /**
     * The self-typed parameter keeps parent and children in the concrete hierarchy. parent joins
     * on the unique code column, so loading it is a load by unique key, and FetchMode.SELECT makes
     * that a separate query instead of a join.
     */
    @MappedSuperclass
    public abstract static class Node<T extends Node<T>> implements Serializable {
        @Id
        public Long id;
        @Column(unique = true)
        public String code;
        public String name;
        @ManyToOne
        @Fetch(FetchMode.SELECT)
        @JoinColumn(name = "parent_code", referencedColumnName = "code")
        public T parent;
        /**
         * The filter narrows only the children collection to rows whose code equals the parameter.
         */
        @OneToMany(mappedBy = "parent")
        @Filter(name = "code", condition = "code = :code")
        public Set<T> children;
    }

    /**
     * One profile lists the children association for each hierarchy, so the same profile name
     * works in all three tests.
     */
    @Entity(name = "Owner")
    @Persister(impl = LazySingleTableEntityPersister.class)
    @FilterDef(name = "code", parameters = @ParamDef(name = "code", type = "string"))
    @FetchProfile(name = "children", fetchOverrides = {
            @FetchOverride(entity = Owner.class, association = "children", mode = FetchMode.JOIN),
            @FetchOverride(entity = Dog.class, association = "children", mode = FetchMode.JOIN),
            @FetchOverride(entity = Car.class, association = "children", mode = FetchMode.JOIN) })
    public static class Owner extends Node<Owner> {
    }

    /**
     * Joined inheritance puts Animal and Dog in separate tables, so loads must join them.
     */
    @Entity(name = "Animal")
    @Inheritance(strategy = InheritanceType.JOINED)
    @Persister(impl = LazyJoinedSubclassTableEntityPersister.class)
    public static class Animal extends Node<Animal> {
    }

    @Entity(name = "Dog")
    public static class Dog extends Animal {
    }

    @Entity(name = "Vehicle")
    @Inheritance(strategy = InheritanceType.JOINED)
    @Persister(impl = LazyGeneralizationPersister.class)
    public static class Vehicle extends Node<Vehicle> {
    }

    @Entity(name = "Car")
    public static class Car extends Vehicle {
    }

    @Test
    public void lazySingleTableEntityPersister() {
        check(Owner.class, new Owner(), new Owner());
    }

    @Test
    public void lazyJoinedSubclassTableEntityPersister() {
        // A Dog parent with an Animal child checks that a parent found by code comes back as the
        // subclass, not as the root type.
        check(Animal.class, new Dog(), new Animal());
    }

    @Test
    public void lazyGeneralizationPersister() {
        check(Vehicle.class, new Car(), new Vehicle());
    }

    private static <T extends Node<T>> void check(Class<T> type, T parent, T child) {
        // All five entities are registered every time, and H2 gives each call its own database, so
        // the three tests do not share rows.
        SessionFactory factory = H2.factory("Regular", H2Dialect.class,
                Owner.class, Animal.class, Dog.class, Vehicle.class, Car.class);
        parent.id = 1L;
        parent.code = "a";
        parent.name = "parent";
        child.id = 2L;
        child.code = "b";
        child.name = "child";
        // Linking by reference fills parent_code with "a", the parent's code.
        child.parent = parent;
        Session session = factory.openSession();
        session.beginTransaction();
        session.save(parent);
        session.save(child);
        session.getTransaction().commit();
        session.close();

        session = factory.openSession();
        // Loading the child also loads its parent by unique key in a second select.
        T loaded = type.cast(session.get(type, 2L));
        assertEquals("child", loaded.name);
        assertEquals("parent", loaded.parent.name);
        // Comparing classes checks that the subclass row is resolved, for example Car for the
        // Vehicle test.
        assertSame(parent.getClass(), loaded.parent.getClass());
        session.close();

        session = factory.openSession();
        // UPGRADE asks for a locking load by id, another path through the persister.
        assertEquals("parent", type.cast(session.get(type, 1L, LockOptions.UPGRADE)).name);
        session.close();

        child.name = "merged";
        session = factory.openSession();
        session.beginTransaction();
        // Merging the detached child loads its row by id before copying the new name onto it.
        session.merge(child);
        session.getTransaction().commit();
        session.close();

        session = factory.openSession();
        loaded = type.cast(session.get(type, 2L));
        assertEquals("merged", loaded.name);
        loaded.name = "changed";
        // refresh reloads from the database and discards the unsaved "changed".
        session.refresh(loaded);
        assertEquals("merged", loaded.name);
        session.close();

        session = factory.openSession();
        // An enabled filter sends the unique-key load through the session's influencers.
        session.enableFilter("code").setParameter("code", "b");
        assertEquals("parent", type.cast(session.get(type, 2L)).parent.name);
        session.close();

        // An enabled fetch profile joins the children to the load by id, and an enabled filter
        // keeps its hold on them when refresh loads the entity again.
        session = factory.openSession();
        session.enableFetchProfile("children");
        // The root is fetched by its concrete class, for example Dog with id 1, so the profile's
        // override for that class applies.
        T root = type.cast(session.get(parent.getClass(), 1L));
        assertTrue(Hibernate.isInitialized(root.children));
        // The parameter "x" matches no child code, and the filter is enabled only after the first
        // load.
        session.enableFilter("code").setParameter("code", "x");
        session.refresh(root);
        session.close();
        // This is checked after close, so the collection must already have been loaded; touching
        // an uninitialized lazy collection here would throw.
        assertTrue(root.children.isEmpty());
    }
}
