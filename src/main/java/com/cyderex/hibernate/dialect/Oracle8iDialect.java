/*
 * Keeps the base date/time mappings, then maps both DATE and TIME columns to the date type,
 * replacing the base entries.
 */
package com.cyderex.hibernate.dialect;

import java.sql.Types;

public class Oracle8iDialect extends org.hibernate.dialect.Oracle8iDialect {

    @Override
    protected void registerDateTimeTypeMappings() {
      super.registerDateTimeTypeMappings();
      registerColumnType( Types.DATE, "date" );
      registerColumnType( Types.TIME, "date" );
    }
}
