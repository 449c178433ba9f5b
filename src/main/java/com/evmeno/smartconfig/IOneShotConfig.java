/*
 * Marker interface with no methods that UDPMulticastConfig implements alongside ISmartConfig.
 */
package com.evmeno.smartconfig;

public interface IOneShotConfig {
}
