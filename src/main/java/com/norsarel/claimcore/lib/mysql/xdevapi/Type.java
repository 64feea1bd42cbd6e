/*
 * Enumerates nineteen data type constants, BIT through GEOMETRY, with no state.
 */
package com.norsarel.claimcore.lib.mysql.xdevapi;

public enum Type {

	BIT, TINYINT, SMALLINT, MEDIUMINT, INT, BIGINT, FLOAT, DECIMAL, DOUBLE, JSON, STRING, BYTES, TIME, DATE, DATETIME,
	TIMESTAMP, SET, ENUM, GEOMETRY;
}
