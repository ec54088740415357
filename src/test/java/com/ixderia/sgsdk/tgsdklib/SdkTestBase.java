package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.b.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Each test starts as a freshly launched app: the SDK's process-wide singletons are cleared.
 */
public abstract class SdkTestBase {
    protected Activity activity;

    @Before
    public void freshProcess() throws Exception {
        clear(TGSDK.class, "instance");
        clear(TGSDKAD.class, "instance");
        clear(CounterQueue.class, "instance");
        clear(TGDatabaseHelper.class, "_instance");
        clear(TGSDKADSDKFactory.class, "nullSDKMap");
        clear(TGSDKADSDKFactory.class, "activityInfos");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
