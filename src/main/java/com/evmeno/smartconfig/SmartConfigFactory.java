/*
 * Builds configuration objects chosen by ConfigType, where UDP yields a UDPMulticastConfig (with a
 * Context for ISmartConfig, without one for IOneShotConfig), and reports a fixed version string.
 */
package com.evmeno.smartconfig;

import android.content.Context;

public class SmartConfigFactory {
    private final String version = "1.0.10";
    
    
    
    /**
     * Create smart configuration Instance of ISmartConfig
     */
    public ISmartConfig createSmartConfig(ConfigType type, Context context) {
        // Stays null for any type other than UDP, including a null type, so callers must check the
        // result.
        ISmartConfig config = null;
        if(type == ConfigType.UDP) {
            config = new UDPMulticastConfig(context);
        }
        return config;
    }

    /**
     * Create smart configuration Instance of IOneShotConfig
     */
    public IOneShotConfig createOneShotConfig(ConfigType type) {
        // Same rule as above: a non-UDP type returns null.
        IOneShotConfig config = null;
        if(type == ConfigType.UDP) {
            config = new UDPMulticastConfig();
        }
        return config;
    }
    
    /**
     * Obtain the version
     */
    public String getVersion() {
        return version;
    }
}
