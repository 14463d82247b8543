package com.cyderex.hibernate.dialect;

import org.hibernate.sql.ANSIJoinFragment;

/**
 * Access reads the ANSI outer join syntax, so the ANSI fragment is used as it is.
 */
public class AccessJoinFragment extends ANSIJoinFragment {
}
