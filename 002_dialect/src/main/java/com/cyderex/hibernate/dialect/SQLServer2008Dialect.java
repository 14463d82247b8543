package com.cyderex.hibernate.dialect;

import com.cyderex.hibernate.function.SafeCastFunction;

import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Stock SQL Server 2008 dialect plus a safe_cast function.
 */
public class SQLServer2008Dialect extends org.hibernate.dialect.SQLServer2008Dialect{

	/* safe_cast targets varchar(MAX) on SQL Server */
	private static SafeCastFunction SAFE_CAST_FUNCTION = new SafeCastFunction(true) {
	    protected String getSQLType(SessionFactoryImplementor factory) {
	        return "varchar(MAX)";
	    }
	};
	
	public SQLServer2008Dialect() {
		super();
	    // Registered after super() so it replaces any same-named base registration.
	    registerFunction("safe_cast", SAFE_CAST_FUNCTION);
	}
	
}
