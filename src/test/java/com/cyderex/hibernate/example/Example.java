/*
 * Saves two products in one committed transaction, then in a second session loads one by id and
 * prints both through an HQL query that calls the dialect's safe_cast and the upper_pattern
 * function registered here. Registration must happen before buildSessionFactory, because the
 * factory takes its function set from the configuration at that point.
 */
package com.cyderex.hibernate.example;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import com.cyderex.hibernate.dialect.SQLServer2008Dialect;
import com.cyderex.hibernate.function.ReplacePatternFunction;

/**
 * Builds a session factory on in-memory H2 in its SQL Server mode, with the SQL Server 2008
 * dialect, a lazy persister and a pattern function, and runs one HQL query with both functions.
 */
public class Example {

    public static void main(String[] args) {
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:example;MODE=MSSQLServer")
                .setProperty("hibernate.dialect", SQLServer2008Dialect.class.getName())
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .addAnnotatedClass(Product.class);
        // ?1 marks where the first argument's SQL goes, so upper_pattern(p.name) becomes upper
        // applied to the name column.
        configuration.addSqlFunction("upper_pattern", new ReplacePatternFunction("upper(?1)"));
        SessionFactory factory = configuration.buildSessionFactory();

        Session session = factory.openSession();
        session.beginTransaction();
        session.save(new Product(1L, "tea"));
        session.save(new Product(2L, "coffee"));
        // Committing before the second session opens makes both rows visible to it.
        session.getTransaction().commit();
        session.close();

        session = factory.openSession();
        // Prints "loaded by id: Product 2 coffee" through Product.toString.
        System.out.println("loaded by id: " + session.get(Product.class, 2L));
        for (Object row : session.createQuery(
                "select safe_cast(p.id), upper_pattern(p.name) from Product p order by p.id").list()) {
            // With two select items each row is an Object[]: the id as a string, then the
            // upper-cased name, giving lines such as "1 TEA".
            Object[] columns = (Object[]) row;
            System.out.println(columns[0] + " " + columns[1]);
        }
        session.close();
        factory.close();
    }
}
