/*
 * Holds the volatile scan flag, error id and Wi-Fi channel for one run.
 */
package com.evmeno.smartconfig;

/**
 * State shared by the receiver, which writes it on the main thread, and the sending thread.
 */
class ConfigProperty {
	volatile boolean scanning = false;
	volatile int errorId = 0;
	volatile int channel = 0;
}
