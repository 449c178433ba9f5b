/*
 * Unchecked exception that carries only a numeric error id, which is written into its message
 * text.
 */
package com.evmeno.smartconfig;

/**
 * Thrown with the error id: 101 Wi-Fi disabled, 102 connection lost, 103 access point only on
 * 5 GHz.
 */
public class OneShotException extends RuntimeException {
	public OneShotException(int errorId) {
		super("OneShot error " + errorId);
	}
}
