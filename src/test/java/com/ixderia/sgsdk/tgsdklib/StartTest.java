package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestBase {
    private final List<Object> results = new ArrayList<Object>();

    private final TGSDKServiceResultCallBack callback = new TGSDKServiceResultCallBack() {
        @Override
        public void onSuccess(Object msg, Map<String, String> result) {
            results.add(msg);
            results.add(result);
        }

        @Override
        public void onFailure(Object msg, String error) {
            results.add(error);
        }
    };

    @Test
    public void initializeReachesSuccessWithTheAdManagerSetUp() throws Exception {
        TGSDK.initialize(activity, "exampleapp", "10086", callback);
        waitFor(() -> !results.isEmpty());
        assertEquals(16842961, results.get(0));
        assertNull(results.get(1));
        assertNotNull(TGSDKAD.getInstance());
        assertEquals(TGAdStatus.TGADNotPreload, TGSDK.getAdStatus("scene"));
        assertEquals("10086", TGSDK.getSDKConfig("channelid"));
    }

    @Test
    public void emptyAppIdLeavesTheSdkRefusingCalls() {
        TGSDK.initialize(activity, "", "10086", callback);
        assertEquals(TGAdStatus.TGSDKNotInitialize, TGSDK.getAdStatus("scene"));
        assertEquals("", TGSDK.getUserGDPRConsentStatus());
        assertNull(TGSDK.getSceneNameById("scene"));
        assertEquals(0, results.size());
    }
}
