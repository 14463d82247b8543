/*
 * Test entity with an assigned id and a name, loaded through LazySingleTableEntityPersister. The
 * @Id on a field makes Hibernate read and write the fields directly, so no getters are needed.
 */
package com.cyderex.hibernate.example;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Persister;

import com.cyderex.hibernate.persisters.LazySingleTableEntityPersister;

@Entity
@Persister(impl = LazySingleTableEntityPersister.class)
public class Product {

    @Id
    private Long id;

    private String name;

    /**
     * The no-argument constructor lets Hibernate create instances for loaded rows.
     */
    public Product() {
    }

    public Product(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "Product " + id + " " + name;
    }
}
