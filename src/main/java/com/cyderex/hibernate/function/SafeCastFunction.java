/*
 * Renders an HQL function call as a SQL cast of its first argument to the type a subclass supplies
 * for the session factory, and reports a string result whatever the argument type. Hibernate reads
 * the return type and argument flags while translating a query, then calls render with the
 * arguments already turned into SQL.
 */
package com.cyderex.hibernate.function;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * This SQLFunction casts its one argument to the SQL type that the subclass
 * gives: it renders cast(argument as type), and its result is a string.
 * 
 */
public abstract class SafeCastFunction implements SQLFunction {

	private final boolean hasParenthesesIfNoArguments;

	/**
	 * @param hasParenthesesIfNoArguments What {@link #hasParenthesesIfNoArguments()} answers
	 */
	public SafeCastFunction(boolean hasParenthesesIfNoArguments) {
		this.hasParenthesesIfNoArguments = hasParenthesesIfNoArguments;
	}

	/**
	 * The SQL type that the argument is cast to.
	 */
	protected abstract String getSQLType(SessionFactoryImplementor factory);

	@Override
	public Type getReturnType(Type firstArgumentType, Mapping mapping) {
		return StandardBasicTypes.STRING;
	}

	@Override
	public boolean hasArguments() {
		return true;
	}

	@Override
	public boolean hasParenthesesIfNoArguments() {
		return hasParenthesesIfNoArguments;
	}

	@Override
	public String render(Type firstArgumentType, List args, SessionFactoryImplementor factory) throws QueryException {
		// Only args.get(0) is used: further arguments are dropped, and an empty list throws
		// IndexOutOfBoundsException. With product0_.id and type varchar(MAX) this yields
		// cast(product0_.id as varchar(MAX)), the SQL that DialectTest expects for SQL Server.
		return "cast(" + args.get(0) + " as " + getSQLType(factory) + ")";
	}
}
