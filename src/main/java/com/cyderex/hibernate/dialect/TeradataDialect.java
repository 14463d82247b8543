package com.cyderex.hibernate.dialect;

/**
 * The dialect for Teradata with a custom add column syntax.
 */
public class TeradataDialect extends org.hibernate.dialect.TeradataDialect {

    /**
     * This text follows alter table and the table name when schema update adds a column.
     */
    public String getAddColumnString() {
        return "Add";
    }


}
