package com.cyderex.hibernate.dialect;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/**
 * A dialect for mysql that doesn't use temporary tables.
 * 
 */
@SuppressWarnings("deprecation")
public class SafeGTIDMySQLDialect extends MySQL5InnoDBDialect {

    /**
     * Reports no temporary table support to Hibernate, overriding the InnoDB parent.
     */
    public boolean supportsTemporaryTables() {
        return false;
    }
}
