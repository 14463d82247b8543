/*
 * Describes an SQL dialect for Hibernate. The constructor maps JDBC type codes to column type
 * names and sets default properties. The other methods supply DDL, sequence and timestamp SQL
 * strings and feature flags, and outer joins are rendered through AccessJoinFragment.
 */
package com.cyderex.hibernate.dialect;

import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.hibernate.sql.JoinFragment;

public class AccessDialect extends Dialect {

    public static final String CLOSE_BRACKET = "$$CLOSE_BRACKET$$";

	static final String DEFAULT_BATCH_SIZE = "15";
	static final String NO_BATCH = "0";

    public AccessDialect() {

        // CHAR uses varchar($l) at any length, while the VARCHAR entry below covers only lengths
        // up to 255.
        registerColumnType(Types.CHAR, "varchar($l)");
        registerColumnType(Types.VARCHAR, 255, "varchar($l)");
        registerColumnType(Types.LONGVARCHAR, "longvarchar");
        registerColumnType(Types.NUMERIC, "numeric($p,$s)");
        registerColumnType(Types.BOOLEAN, "boolean");
        registerColumnType(Types.BIGINT, "NUMERIC(19,0)");
        registerColumnType(Types.TINYINT, "smallint");
        registerColumnType(Types.SMALLINT, "smallint");
        registerColumnType(Types.INTEGER, "integer");
        registerColumnType(Types.REAL, "real");
        registerColumnType(Types.DOUBLE, "double");
        // Applies to VARBINARY columns with a length up to 510.
        registerColumnType(Types.VARBINARY, 510, "varbinary");
        registerColumnType(Types.TIMESTAMP, "timestamp");
        registerColumnType(Types.OTHER, "currency");
        registerColumnType(Types.OTHER, "ole");
        registerColumnType(Types.JAVA_OBJECT, "java_object");
        // By default, outer-join fetching stops at depth 2 and JDBC batching groups 15 statements.
        getDefaultProperties().setProperty("hibernate.max_fetch_depth", "2");
        getDefaultProperties().setProperty("hibernate.jdbc.batch_size", DEFAULT_BATCH_SIZE);
    }

	public String getAddColumnString() {
		return "add column";
	}

    public boolean bindLimitParametersInReverseOrder() {
        return true;
    }

    public String getCreateSequenceString(String sequenceName) {
        return "create sequence " + sequenceName + " start with 1";
    }

    /**
     * Because isCurrentTimestampSelectStringCallable returns false, this string is run as a plain
     * query, not as a callable statement.
     */
    public String getCurrentTimestampSelectString() {
        return "?now()";
    }

    public String getDropForeignKeyString() {
        // Any operation that asks for the drop-foreign-key syntax fails with this exception.
        throw new UnsupportedOperationException("No drop foreign key syntax supported by HxttAccessDialect");
    }

	public String getDropSequenceString(String sequenceName) {
		return "drop sequence " + sequenceName;
	}

	public String getSequenceNextValString(String sequenceName) {
		// Prefixes ? to the nextval expression; for sequence seq the result is ?nextval('seq').
		return "?" + getSelectSequenceNextValString(sequenceName);
	}

	public String getSelectSequenceNextValString(String sequenceName) {
		return "nextval('" + sequenceName + "')";
	}

    public boolean isCurrentTimestampSelectStringCallable() {
        return false;
    }

    public boolean qualifyIndexName() {
        return false;
    }

    public boolean supportsCurrentTimestampSelection() {
        return true;
    }

    public boolean supportsIfExistsBeforeTableName() {
        return true;
    }

    public boolean supportsUnionAll() {
        return true;
    }

    public boolean supportsSequences() {
        return true;
    }

    public JoinFragment createOuterJoinFragment() {
        return new AccessJoinFragment();
    }
}
