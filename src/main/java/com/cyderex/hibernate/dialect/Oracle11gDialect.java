/*
 * Wraps the inherited limit SQL in one more outer select when the query has no offset.
 */
package com.cyderex.hibernate.dialect;

import org.hibernate.dialect.Oracle10gDialect;

public class Oracle11gDialect extends Oracle10gDialect {

  @Override
  public String getLimitString(String querySelect, boolean hasOffset) {
    querySelect = super.getLimitString(querySelect, hasOffset);
    if (!hasOffset) {
      // The capacity is the query length plus 20, which leaves room for the wrapper text.
      StringBuffer buf = new StringBuffer(querySelect.length() + 20);
      buf.append("select * from ( ");
      buf.append(querySelect);
      buf.append(")");
      querySelect = buf.toString();
    }
    return querySelect;
  }

}
