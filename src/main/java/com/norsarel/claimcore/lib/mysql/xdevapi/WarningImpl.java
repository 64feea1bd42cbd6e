/*
 * Adapts a protocol-level warning to this package's Warning type by forwarding level, code and
 * message reads to the wrapped object.
 */
package com.norsarel.claimcore.lib.mysql.xdevapi;

public class WarningImpl implements Warning {

	/**
	 * Assigned only in the constructor; a null argument makes each getter throw
	 * NullPointerException.
	 */
	private com.norsarel.claimcore.lib.mysql.protocol.Warning message;

	public WarningImpl(com.norsarel.claimcore.lib.mysql.protocol.Warning warning) {
		this.message = warning;
	}

	@Override
	public int getLevel() {
		return this.message.getLevel();
	}

	@Override
	public long getCode() {
		return this.message.getCode();
	}

	@Override
	public String getMessage() {
		return this.message.getMessage();
	}

}
