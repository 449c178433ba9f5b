/*
 * Lists the configuration kinds; UDP is the only one defined here.
 */
package com.evmeno.smartconfig;

public enum ConfigType {
	UDP
}
