package com.evmeno.smartconfig;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Hands its calls on to PestConfig's startP, whose thread registers the receiver that the scans
 * wait on.
 */
class UDPMulticastConfig implements ISmartConfig, IOneShotConfig {
	private Context context = null;
	private PestConfig pestConfig = null;

	UDPMulticastConfig() {
	}

	UDPMulticastConfig(Context context) {
		this.context = context;
		this.pestConfig = new PestConfig(context);
	}

	private WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public boolean startConfig(String password) {
		pestConfig.startP(getWifiManager(), password);
		return true;
	}

	@Override
	public boolean sendData(String data) {
		pestConfig.startP(getWifiManager(), null, data, (byte) 8);
		return true;
	}

	@Override
	public void stopConfig() {
		pestConfig.stopConfig();
	}
}
