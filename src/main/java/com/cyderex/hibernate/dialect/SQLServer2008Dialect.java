package com.cyderex.hibernate.dialect;

import com.cyderex.hibernate.function.SafeCastFunction;

import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * Stock SQL Server 2008 dialect plus a safe_cast function.
 */
public class SQLServer2008Dialect extends org.hibernate.dialect.SQLServer2008Dialect {

    /**
     * This instance is shared by every dialect instance, and its target type is always
     * varchar(MAX), whatever the factory.
     */
    private static SafeCastFunction SAFE_CAST_FUNCTION = new SafeCastFunction(true) {
        @Override
        protected String getSQLType(SessionFactoryImplementor factory) {
            return "varchar(MAX)";
        }
    };

    public SQLServer2008Dialect() {
        super();
        // Makes the function callable from HQL as safe_cast.
        // Registered after super() so it replaces any same-named base registration.
        registerFunction("safe_cast", SAFE_CAST_FUNCTION);
    }

}
