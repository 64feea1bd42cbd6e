/*
 * Enumerates eight update operation kinds, from SET to MERGE_PATCH.
 */
package com.norsarel.claimcore.lib.mysql.xdevapi;

public enum UpdateType {

	SET, ITEM_REMOVE, ITEM_SET, ITEM_REPLACE,

	ITEM_MERGE, ARRAY_INSERT, ARRAY_APPEND, MERGE_PATCH
}
