package com.norsarel.claimcore.lib.mysql.xdevapi;

/**
 * Values encapsulated in a single warning.
 * 
 */
public interface Warning extends com.norsarel.claimcore.lib.mysql.protocol.Warning {
}
