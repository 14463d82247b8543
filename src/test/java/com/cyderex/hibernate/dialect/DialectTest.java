/*
 * Checks the project's dialects in two ways: by generating schema scripts with them, and by
 * running sessions on in-memory H2 in a matching compatibility mode through the H2 helper, then
 * asserting on the SQL that H2.lastSql records. Statements H2 cannot run are driven into failure
 * on purpose, and failingSql reads their SQL back from the JDBCException. The nested entities
 * supply the column types, generators, associations and quoted names each dialect is expected to
 * render.
 */
package com.cyderex.hibernate.dialect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.pagination.LegacyLimitHandler;
import org.hibernate.engine.spi.RowSelection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.persister.entity.Queryable;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.junit.Test;

import com.cyderex.hibernate.H2;
import com.cyderex.hibernate.example.Product;
import com.cyderex.hibernate.persisters.PersisterTest;

public class DialectTest {

    /**
     * A sequence id, a pg-uuid column and a self reference give the Access script its sequence,
     * its ole column and an outer join on parent_id.
     */
    @Entity(name = "Account")
    public static class Account {
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        public Long id;
        public String name;
        @Type(type = "pg-uuid")
        public UUID code;
        @ManyToOne
        public Account parent;
    }

    /**
     * The Lob, date and time columns hold the type names the Informix and Oracle 8i tests look
     * for.
     */
    @Entity(name = "Document")
    public static class Document {
        @Id
        public Long id;
        @Lob
        public byte[] content;
        @Temporal(TemporalType.DATE)
        public Date day;
        @Temporal(TemporalType.TIME)
        public Date time;
    }

    /**
     * Backquotes make the table and column names quoted identifiers; the PostgreSQL test expects
     * them in the sequence name order_id_seq without quotes.
     */
    @Entity(name = "Ticket")
    @Table(name = "`order`")
    public static class Ticket {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "`id`")
        public Long id;
    }

    @Test
    public void access() {
        // Clearing the auto-DDL setting keeps the factory from running the Access DDL against H2,
        // so the Account table never exists there.
        Configuration configuration = H2.configuration("Regular", AccessDialect.class, Account.class)
                .setProperty("hibernate.hbm2ddl.auto", "");
        AccessDialect dialect = new AccessDialect();
        List<String> script = Arrays.asList(configuration.generateSchemaCreationScript(dialect));
        assertTrue(script.toString(), script.contains("create table Account (id NUMERIC(19,0) not null, code ole, "
                + "name varchar(255), parent_id NUMERIC(19,0), primary key (id))"));
        assertTrue(script.contains("create sequence hibernate_sequence start with 1"));

        SessionFactoryImplementor factory = (SessionFactoryImplementor) configuration.buildSessionFactory();
        // The Access dialect's defaults show up in the settings: a fetch depth of 2 and a batch
        // size of 15.
        assertEquals(Integer.valueOf(2), factory.getSettings().getMaximumFetchDepth());
        assertEquals(15, factory.getSettings().getJdbcBatchSize());
        assertTrue(((LegacyLimitHandler) dialect.buildLimitHandler("select", new RowSelection()))
                .bindLimitParametersInReverseOrder());
        PersistentIdentifierGenerator generator =
                (PersistentIdentifierGenerator) factory.getIdentifierGenerator(Account.class.getName());
        assertEquals("[drop sequence hibernate_sequence]", Arrays.toString(generator.sqlDropStrings(dialect)));

        Session session = factory.openSession();
        // Saving asks the sequence for the next id; that statement fails on H2, so its SQL comes
        // back through the exception.
        assertEquals("?nextval('hibernate_sequence')", failingSql(() -> session.save(new Account())));
        // The get fails because the table was never created, but its SQL still shows the self
        // reference written as an ANSI left outer join.
        assertTrue(failingSql(() -> session.get(Account.class, 1L))
                .contains(" from Account dialecttes0_ left outer join Account dialecttes1_ on dialecttes0_.parent_id=dialecttes1_.id "));
    }

    @Test
    public void accessDropsNoForeignKey() {
        try {
            // The Account foreign key on parent_id has to be dropped in the script, and the Access
            // dialect refuses that with the message asserted below.
            H2.configuration("Regular", AccessDialect.class, Account.class).generateDropSchemaScript(new AccessDialect());
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("No drop foreign key syntax supported by HxttAccessDialect", e.getMessage());
        }
    }

    @Test
    public void informix() {
        assertTrue(createTable(new InformixDialect()).contains(" content blob,"));
    }

    @Test
    public void oracle8i() {
        assertTrue(createTable(new Oracle8iDialect()).contains(" day date, time date,"));
    }

    @Test
    public void oracle11g() {
        // Oracle mode lets H2 run the rownum wrapping that the Oracle 11g dialect puts around
        // paged queries.
        Session session = H2.factory("Oracle", Oracle11gDialect.class, Product.class).openSession();
        for (long id = 1; id <= 3; id++) {
            session.save(new Product(id, "p" + id));
        }
        session.flush();
        // With only a maximum set, the query gets one plain wrapper around the rownum subquery,
        // and 2 of the 3 rows come back.
        assertEquals(2, session.createQuery("from Product").setMaxResults(2).list().size());
        assertTrue(H2.lastSql(), H2.lastSql().startsWith("select * from ( select * from ( select product0_.id"));
        // First result 2 is zero-based, so only the third of three rows remains, giving 1; the
        // row_ and rownum_ form appears only when there is an offset.
        assertEquals(1, session.createQuery("from Product").setFirstResult(2).setMaxResults(2).list().size());
        assertTrue(H2.lastSql(), H2.lastSql().startsWith("select * from ( select row_.*, rownum rownum_ from ( select"));
    }

    @Test
    public void postgreSQL() {
        // Without generated keys, the identity insert reads its id back with currval on the
        // table's sequence, and that is the last statement recorded before the failure.
        Session session = H2.configuration("PostgreSQL", PostgreSQLDialect.class, Ticket.class)
                .setProperty("hibernate.jdbc.use_get_generated_keys", "false").buildSessionFactory().openSession();
        failingSql(() -> session.save(new Ticket()));
        assertEquals("select currval('order_id_seq')", H2.lastSql());
    }

    @Test
    public void sqlServer2005() {
        assertSafeCast(SQLServer2005Dialect.class);
    }

    @Test
    public void sqlServer2008() {
        assertSafeCast(SQLServer2008Dialect.class);
    }

    @Test
    public void safeGTIDMySQL() {
        SessionFactoryImplementor factory = H2.factory("MySQL", SafeGTIDMySQLDialect.class,
                PersisterTest.Animal.class, PersisterTest.Dog.class);
        // The safe GTID MySQL dialect gives the joined Animal hierarchy no temporary id table DDL.
        assertNull(((Queryable) factory.getEntityPersister(PersisterTest.Animal.class.getName())).getTemporaryIdTableDDL());
    }

    @Test
    public void teradata() throws Exception {
        // This separate database holds a Product table without name, so the metadata read from it
        // leaves only that column to add.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:teradata");
        connection.createStatement().execute("create table Product (id bigint not null primary key)");
        TeradataDialect dialect = new TeradataDialect();
        Configuration configuration = H2.configuration("Regular", TeradataDialect.class, Product.class);
        String[] script = configuration.generateSchemaUpdateScript(dialect,
                new DatabaseMetadata(connection, dialect, configuration));
        assertEquals("[alter table Product Add name VARCHAR(255)]", Arrays.toString(script));
        // Running the statement shows that H2 accepts the Teradata Add form.
        connection.createStatement().execute(script[0]);
    }

    private static String createTable(Dialect dialect) {
        // Document is the only entity and has an assigned id, so the first statement is its create
        // table.
        return new Configuration().addAnnotatedClass(Document.class).generateSchemaCreationScript(dialect)[0];
    }

    private static void assertSafeCast(Class<?> dialect) {
        Session session = H2.factory("MSSQLServer", dialect, Product.class).openSession();
        session.save(new Product(7L, "tea"));
        session.flush();
        // Id 7 comes back as the string "7" because the dialect's safe_cast reports a string; both
        // SQL Server dialects cast to varchar(MAX).
        assertEquals("7", session.createQuery("select safe_cast(p.id) from Product p").uniqueResult());
        assertEquals("select cast(product0_.id as varchar(MAX)) as col_0_0_ from Product product0_", H2.lastSql());
    }

    /**
     * Runs work that H2 can't run, and returns the SQL it failed on.
     */
    private static String failingSql(Runnable work) {
        try {
            work.run();
            // fail throws AssertionError, which the JDBCException catch does not take, so work
            // that succeeds fails the test; the return below it is never reached.
            fail();
            return null;
        } catch (JDBCException e) {
            // getSQL gives the statement that failed, not the whole unit of work.
            return e.getSQL();
        }
    }
}
