/*
 * Tests ReplacePatternFunction through a real HQL query on H2 and through render called directly.
 */
package com.cyderex.hibernate.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;
import org.junit.Test;

import com.cyderex.hibernate.H2;
import com.cyderex.hibernate.example.Product;

public class ReplacePatternFunctionTest {

    @Test
    public void everyPlaceholderIsReplacedInHql() {
        Configuration configuration = H2.configuration("Regular", H2Dialect.class, Product.class);
        // ?1 appears twice, so both copies become the name column: "tea" yields "TEAtea".
        configuration.addSqlFunction("twice", new ReplacePatternFunction("concat(upper(?1), ?1)"));
        Session session = configuration.buildSessionFactory().openSession();
        session.save(new Product(1L, "tea"));
        session.flush();
        assertEquals("TEAtea", session.createQuery("select twice(p.name) from Product p").uniqueResult());
    }

    @Test
    public void nullArgumentIsEmptyAndNoArgumentThrows() {
        ReplacePatternFunction function = new ReplacePatternFunction("upper(?1)");
        // The null argument is inserted as empty text, which leaves upper(); with no argument at
        // all, looking up the first one throws IndexOutOfBoundsException.
        assertEquals("upper()", function.render(null, Collections.singletonList(null), null));
        try {
            function.render(null, Collections.emptyList(), null);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
