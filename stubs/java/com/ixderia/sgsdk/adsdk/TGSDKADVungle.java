package com.ixderia.sgsdk.adsdk;

/**
 * Stand-in for the Vungle network's adapter, loaded by name as a real one is.
 */
public class TGSDKADVungle extends StubNetwork {
    public TGSDKADVungle() {
        super("vungle", "Vungle", ADPlatform.PLATFORM_VUNGLE);
    }
}
