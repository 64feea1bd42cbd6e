/*
 * Declares table operations: insert, select, update and delete each return a statement object;
 * count and isView answer directly.
 */
package com.norsarel.claimcore.lib.mysql.xdevapi;

import java.util.Map;

public interface Table extends DatabaseObject {

	InsertStatement insert();

	InsertStatement insert(String... columns);

	InsertStatement insert(Map<String, Object> values);

	SelectStatement select(String... columns);

	UpdateStatement update();

	DeleteStatement delete();

	long count();

	boolean isView();
}
