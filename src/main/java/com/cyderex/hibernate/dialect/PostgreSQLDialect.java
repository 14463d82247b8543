/*
 * Removes the dialect's open and close quote characters from the table and column names before the
 * base dialect builds the identity select. For example, "orders" and "id" reach it as orders and
 * id.
 */
package com.cyderex.hibernate.dialect;

import org.apache.commons.lang.StringUtils;
import org.hibernate.dialect.PostgreSQL82Dialect;

public class PostgreSQLDialect extends PostgreSQL82Dialect {

	@Override
	public String getIdentitySelectString(String table, String column, int type) {
		String table_name = StringUtils.remove(table, this.openQuote());
		table_name = StringUtils.remove(table_name, this.closeQuote());
		String pk_name = StringUtils.remove(column, this.openQuote());
		pk_name = StringUtils.remove(pk_name, this.closeQuote());
		return super.getIdentitySelectString(table_name, pk_name, type);
	}

}
