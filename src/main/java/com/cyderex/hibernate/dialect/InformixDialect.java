/*
 * Keeps the base Informix mappings and adds blob as the column type for BLOB.
 */
package com.cyderex.hibernate.dialect;

import java.sql.Types;

public class InformixDialect extends org.hibernate.dialect.InformixDialect {
  public InformixDialect() {
    super();
    registerColumnType(Types.BLOB, "blob");
  }
}
