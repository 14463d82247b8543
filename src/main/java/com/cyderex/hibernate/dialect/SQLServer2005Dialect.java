/*
 * Adds an HQL function named safe_cast, backed by one shared SafeCastFunction instance whose
 * getSQLType returns varchar(MAX) whatever session factory it is given.
 */
package com.cyderex.hibernate.dialect;

import com.cyderex.hibernate.function.SafeCastFunction;

import org.hibernate.engine.spi.SessionFactoryImplementor;

public class SQLServer2005Dialect extends org.hibernate.dialect.SQLServer2005Dialect {
    private static SafeCastFunction SAFE_CAST_FUNCTION = new SafeCastFunction(true) {
        @Override
        protected String getSQLType(SessionFactoryImplementor factory) {
            return "varchar(MAX)";
        }
    };

	public SQLServer2005Dialect() {
		super();
        registerFunction("safe_cast", SAFE_CAST_FUNCTION);
	}

}
