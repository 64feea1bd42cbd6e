/*
 * Declares a chainable update builder: each method returns UpdateStatement, and the Statement
 * supertype is parameterized with Result.
 */
package com.norsarel.claimcore.lib.mysql.xdevapi;

import java.util.Map;

public interface UpdateStatement extends Statement<UpdateStatement, Result> {

	UpdateStatement set(Map<String, Object> docUpdate);

	UpdateStatement set(String field, Object value);

	UpdateStatement where(String expr);

	UpdateStatement orderBy(String... expr);

	UpdateStatement limit(long numberOfRows);

}
