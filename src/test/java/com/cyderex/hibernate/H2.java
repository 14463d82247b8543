/*
 * Gives each call a new in-memory H2 database, in the compatibility mode and with the dialect the
 * caller names, and appends every SQL string Hibernate prepares to the shared static SQL list.
 * Tests build through configuration or factory, run their work, then read lastSql or SQL. The list
 * is never cleared, so it keeps growing across factories and tests.
 */
package com.cyderex.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * Session factories on in-memory H2, each in a database of its own, that record every statement
 * Hibernate prepares.
 */
public class H2 {

    public static final List<String> SQL = new ArrayList<String>();

    /**
     * Counter that makes every URL unique, db1, db2 and so on, so no two factories share a schema.
     */
    private static int databases;

    public static Configuration configuration(String mode, Class<?> dialect, Class<?>... entities) {
        // The create setting builds the schema when the factory is built; callers may override it
        // before building.
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:db" + ++databases + ";MODE=" + mode)
                .setProperty("hibernate.dialect", dialect.getName())
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setInterceptor(new EmptyInterceptor() {
                    @Override
                    public String onPrepareStatement(String sql) {
                        SQL.add(sql);
                        // The SQL is returned unchanged, so recording never alters what runs.
                        return sql;
                    }
                });
        for (Class<?> entity : entities) {
            configuration.addAnnotatedClass(entity);
        }
        return configuration;
    }

    public static SessionFactoryImplementor factory(String mode, Class<?> dialect, Class<?>... entities) {
        return (SessionFactoryImplementor) configuration(mode, dialect, entities).buildSessionFactory();
    }

    public static String lastSql() {
        // Throws IndexOutOfBoundsException while nothing has been recorded yet.
        return SQL.get(SQL.size() - 1);
    }
}
