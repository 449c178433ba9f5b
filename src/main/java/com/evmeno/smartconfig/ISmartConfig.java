/*
 * Contract for starting a run with a password, sending data, and stopping.
 */
package com.evmeno.smartconfig;

public interface ISmartConfig {
	boolean startConfig(String password) throws OneShotException;

	void stopConfig();

	boolean sendData(String data);
}
