package com.cyderex.hibernate.function;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * This class implements a general data-mapping SQLFunction. It simply replaces
 * the "?1" placeholder of the pattern with the first provided argument.
 * 
 */
public class ReplacePatternFunction implements SQLFunction{

	/**
	 * Every occurrence of ?1 is replaced, not just the first; a null pattern renders as null.
	 */
	private final String pattern;
	
	/**
	 * Creates an instance using the provided pattern.
	 * @param pattern The pattern
	 */
	public ReplacePatternFunction(String pattern) {
		this.pattern = pattern;
	}

	/*
	 * (non-Javadoc)
	 * @see org.hibernate.dialect.function.SQLFunction#getName()
	 */
	public String getName() {
		// The name is fixed and does not depend on the pattern.
		return "replace_pattern";
	}

	public Type getType() {
		return StandardBasicTypes.STRING;
	}

	/*
	 * (non-Javadoc)
	 * @see org.hibernate.dialect.function.SQLFunction#getReturnType(org.hibernate.type.Type, org.hibernate.engine.spi.Mapping)
	 */
	@Override
	public Type getReturnType(@SuppressWarnings("unused") Type firstArgumentType, @SuppressWarnings("unused") Mapping mapping) {
		// The result is always STRING, whatever the argument type.
		return StandardBasicTypes.STRING;
	}

	/*
	 * (non-Javadoc)
	 * @see org.hibernate.dialect.function.SQLFunction#hasArguments()
	 */
	@Override
	public boolean hasArguments() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.hibernate.dialect.function.SQLFunction#hasParenthesesIfNoArguments()
	 */
	@Override
	public boolean hasParenthesesIfNoArguments() {
		return true;
	}
	
	/**
	 * Returns the function name.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/*
	 * (non-Javadoc)
	 * @see org.hibernate.dialect.function.SQLFunction#render(org.hibernate.type.Type, java.util.List, org.hibernate.engine.spi.SessionFactoryImplementor)
	 */
	@Override
	public String render(@SuppressWarnings("unused") Type firstArgumentType, List args, @SuppressWarnings("unused") SessionFactoryImplementor factory) throws QueryException {
		// Only the first argument is used and an empty list throws; a null argument becomes an
		// empty string. Example: pattern upper(?1) with argument t.name renders upper(t.name).
		return StringUtils.replace(pattern, "?1", ObjectUtils.toString(args.get(0)));
	}
}
