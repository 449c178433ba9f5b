/*
 * Adapts PestConfig to the ISmartConfig contract. Start, send and stop are each forwarded
 * unchanged and their results returned, and the Context given at construction goes to the
 * PestConfig created here.
 */
package com.evmeno.smartconfig;

import android.content.Context;

/**
 * Hands its calls on to PestConfig, whose startP thread registers the receiver that the scans
 * wait on.
 */
class UDPMulticastConfig implements ISmartConfig, IOneShotConfig {
	private PestConfig pestConfig = null;

	UDPMulticastConfig() {
	}

	UDPMulticastConfig(Context context) {
		this.pestConfig = new PestConfig(context);
	}

	@Override
	public boolean startConfig(String password) {
		return pestConfig.startConfig(password);
	}

	@Override
	public boolean sendData(String data) {
		return pestConfig.sendData(data);
	}

	@Override
	public void stopConfig() {
		pestConfig.stopConfig();
	}
}
