package com.ixderia.sgsdk.adsdk;

/**
 * Stand-in for the AdColony network's adapter, loaded by name as a real one is.
 */
public class TGSDKADAdcolony extends StubNetwork {
    public TGSDKADAdcolony() {
        super("adcolony", "Adcolony", ADPlatform.PLATFORM_ADCOLONY);
    }
}
