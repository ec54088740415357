/*
 * Acts as the single entry point of an ad and analytics SDK. A lazily created singleton holds
 * identity, configuration and the ad manager, and static methods forward to it. initialize
 * validates the app and channel ids and may request any manifest permissions that are denied.
 * initEnv then loads preferences, identifiers and manifest flags and builds TGSDKAD, and
 * finishInit registers the user through RegisterRequest. Counter events go through SendCounter,
 * which tags them, mirrors them to optional reporting hooks and batches them in queueCounter.
 * Failed reportable counters go to CounterQueue and are resent one at a time as later requests
 * succeed.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.ad.TGBannerType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.b.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.request.CounterReport;
import com.ixderia.sgsdk.tgsdklib.request.RegisterRequest;
import com.ixderia.sgsdk.tgsdklib.request.ThinkingDataRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields are set during initialization and by the response listener below. The static
 * synchronized methods lock on the class, but instance state is not otherwise guarded.
 */
public class TGSDK {
    /**
     * appID, channelID and publisherID are filled only by the four-argument initialize, and
     * publisherID receives the channel id.
     */
    public String appID = null;
    public String publisherID = null;
    public String channelID = null;
    /**
     * Starts as the Android ID read in initEnv. When that is empty, finishInit replaces it with
     * the first non-empty value of OAID, VAID and AAID.
     */
    public String udid = null;
    /**
     * Starts as the stored id, or an empty string, and is replaced by the id in a register
     * response.
     */
    public String tgid = null;
    public String userRegisterDate = null;
    /**
     * Both flags turn on verbose response logging in counterListener. They are set by
     * setDebugModel or by manifest meta-data in initEnv, and TGSDK_FORCEADSDK also turns debugEnv
     * on.
     */
    public boolean debugEnv = false;
    public boolean enableLog = false;
    /**
     * When true, showAd shows the test view instead of a real ad. initEnv first resets it to false
     * and then sets it from TGSDK_FORCEUSETESTVIEW meta-data.
     */
    private boolean forceTestView = false;

    private static TGSDK instance = null;
    private SharedPreferences prefs;
    private SharedPreferences bestSitePrefs;
    private PackageManager packageManager;
    private ConnectivityManager connectivityManager;
    private TGSDKAD adManager = null;
    /**
     * Key/value store behind setSDKConfig and getSDKConfig. Values found in manifest meta-data are
     * cached here on their first lookup.
     */
    private Map<String, String> configMap = new HashMap<String, String>(32);
    /**
     * Static counter stamped into each report's errorCode field before sending, so log lines show
     * seq__sentTime. It is incremented inside synchronized static methods.
     */
    private static int requestSeq = 1;
    /**
     * Maps an outgoing non-counter request to the caller's callback so counterListener can find it
     * when the response arrives. Entries are removed after success or failure, and a null callback
     * may be stored.
     */
    private Map<BaseRequest, TGSDKServiceResultCallBack> pendingCallbacks = new HashMap<BaseRequest, TGSDKServiceResultCallBack>();
    File cacheDir;
    /**
     * initialized is set only in finishInit. initFailed is set when initialize rejects its
     * arguments and cleared when they pass, and most public methods check it first.
     */
    private boolean initialized = false;
    private boolean initializing = false;
    private boolean initFailed = false;
    public String bundleID = "";
    public String bundleVersion = "";
    /**
     * Counters waiting to be merged into one batch by queueCounter or flushBatch. Because it is a
     * concurrent queue, adding and polling need no extra lock.
     */
    private ConcurrentLinkedQueue<CounterReport> pendingCounters = new ConcurrentLinkedQueue<CounterReport>();
    /**
     * Updated only when a counter response succeeds, not when a batch is flushed. queueCounter
     * measures elapsed time from this value.
     */
    private long lastFlushTime = TGSDKUtil.getNowTimestamp();
    /**
     * The defaults of 1 and 0 make queueCounter flush every counter as soon as it is added. Server
     * responses or preloadAd raise these values, which turns batching on.
     */
    private int batchSize = 1;/* 批量发送的数量 */
    private int batchIntervalSeconds = 0;/* 批量发送的间隔时间 */

    /**
     * Device-related values read by loadUnwu and loadHsof. Each is null when its lookup fails.
     */
    private String unwu = null;
    private String hsof;

    /**
     * Identifiers delivered by TGSDKOAID in finishInit. Each non-empty one is mirrored into config
     * under a TGSDK_MIITMDID_ key.
     */
    private String oaid;
    private String vaid;
    private String aaid;
    /**
     * AppEventsLogger instance created reflectively in initEnv. It is null when the library is
     * absent or a later reflective call fails, and a null value turns logFacebookEvent off.
     */
    private Object facebookLogger = null;

    /**
     * One listener shared by counters, batches and register requests, which it tells apart by
     * type. Every success calls sendQueuedCounter to send one stored counter, so stored counters
     * drain one per successful response.
     */
    private BaseRequest.Listener counterListener = new BaseRequest.Listener() {
        @Override
        public void onSuccess(BaseRequest request, Map<String, String> data) {
            if (request instanceof CounterReport) {
                if (TGSDK.getInstance().debugEnv || TGSDK.getInstance().enableLog) {
                    CounterReport counter = (CounterReport) request;
                    String name = counter.getCounterId();
                    TGSDKUtil.debug("[Others][curl request <" + counter.errorCode + "__" + counter.sentTime + "> success - " + name + "]");
                }

                // Because lastFlushTime moves only on success, time keeps accumulating while
                // counters fail. Once the interval has passed, each new counter in queueCounter
                // triggers a flush until a report succeeds again.
                TGSDK.getInstance().lastFlushTime = TGSDKUtil.getNowTimestamp();

                // The server can retune batching: batch_counter_size sets the flush threshold and
                // batch_counter_seconds sets the interval. A non-numeric value falls back to 3 or
                // 600, and a missing or empty value keeps the current setting. For example, data
                // with batch_counter_size 5 makes queueCounter wait for five pending counters.
                if (data != null && !data.isEmpty()) {
                    String batchCounterSize = data.get("batch_counter_size");
                    if (batchCounterSize != null && batchCounterSize.length() > 0) {
                        try {
                            TGSDK.this.batchSize = Integer.parseInt(batchCounterSize);
                        } catch (NumberFormatException e) {
                            TGSDK.this.batchSize = 3;
                        }
                    }

                    String batchcounterSeconds = data.get("batch_counter_seconds");
                    if (batchcounterSeconds != null && batchcounterSeconds.length() > 0) {
                        try {
                            TGSDK.this.batchIntervalSeconds = Integer.parseInt(batchcounterSeconds);
                        } catch (NumberFormatException e) {
                            TGSDK.this.batchIntervalSeconds = 10 * 60;
                        }
                    }
                }
                // Continues the retry chain: after each successful counter, the next stored
                // counter is sent.
                TGSDK.sendQueuedCounter();
            } else {
                // Register and other non-counter responses: the stored caller callback runs first,
                // then identity fields are updated from the same data map.
                TGSDKServiceResultCallBack listener = TGSDK.this.pendingCallbacks.get(request);
                if (listener != null) {
                    listener.onSuccess(request.tag, data);
                }

                // A non-empty id becomes the tgid in memory and in preferences, and is mirrored
                // into config as TGSDK_USER_ID.
                String userid = data.get("id");
                if (userid != null && userid.length() > 0) {
                    TGSDK.getInstance().tgid = userid;
                    TGSDK.getInstance().saveTgid(userid);

                    TGSDKUtil.debug("TGID = " + userid);
                } else {
                    TGSDKUtil.debug("[Waring] TGID is null!!!");
                }

                String reg_date = data.get("join_date");
                if (reg_date != null && reg_date.length() > 0) {
                    TGSDK.getInstance().userRegisterDate = reg_date;
                    TGSDK.getInstance().saveRegisterDate(reg_date);
                }

                // Only register responses produce lifecycle counters. newplayer is sent when the
                // server marks the user as new, and active is sent in every case.
                if (request instanceof RegisterRequest) {
                    if (((RegisterRequest) request).isNewUser()) {
                        TGSDK.SendCounter("newplayer");
                    }
                    TGSDK.SendCounter("active");
                }

                TGSDK.this.pendingCallbacks.remove(request);

                TGSDK.sendQueuedCounter();
            }
        }

        @Override
        public void onFailure(BaseRequest request, String errorString) {
            // A failed counter marked reportable is handed to CounterQueue for a later resend by
            // sendQueuedCounter. A non-reportable one is only logged, and only in debug or log
            // mode.
            if (request instanceof CounterReport) {
                CounterReport counter = (CounterReport) request;
                if (counter.reportable) {
                    CounterQueue.getInstance().enqueue(counter);
                }

                if (TGSDK.getInstance().debugEnv || TGSDK.getInstance().enableLog) {
                    String name = counter.getCounterId();
                    TGSDKUtil.debug("[Error][curl request <" + counter.errorCode + "__" + counter.sentTime + "> fails - " + name + "](" + errorString + ")");
                }
            } else {
                TGSDKServiceResultCallBack listener = TGSDK.this.pendingCallbacks.get(request);
                if (listener != null) {
                    listener.onFailure(request.tag, errorString);
                }
                TGSDK.this.pendingCallbacks.remove(request);

                // If the failed request left no tgid, the id saved by an earlier register response
                // is restored from preferences.
                if (TGSDK.getInstance().tgid == null || TGSDK.getInstance().tgid.length() == 0) {
                    TGSDK.getInstance().tgid = TGSDK.getInstance().readStoredTgid();
                }
            }
        }
    };

    /**
     * A null id is ignored. An empty string is still written to preferences, overwriting any
     * stored id, but is not put into config. prefs is null until initEnv runs, so nothing is
     * stored before then.
     */
    private void saveTgid(String tgid) {
        if (!TextUtils.isEmpty(tgid)) {
            setSDKConfig("TGSDK_USER_ID", tgid);
        }

        if (tgid == null || prefs == null) {
            return;
        }
        prefs.edit().putString("tgid", tgid).apply();
    }

    /**
     * Returns null only when preferences are not yet loaded, and returns the empty default when no
     * id is stored. A found id is also pushed into config.
     */
    private String readStoredTgid() {
        if (prefs == null) {
            return null;
        }

        String tgid = prefs.getString("tgid", "");
        if (!TextUtils.isEmpty(tgid)) {
            setSDKConfig("TGSDK_USER_ID", tgid);
        }

        return tgid;
    }

    /**
     * Null or empty dates, and calls made before initEnv, are ignored, so this method never clears
     * a stored date.
     */
    private void saveRegisterDate(String reg_date) {
        if (prefs == null) {
            return;
        }
        if (reg_date == null || reg_date.length() == 0) {
            return;
        }
        prefs.edit().putString("userRegisterDate", reg_date).apply();
    }

    /**
     * Returns null before initEnv and an empty string when no date is stored.
     */
    private String readRegisterDate() {
        if (prefs == null) {
            return null;
        }

        return prefs.getString("userRegisterDate", "");
    }

    /**
     * Lazy singleton guarded by the class lock. Every static method goes through it, so all state
     * lives in one instance.
     */
    public synchronized static TGSDK getInstance() {
        if (instance == null) {
            instance = new TGSDK();
        }

        return instance;
    }

    /**
     * Runs the task inline when already on the main thread and posts it otherwise, so callers
     * cannot rely on it being deferred. A null task is ignored.
     */
    public void runAtUIThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Asks at runtime for each manifest-declared permission that is currently denied. The compat
     * helpers are found by reflection, first in the support library and then in AndroidX, and the
     * method logs and returns if neither exists. Below API 23 it returns at once, because
     * permissions there are granted at install.
     */
    private static void checkPermissions(final Activity activity) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            ClassLoader classLoader = activity.getClassLoader();
            Class activityCompatClass;
            Class contextCompatClass;
            try {
                activityCompatClass = classLoader.loadClass("android.support.v4.app.ActivityCompat");
                contextCompatClass = classLoader.loadClass("android.support.v4.content.ContextCompat");
            } catch (ClassNotFoundException e2) {
                try {
                    TGSDKUtil.warning("android.support.v4 not found try to find android X");
                    activityCompatClass = classLoader.loadClass("androidx.core.app.ActivityCompat");
                    contextCompatClass = classLoader.loadClass("androidx.core.content.ContextCompat");
                } catch (ClassNotFoundException e) {
                    TGSDKUtil.warning("Android Support v4 Library is require, Please use 23 or higher or use AndroidX");
                    TGSDKUtil.error("checkPermissions", e);
                    return;
                }
            }
            try {
                final Method requestPermissionsMethod = activityCompatClass.getMethod("requestPermissions", Activity.class, String[].class, Integer.TYPE);
                final Method checkSelfPermissionMethod = contextCompatClass.getMethod("checkSelfPermission", Context.class, String.class);

                Context appContext = activity.getApplicationContext();
                // Reads the app's own requested permissions from its package info. A manifest that
                // declares none yields null or an empty array, which ends the check.
                String[] permissions = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

                if (permissions == null) {
                    return;
                }
                if (permissions.length == 0) {
                    return;
                }
                final ArrayList<String> deniedPermissions = new ArrayList<String>(permissions.length);
                for (String permission : permissions) {
                    try {
                        // checkSelfPermission comes back as a boxed Integer through reflection,
                        // and only PERMISSION_DENIED results are collected. A reflective failure
                        // for one permission skips that permission without stopping the loop.
                        if ((Integer) checkSelfPermissionMethod.invoke(null, activity, permission) == PackageManager.PERMISSION_DENIED) {
                            deniedPermissions.add(permission);
                            TGSDKUtil.warning("USES_PERMISSION: " + permission + " denied");
                        } else {
                            TGSDKUtil.debug("USES_PERMISSION: " + permission + " grant");
                        }
                    } catch (IllegalAccessException e) {
                        TGSDKUtil.error("checkPermissions", e);
                    } catch (InvocationTargetException e) {
                        TGSDKUtil.error("checkPermissions", e);
                    }
                }
                if (deniedPermissions.size() > 0) {
                    // The request is posted to the activity's UI thread with request code 57. That
                    // code comes back in the activity's onRequestPermissionsResult, which can
                    // forward it to TGSDK.onRequestPermissionsResult.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] permission_array = new String[deniedPermissions.size()];
                            permission_array = deniedPermissions.toArray(permission_array);
                            try {
                                requestPermissionsMethod.invoke(null, activity, permission_array, 57);
                            } catch (IllegalAccessException e) {
                                TGSDKUtil.error("checkPermissions", e);
                            } catch (InvocationTargetException e) {
                                TGSDKUtil.error("checkPermissions", e);
                            }
                        }
                    });
                }
            } catch (NoSuchMethodException e) {
                TGSDKUtil.warning("Android Support v4 or AndroidX has found but not found some methods...");
                TGSDKUtil.error("checkPermissions", e);
            }
        } catch (PackageManager.NameNotFoundException e) {
            TGSDKUtil.error("checkPermissions", e);
        } catch (NoClassDefFoundError e) {
            TGSDKUtil.error("checkPermissions", e);
        } catch (NoSuchMethodError e) {
            TGSDKUtil.warning("Android Support v4 Library version too low, Please upgrade 23 or higher or use AndroidX");
            TGSDKUtil.error("checkPermissions", e);
        }
    }

    /**
     * Class, method and field names kept only in encrypted form. TGSDKUtil.decrypt turns them back
     * into names at runtime using the three cipher constants below, and the first four are used by
     * loadUnwu.
     */
    private static final String ENC_CONTEXT_FIELD = "+xxu2LogHVOIgnbtNKc7U6o=";
    private static final String ENC_CONTEXT_METHOD = "yFDNDE7DhootkBhpYB/Y4w==";
    private static final String ENC_UNWU_METHOD = "yFDNG6EW4MjFP4A=";
    private static final String ENC_UNWU_CLASS = "zgmGNNj6x6ItlL/7WBIUf3rOzYlFTg1dzgly7LigZStU3A==";
    private static final String CIPHER_PASSWORD = "<cipher-password>";
    private static final String CIPHER_KEY = "<cipher-key>";
    private static final String CIPHER_IV = "<cipher-iv>";

    /**
     * Resolves a value through a reflective chain. First, a method on the context's class that
     * takes one String is called with the string value of a static Context field. Then a
     * no-argument method of a class loaded by name is called on the returned object, and the
     * result is stored as unwu and as config TGSDK_UNWU. Any Throwable, including a decryption
     * failure, leaves unwu null. A null result becomes the text "null" through String.valueOf.
     */
    private void loadUnwu(Context context) {
        try {
            Method contextMethod = context.getClass().getMethod(TGSDKUtil.decrypt(ENC_CONTEXT_METHOD, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV), String.class);
            Field contextField = Context.class.getField(TGSDKUtil.decrypt(ENC_CONTEXT_FIELD, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV));
            Object instance = contextMethod.invoke(context, String.valueOf(contextField.get(null)));
            Method unwuMethod = context.getClassLoader().loadClass(TGSDKUtil.decrypt(ENC_UNWU_CLASS, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV)).getMethod(TGSDKUtil.decrypt(ENC_UNWU_METHOD, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV));
            Object result = unwuMethod.invoke(instance);
            getInstance().unwu = String.valueOf(result);
            setSDKConfig("TGSDK_UNWU", getInstance().unwu);
        } catch (Throwable t) {
            TGSDKUtil.error("getUNWU", t);
            getInstance().unwu = null;
        }
    }

    /**
     * Encrypted names used by loadHsof: a factory class, its static method taking a Context, a
     * result class, and a no-argument getter on that class.
     */
    private static final String ENC_HSOF_CLASS = "zKWTZkbkg6Lvlyypl9enVjkmdgDmYkgg2gBA1KY4LtYHN2FA6/DgzTZLFvTD0Mu1Ne+7jlA9OHHQ";
    private static final String ENC_HSOF_FACTORY_METHOD = "yFDNHunzrZ/9EZtsHQ9fia0ANQo=";
    private static final String ENC_HSOF_RESULT_CLASS = "zKWTZkbkg6Lvlyypl9enVjkmdgDmYkgg2gBA1KY4LtYHN2FA6/DgzTZLFvTD0Mu1Ne+7jlA9OHHQWTVJdRQ=";
    private static final String ENC_HSOF_RESULT_METHOD = "yFDNFto=";

    /**
     * Looks the value up in a background AsyncTask and applies it on the main thread in
     * onPostExecute. The outer catch covers only creating or starting the task. Failures inside
     * the lookup are logged there and delivered as a null result.
     */
    private void loadHsof(final Context context) {
        try {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        Class<?> factoryClass = context.getClassLoader().loadClass(TGSDKUtil.decrypt(ENC_HSOF_CLASS, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV));
                        // The static factory receives the context and returns the object whose
                        // getter yields the value. The result class is loaded through the factory
                        // class's own class loader.
                        Object result = factoryClass.getMethod(TGSDKUtil.decrypt(ENC_HSOF_FACTORY_METHOD, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV), Context.class).invoke(null, context);
                        Class<?> resultClass = factoryClass.getClassLoader().loadClass(TGSDKUtil.decrypt(ENC_HSOF_RESULT_CLASS, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV));
                        Object r = resultClass.getMethod(TGSDKUtil.decrypt(ENC_HSOF_RESULT_METHOD, CIPHER_PASSWORD, CIPHER_KEY, CIPHER_IV)).invoke(result);
                        return String.valueOf(r);
                    } catch (Throwable t) {
                        TGSDKUtil.error("getHSOF", t);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // hsof is replaced even by a null result. A non-empty value is put into
                    // config, and a further RegisterRequest is sent for the current udid. That
                    // request has no listener or tag and no entry in pendingCallbacks, so no
                    // caller callback runs for it.
                    TGSDK.getInstance().hsof = result;
                    if (!TextUtils.isEmpty(result)) {
                        TGSDK.setSDKConfig("TGSDK_HSOF", result);

                        RegisterRequest req = new RegisterRequest();
                        req.uid = TGSDK.instance.udid;
                        req.parter = "default";
                        req.listener = null;
                        req.tag = null;
                        req.send();
                    }
                }
            }.execute();
        } catch (Throwable t) {
            TGSDKUtil.error("getHSOF", t);
            getInstance().hsof = null;
        }

    }

    /**
     * Prepares all state that needs a Context, in an order later steps depend on. CounterQueue is
     * initialized first so stored counters can be dequeued. Preferences are loaded before the
     * stored tgid and register date are read. The ad manager is set up before the device-info
     * counter, because SendCounter returns early while adManager is null.
     */
    private static void initEnv(final Context context) {
        CounterQueue.init(context.getApplicationContext());
        TGSDK tgsdk = TGSDK.getInstance();

        try {
            // Initializes the MSA identifier library if it is on the class path. If it is absent
            // or fails, the problem is only logged, and finishInit still calls TGSDKOAID
            // afterwards.
            ClassLoader loader = context.getClassLoader();
            Class jLibrary = loader.loadClass("com.bun.miitmdid.core.JLibrary");
            Method m = jLibrary.getMethod("InitEntry", Context.class);
            m.invoke(null, context.getApplicationContext());
        } catch (Throwable t) {
            TGSDKUtil.error("MSA JLibrary InitEntry", t);
        }

        // The com.ixderia.tgsdk file holds the tgid, register date, GDPR consent and age
        // restriction used below.
        tgsdk.prefs = context.getSharedPreferences("com.ixderia.tgsdk", Context.MODE_PRIVATE);
        tgsdk.bestSitePrefs = context.getSharedPreferences("tg_best_site", Context.MODE_PRIVATE);
        tgsdk.packageManager = context.getApplicationContext().getPackageManager();
        tgsdk.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        tgsdk.cacheDir = context.getCacheDir();

        // A Facebook app-events logger is created only if its class is present. Only the four
        // reflective checked exceptions are caught, and each one leaves the logger null.
        try {
            ClassLoader loader = context.getClassLoader();
            Class facebookEventsLoggerClass = loader.loadClass("com.facebook.appevents.AppEventsLogger");
            tgsdk.facebookLogger = facebookEventsLoggerClass.getMethod("newLogger", Context.class).invoke(null, context);
        } catch (ClassNotFoundException e) {
            tgsdk.facebookLogger = null;
        } catch (NoSuchMethodException e) {
            tgsdk.facebookLogger = null;
        } catch (IllegalAccessException e) {
            tgsdk.facebookLogger = null;
        } catch (InvocationTargetException e) {
            tgsdk.facebookLogger = null;
        }

        String packageName = context.getApplicationContext().getPackageName();
        if (packageName == null) {
            Log.w("TGSDK", "Could not get package name");
        } else {
            tgsdk.bundleID = packageName;
        }

        // A missing stored id is normalized to an empty string so later length checks on tgid see
        // a non-null value.
        tgsdk.tgid = tgsdk.readStoredTgid();
        if (tgsdk.tgid == null) {
            tgsdk.tgid = "";
        }

        // The Android ID serves as the first device id. If it is empty, finishInit later
        // substitutes an MSA identifier.
        String udid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        tgsdk.udid = udid;
        if (!TextUtils.isEmpty(tgsdk.udid)) {
            setSDKConfig("TGSDK_DEVICE_ID", tgsdk.udid);
        }

        tgsdk.userRegisterDate = TGSDK.getInstance().readRegisterDate();
        // Both identifier lookups start here. loadHsof finishes later on the main thread and may
        // send its own register request after finishInit has sent one.
        tgsdk.loadUnwu(context);
        tgsdk.loadHsof(context);

        // bundleVersion joins the version name and code, so name 2.1 and code 15 give "2.1.15". If
        // the package info is missing, bundleVersion stays empty.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
                if (pInfo != null) {
                    String versionName = pInfo.versionName;
                    String versionCode = String.valueOf(pInfo.versionCode);
                    if (versionName != null && versionCode != null) {
                        tgsdk.bundleVersion = versionName + "." + versionCode;
                    }
                }
            }

            Context appContext = context.getApplicationContext();
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle bundle = appInfo.metaData;
                if (bundle != null) {
                    // Manifest meta-data switches, each compared case-insensitively with yes. The
                    // exception is TGSDK_FORCEADSDK: any non-empty value turns debugEnv on and is
                    // stored as debugForceADSDK.
                    String debug = bundle.getString("TGSDK_DEBUGENV");
                    if (debug != null && debug.equalsIgnoreCase("yes")) {
                        tgsdk.debugEnv = true;
                    }

                    debug = bundle.getString("TGSDK_ENABLELOG");
                    if (debug != null && debug.equalsIgnoreCase("yes")) {
                        tgsdk.enableLog = true;
                    }

                    debug = bundle.getString("TGSDK_TESTSERVER");
                    if (debug != null && debug.equalsIgnoreCase("yes")) {
                        // Points the three host config keys at the test servers. A later
                        // setSDKConfig call for the same keys would replace them.
                        enableTestServer();
                    }

                    debug = bundle.getString("TGSDK_FORCEADSDK");
                    if (debug != null && debug.length() > 0) {
                        tgsdk.debugEnv = true;
                        setSDKConfig("debugForceADSDK", debug);
                    }

                    tgsdk.forceTestView = false;
                    debug = bundle.getString("TGSDK_FORCEUSETESTVIEW");
                    if (debug != null && debug.equalsIgnoreCase("yes")) {
                        tgsdk.forceTestView = true;
                    }
                }
            }
        } catch (Exception e) {
            TGSDKUtil.error("initEnv", e);
        }

        // From here on adManager is non-null, and most public methods use that as their readiness
        // test.
        tgsdk.adManager = TGSDKAD.setup(context);

        // Device info is sent as the infocollection counter only when collection returns data. Any
        // Throwable is swallowed so initialization still completes.
        try {
            HashMap<String, String> deviceInfo = DeviceInfo.collectDeviceInfo(context);
            if (deviceInfo != null && !deviceInfo.isEmpty()) {
                TGSDK.SendCounter("infocollection", deviceInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the SDK ready, sends one stored counter to restart the retry chain, and binds the
     * device to a user through RegisterRequest. With no Android ID, the bind waits until TGSDKOAID
     * reports identifiers. Otherwise it binds at once and again after the identifiers arrive, so
     * the device can be registered twice.
     */
    private static void finishInit(final Context context, final TGSDKServiceResultCallBack listener) {
        TGSDK.getInstance().initialized = true;
        TGSDK.getInstance().initializing = false;

        final String banner = "\n+------------------------------+\n" + "|    TGSDK  INIT  FINISHED     |\n" + "+------------------------------+" + "\n| VERSION   : " + SDKVersion() + "\n| APPID     : " + getInstance().appID + "\n"
                + "| CHANNELID : " + getInstance().channelID + "\n" + "| BUNDLEID  : " + getInstance().bundleID + "\n" + "+------------------------------+";

        TGSDKUtil.debug(banner);

        sendQueuedCounter();

        // Without an Android ID, udid becomes the first non-empty value of OAID, then VAID, then
        // AAID. For example, an empty oaid and a vaid of "v1" give a udid of "v1". If the lookup
        // itself throws, the bind goes ahead with the empty udid.
        if (TextUtils.isEmpty(TGSDK.getInstance().udid)) {
            try {
                TGSDKOAID oaid = new TGSDKOAID();
                oaid.getOVID(context, new TGSDKOAID.OidListener() {
                    @Override
                    public void onIdsAvailable(String oaid, String vaid, String aaid) {
                        if (!TextUtils.isEmpty(oaid)) {
                            TGSDK.getInstance().oaid = oaid;
                            TGSDK.setSDKConfig("TGSDK_MIITMDID_OAID", oaid);
                            TGSDK.getInstance().udid = oaid;
                        }
                        if (!TextUtils.isEmpty(vaid)) {
                            TGSDK.getInstance().vaid = vaid;
                            TGSDK.setSDKConfig("TGSDK_MIITMDID_VAID", vaid);
                            if (TextUtils.isEmpty(TGSDK.getInstance().udid)) {
                                TGSDK.getInstance().udid = vaid;
                            }
                        }
                        if (!TextUtils.isEmpty(aaid)) {
                            TGSDK.getInstance().aaid = aaid;
                            TGSDK.setSDKConfig("TGSDK_MIITMDID_AAID", aaid);
                            if (TextUtils.isEmpty(TGSDK.getInstance().udid)) {
                                TGSDK.getInstance().udid = aaid;
                            }
                        }
                        TGSDK.userPartnerBind(TGSDK.getInstance().udid, "default", null, null);
                    }
                });
            } catch (Throwable t) {
                userPartnerBind(TGSDK.getInstance().udid, "default", null, null);
                TGSDKUtil.error("MSA get OAID VAID AAID", t);
            }
        } else {
            // With an Android ID, udid is kept. The MSA ids only fill their own fields and config
            // keys before the second bind.
            userPartnerBind(TGSDK.getInstance().udid, "default", null, null);
            try {
                TGSDKOAID oaid = new TGSDKOAID();
                oaid.getOVID(context, new TGSDKOAID.OidListener() {
                    @Override
                    public void onIdsAvailable(String oaid, String vaid, String aaid) {
                        if (!TextUtils.isEmpty(oaid)) {
                            TGSDK.getInstance().oaid = oaid;
                            TGSDK.setSDKConfig("TGSDK_MIITMDID_OAID", oaid);
                        }
                        if (!TextUtils.isEmpty(vaid)) {
                            TGSDK.getInstance().vaid = vaid;
                            TGSDK.setSDKConfig("TGSDK_MIITMDID_VAID", vaid);
                        }
                        if (!TextUtils.isEmpty(aaid)) {
                            TGSDK.getInstance().aaid = aaid;
                            TGSDK.setSDKConfig("TGSDK_MIITMDID_AAID", aaid);
                        }
                        TGSDK.userPartnerBind(TGSDK.getInstance().udid, "default", null, null);
                    }
                });
            } catch (Throwable t) {
                TGSDKUtil.warning("TGSDK need http://msa-alliance.cn/col.jsp?id=120");
                TGSDKUtil.error("MSA get OAID VAID AAID", t);
            }
        }

        if (listener != null) {
            // The success callback always arrives on the UI thread, with the constant tag
            // android.R.attr.tag (16842961) and null data.
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(android.R.attr.tag, null);
                }
            });
        }
    }

    /**
     * Fixed version string that checkSDKVersion compares against.
     */
    public static String SDKVersion() {
        return "1.9.4";
    }

    /**
     * Returns true when the given version is not newer than this SDK, comparing major, minor and
     * build as numbers. Against 1.9.4: "1.9.5" gives false, "1.10.0" gives false, "1.8.99" gives
     * true and "1.9.4" gives true. Fewer than three parts, as in "2.0", or a non-numeric part
     * gives false. Parts after the third are ignored.
     */
    public static boolean checkSDKVersion(String version) {
        String[] components = SDKVersion().split("\\.");
        String[] target_components = version.split("\\.");
        if (components.length < 3 || target_components.length < 3)
            return false;

        try {
            int current_major = Integer.parseInt(components[0]);
            int target_major = Integer.parseInt(target_components[0]);
            // 判定主版本
            if (target_major > current_major) {
                return false;
            }
            if (target_major < current_major) {
                return true;
            }

            int current_minor = Integer.parseInt(components[1]);
            int target_minor = Integer.parseInt(target_components[1]);
            // 判定新特性版本
            if (target_minor > current_minor) {
                return false;
            }
            if (target_minor < current_minor) {
                return true;
            }

            int current_build = Integer.parseInt(components[2]);
            int target_build = Integer.parseInt(target_components[2]);
            // 判定修复版本
            if (target_build > current_build) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Sets both logging flags together. After initialization it warns but still applies the
     * change.
     */
    public static synchronized void setDebugModel(boolean enable) {
        TGSDK sdk = TGSDK.getInstance();
        if (sdk.initializing || sdk.initialized) {
            Log.w("TGSDK", "You must to call setDebugModel before call TGSDK init method!");
        }
        sdk.debugEnv = enable;
        sdk.enableLog = enable;
    }

    public static void enableTestServer() {
        TGSDK.setSDKConfig("tgPublicHost", "public.test-server.example");
        TGSDK.setSDKConfig("tgSocialHost", "social.test-server.example");
        TGSDK.setSDKConfig("tgCounterHost", "counter.test-server.example");
    }

    /**
     * Runs the whole initialization synchronously under the class lock. A repeat call after
     * success reports success at once with a null tag, not the android.R.attr.tag used by
     * finishInit. A call while initializing returns with no callback. A null activity or an empty
     * app or channel id sets initFailed and returns without calling the listener, which blocks
     * most SDK calls until an initialize succeeds.
     */
    public static synchronized void initialize(final Activity activity, String appId, String channelId, final TGSDKServiceResultCallBack listener) {

        if (getInstance().initialized) {
            TGSDKUtil.warning("[Waring] TGSDK has init do not try again.");
            if (listener != null) {
                listener.onSuccess(null, null);
            }
            return;
        }

        if (getInstance().initializing) {
            TGSDKUtil.warning("[Waring] TGSDK is initing...wait please.");
            return;
        }
        getInstance().initializing = true;
        // check context first
        if (activity == null) {
            Log.e("TGSDK", "Your context is null,TGSDK could not init!!!");
            getInstance().initFailed = true;
            getInstance().initializing = false;
            return;
        }

        if (appId == null || appId.length() == 0) {
            Log.e("TGSDK", "Your appid is null or empty, TGSDK could not init!!!");
            getInstance().initFailed = true;
            getInstance().initializing = false;
            return;
        }
        getInstance().appID = appId;
        setSDKConfig("appid", appId);

        if (channelId == null || channelId.length() == 0) {
            Log.e("TGSDK", "Your channelid is null or empty, TGSDK could not init!!!");
            getInstance().initFailed = true;
            getInstance().initializing = false;
            return;
        }
        getInstance().channelID = channelId;
        setSDKConfig("channelid", channelId);

        getInstance().publisherID = channelId;
        setSDKConfig("publisherid", channelId);

        getInstance().initFailed = false;

        // This lookup runs before initEnv stores the package manager. On a first initialize, only
        // a value set earlier through setSDKConfig can turn the permission check off, because the
        // manifest fallback in getSDKConfig is not yet active.
        String config = getSDKConfig("disableCheckPermissions");
        if (config == null || !config.equalsIgnoreCase("yes")) {
            checkPermissions(activity);
        }

        // initEnv must run before finishInit, which relies on the udid, ad manager and counter
        // queue that initEnv sets up.
        initEnv(activity);
        finishInit(activity, listener);
    }

    public static synchronized void initialize(Activity activity, String appId, TGSDKServiceResultCallBack listener) {
        // Uses 10035 as the default channel id.
        initialize(activity, appId, "10035", listener);
    }

    /**
     * Reads TGSDK_APPID and TGSDK_CHANNELID from application meta-data and delegates to the
     * four-argument initialize. A missing bundle or app id reports failure to the listener with a
     * null tag. The channel is read with getInt, and Bundle returns the default on a type
     * mismatch. So a channel that the manifest supplies as text rather than as a number becomes
     * 10035.
     */
    public static synchronized void initialize(Activity activity, final TGSDKServiceResultCallBack listener) {
        Context context = activity.getApplicationContext();
        PackageManager pkgManager = context.getPackageManager();
        Bundle bundle = null;
        try {
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            bundle = appInfo.metaData;
            if (bundle == null) {
                if (listener != null) {
                    listener.onFailure(null, "TGSDK_APPID not found in AndroidManifest");
                }
                return;
            }

            String appId = bundle.getString("TGSDK_APPID");
            if (appId == null || appId.length() == 0) {
                if (listener != null) {
                    listener.onFailure(null, "TGSDK_APPID not found in AndroidManifest");
                }
                return;
            }
            int channelIntId = bundle.getInt("TGSDK_CHANNELID", 10035);
            String channelId = String.valueOf(channelIntId);
            initialize(activity, appId, channelId, listener);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            TGSDKUtil.error("initialize", e);
            if (listener != null) {
                listener.onFailure(null, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Overwrites any earlier value for the key and logs the pair through TGSDKUtil.debug.
     */
    public static void setSDKConfig(String key, String value) {
        TGSDKUtil.debug("TGSDKConfig[ " + key + " ] = " + value);
        getInstance().configMap.put(key, value);
    }

    /**
     * The key m3_getlog is special: it calls a static showLog method on an optional class and
     * returns its text, or an empty string on any failure. Other keys come from configMap, falling
     * back to application meta-data named TGSDK_ plus the key. For example,
     * disableCheckPermissions reads TGSDK_disableCheckPermissions. A found value is cached, but a
     * miss is not, so every miss queries the package manager again.
     */
    public static String getSDKConfig(String key) {
        if ("m3_getlog".equalsIgnoreCase(key)) {
            try {
                ClassLoader loader = TGSDK.class.getClassLoader();
                return String.valueOf(loader.loadClass("eco.data.m3.storage.android.MCubeApi").getMethod("showLog").invoke(null));
            } catch (Throwable t) {
                return "";
            }
        } else {
            String value = getInstance().configMap.get(key);
            if (value == null && getInstance().packageManager != null) {
                PackageManager pm = getInstance().packageManager;
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(getInstance().bundleID, PackageManager.GET_META_DATA);
                    Bundle bundle = appInfo.metaData;
                    if (bundle == null) {
                        return null;
                    }
                    Object v = bundle.get("TGSDK_" + key);
                    if (v == null) {
                        return value;
                    }
                    value = String.valueOf(v);
                    getInstance().configMap.put(key, value);
                    TGSDKUtil.debug("Found SDK Config from AndroidManifest : TGSDKConfig[ " + key + " ] = " + value);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            return value;
        }
    }

    public static void showTestView(final Activity activity, final String scene) {
        // Requires only that the ad manager exists; initFailed is not checked here.
        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                TGSDK.getInstance().adManager.showTestView(activity, scene);
            }
        });
    }

    /**
     * Sends a RegisterRequest through counterListener and records the caller's callback under that
     * request. The response therefore runs the callback, then updates the tgid and register date
     * and sends the lifecycle counters. It needs only that initialize did not fail, not the ad
     * manager.
     */
    public static synchronized void userPartnerBind(String user, String parter, Object tag, final TGSDKServiceResultCallBack listener) {
        if (TGSDK.getInstance().initFailed) {
            Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        RegisterRequest request = new RegisterRequest();
        request.uid = user;
        request.parter = parter;
        request.listener = TGSDK.getInstance().counterListener;
        request.tag = tag;
        getInstance().pendingCallbacks.put(request, listener);

        request.send();
    }

    /**
     * Sends at most one counter from CounterQueue, with a fresh sequence number. The next one goes
     * out only when counterListener sees a success, so stored counters are retried one at a time.
     * An empty queue does nothing.
     */
    private static synchronized void sendQueuedCounter() {
        CounterReport request = CounterQueue.getInstance().dequeue();
        if (request == null) {
            return;
        }
        request.errorCode = requestSeq++;
        request.listener = getInstance().counterListener;
        request.send();
    }

    public synchronized static void preloadAd(final Activity activity, final ITGPreloadListener listener) {

        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        // Switches batching to 3 counters or 600 timestamp units, replacing any server-supplied
        // values, before the preload starts on the UI thread.
        getInstance().batchSize = 3;
        getInstance().batchIntervalSeconds = 10 * 60;

        TGSDK.getInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                TGSDK.getInstance().adManager.preload(activity, listener);
            }
        });
    }

    public synchronized static void preloadAd(final Activity activity) {
        preloadAd(activity, null);
    }

    /**
     * 当前网络是否是WIFI
     *
     * @return 0代表2G/3G/4G移动网络 1代表WIFI 2代表无网络
     */
    public static int isWIFI() {
        // Before initEnv there is no connectivity manager, and the result is 2. On API 21 and
        // above, the first connected Wi-Fi or mobile network in getAllNetworks order decides, so
        // the answer can be 0 even while Wi-Fi is also up. Older versions check Wi-Fi first. Other
        // network types count as 2.
        if (TGSDK.getInstance().connectivityManager == null) {
            return 2;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo info = TGSDK.getInstance().connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                return 1;
            }
            info = TGSDK.getInstance().connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnected()) {
                return 0;
            }
        } else {
            Network[] networks = TGSDK.getInstance().connectivityManager.getAllNetworks();
            if (networks == null || networks.length == 0) {
                return 2;
            }

            for (Network network : networks) {
                NetworkInfo networkInfo = TGSDK.getInstance().connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    return 1;
                } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
                    return 0;
                }
            }
        }

        return 2;
    }

    public synchronized static void preloadAdOnlyWIFI(final Activity activity, final ITGPreloadListener listener) {
        if (TGSDK.getInstance().initFailed) {
            Log.e("TGSDK", "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        // Only a mobile-data result of 0 blocks the preload, reporting NOWIFI with an empty scene.
        // Both Wi-Fi (1) and no or unknown network (2) go on to preloadAd.
        int wifi = isWIFI();
        if (wifi == 0) {
            if (listener != null) {
                listener.onPreloadFailed("", "NOWIFI");
            }
            return;
        }
        TGSDK.preloadAd(activity, listener);
    }

    public synchronized static void preloadAdOnlyWIFI(final Activity activity) {
        preloadAdOnlyWIFI(activity, null);
    }

    public synchronized static void setCustomUserData(String userData) {
        // Needs a completed initialize rather than just a non-null ad manager. The value is
        // written straight onto the ad manager's userData field.
        if (TGSDK.getInstance().initialized) {
            if (TextUtils.isEmpty(userData)) {
                TGSDKUtil.warning("User data can not be null or empty");
            } else {
                TGSDK.getInstance().adManager.userData = userData;
            }
        } else {
            TGSDKUtil.warning("Please call TGSDK.initialize before call this method");
        }
    }

    public static void setADListener(ITGADListener listener) {
        // The listener setters forward only when init did not fail and the ad manager exists.
        // Otherwise the listener is dropped with a warning.
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        TGSDK.getInstance().adManager.setADListener(listener);
    }

    public static void setADMonitorListener(ITGADMonitorListener listener) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        TGSDK.getInstance().adManager.setMonitorListener(listener);
    }

    public synchronized static void showAd(final Activity activity, final String adScene, final String userdata) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        // Posts through activity.runOnUiThread rather than runAtUIThread. When forceTestView is
        // on, the test view replaces the real ad and userdata is not passed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TGSDK.getInstance().forceTestView) {
                    TGSDK.getInstance().adManager.showTestView(activity, adScene);
                } else {
                    TGSDK.getInstance().adManager.show(activity, adScene, userdata);
                }
            }
        });
    }

    public synchronized static void showAd(final Activity activity, final String adScene) {
        showAd(activity, adScene, null);
    }

    public static void closeBanner(final Activity activity, final String adScene) {
        // Checks only the ad manager, not initFailed.
        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        TGSDK.getInstance().adManager.closeBanner(activity, adScene);
    }

    public static void setBannerConfig(FrameLayout v, String adScene, TGBannerType type, int x, int y, int width, int height, int orientation) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        // The given size becomes the layout size and the position becomes margins: x 10 and y 20
        // give leftMargin 10 and topMargin 20. orientation is passed on unchanged.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

        lp.topMargin = y;
        lp.leftMargin = x;

        TGSDK.getInstance().adManager.setBannerConfig(v, adScene, type, lp, orientation);
    }

    public static void setBannerConfig(String adScene, TGBannerType type, int x, int y, int width, int height, int orientation) {
        // Same as the overload above, with a null container view.
        setBannerConfig(null, adScene, type, x, y, width, height, orientation);
    }

    public static TGAdStatus getAdStatus(String adScene) {
        // Both failure cases report TGSDKNotInitialize, so a failed init looks the same as one
        // that never ran.
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return TGAdStatus.TGSDKNotInitialize;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return TGAdStatus.TGSDKNotInitialize;
        }

        return TGSDK.getInstance().adManager.getADStatus(adScene);
    }

    public static boolean couldShowAd(String adScene, String userdata) {
        // Returns false rather than throwing when the SDK is not usable.
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return false;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return false;
        }

        return TGSDK.getInstance().adManager.couldShow(adScene, userdata);
    }

    public static boolean couldShowAd(String adScene) {
        return couldShowAd(adScene, null);
    }

    /**
     * 应用层拒绝展示广告的时候需要调用这个接口
     */
    public static void reportAdRejected(String adScene) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        TGSDK.getInstance().adManager.reportADRejected(adScene);
    }

    /**
     * 应用层一旦确认可以展示广告就需要调用这个接口
     *
     * @param adScene 广告场景ID
     */
    public static void showAdScene(String adScene) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        // Despite its name, this forwards to reportADPreShow, the pre-show report, and does not
        // display an ad.
        TGSDK.getInstance().adManager.reportADPreShow(adScene);
    }

    public static Object parameterFromAdScene(String adScene, String parameter) {
        // Returns null when initialize failed or the ad manager is not yet set up.
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return null;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return null;
        }

        return TGSDK.getInstance().adManager.parameterFromScene(adScene, parameter);
    }

    public synchronized static String getSceneNameById(String sceneId) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return null;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return null;
        }

        return TGSDK.getInstance().adManager.getSceneNameById(sceneId);
    }

    /**
     * Adds a counter to the pending batch and flushes when the time since the last successful
     * counter response exceeds batchIntervalSeconds or enough counters are waiting. With the
     * defaults 1 and 0, every counter flushes at once. With 3 and 600, two counters sent shortly
     * after a success stay pending, and the third sends all three merged into one report. A
     * counter named __batch_counter__ is sent directly, bypassing the batch.
     */
    private void queueCounter(CounterReport counter) {
        if (counter.getCounterId().equals("__batch_counter__")) {
            counter.send();
            return;
        }

        pendingCounters.add(counter);

        // abs turns a negative difference from a clock that moved backwards into a positive one.
        // The result is compared directly with batchIntervalSeconds, so both must use the unit of
        // TGSDKUtil.getNowTimestamp.
        long diff = Math.abs(TGSDKUtil.getNowTimestamp() - lastFlushTime);
        int size = pendingCounters.size();
        if (diff > batchIntervalSeconds || size >= batchSize) {
            ArrayList<CounterReport> list = new ArrayList<CounterReport>(size);
            CounterReport c;
            // Drains everything queued, including counters added by other threads after size was
            // read, so the list can grow past its initial capacity.
            while ((c = pendingCounters.poll()) != null) {
                list.add(c);
            }
            try {
                // The merged report is sent with counterListener. If merging throws, each counter
                // is sent on its own with the listener SendCounter gave it.
                CounterReport merged = CounterReport.mergeBatch(list);
                if (merged != null) {
                    merged.listener = counterListener;
                    merged.send();
                }
            } catch (Exception e) {
                for (CounterReport item : list) {
                    item.send();
                }
            }
        }
    }

    /**
     * Called from onStop. Instead of sending, it merges whatever is pending into one report and
     * stores it in CounterQueue. The report goes out later through sendQueuedCounter, once another
     * request succeeds or the next finishInit runs.
     */
    private void flushBatch() {
        if (pendingCounters.isEmpty())
            return;
        try {
            int size = pendingCounters.size();
            ArrayList<CounterReport> merged_list = new ArrayList<CounterReport>(size);
            CounterReport c;
            while ((c = pendingCounters.poll()) != null) {
                merged_list.add(c);
            }

            CounterReport merged = CounterReport.mergeBatch(merged_list);
            if (merged != null) {
                CounterQueue.getInstance().enqueue(merged);
            }
        } catch (Throwable th) {
            TGSDKUtil.error("saveCounterWithBatch", th);
        }
    }

    /**
     * Mirrors a counter to a ThinkingDataRequest only when config enables it with yes and supplies
     * an app id. An empty counter filter selects every counter. Otherwise the filter is matched
     * with contains, a substring test, so a filter of "newplayer" also selects a counter named
     * "player". Any failure while building the request skips it.
     */
    private void sendThinkingData(CounterReport counter) {
        String v = getSDKConfig("YomobTGSDKEnableThinkingData");
        if (TextUtils.isEmpty(v) || !v.equalsIgnoreCase("yes")) {
            return;
        }

        v = getSDKConfig("YomobTGSDKThinkingDataAppId");
        if (TextUtils.isEmpty(v)) {
            return;
        }
        String appId = v;
        ThinkingDataRequest request = null;

        v = getSDKConfig("YomobTGSDKThinkingDataCounter");
        try {
            if (TextUtils.isEmpty(v)) {
                // When not define which counter use for send
                // thinking data, use all counters
                request = ThinkingDataRequest.create(appId, counter);
            } else if (v.contains(counter.getCounterId())) {
                request = ThinkingDataRequest.create(appId, counter);
            }
        } catch (Throwable th) {
            request = null;
        }

        if (request != null) {
            request.send();
        }
    }

    /**
     * Logs the counter as an app event named tgsdk_ plus its id, for example tgsdk_active, when
     * the logger exists and config enables it. The counter filter uses the same substring test as
     * sendThinkingData. Any reflective failure clears the logger, which turns this path off until
     * initEnv creates a new one.
     */
    private void logFacebookEvent(CounterReport counter) {
        if (this.facebookLogger == null) {
            return;
        }
        String v = getSDKConfig("YomobTGSDKEnableFBSDKAppEvents");
        if (!TextUtils.isEmpty(v) && v.equalsIgnoreCase("yes")) {
            String counters = getSDKConfig("YomobTGSDKFBSDKAppEventsCounter");
            if (TextUtils.isEmpty(counters) || counters.contains(counter.getCounterId())) {
                try {
                    ClassLoader loader = instance.getClass().getClassLoader();
                    Class loggerClass = loader.loadClass("com.facebook.appevents.AppEventsLogger");
                    Method m = loggerClass.getMethod("logEvent", String.class);
                    m.invoke(instance.facebookLogger, "tgsdk_" + counter.getCounterId());

                } catch (ClassNotFoundException ignored) {
                    instance.facebookLogger = null;
                } catch (NoSuchMethodException e) {
                    instance.facebookLogger = null;
                } catch (IllegalAccessException e) {
                    instance.facebookLogger = null;
                } catch (InvocationTargetException e) {
                    instance.facebookLogger = null;
                }
            }
        }
    }

    /**
     * Builds one counter report. It adds country_id when the ad manager knows it, overwrites
     * bundle_id, renames the internal payment id to payment, and stamps a sequence number and the
     * reportable flag. It then mirrors the report to the optional hooks before batching.
     * reportable decides whether a failed send is kept for retry. Counters sent while adManager is
     * null are discarded with a warning.
     */
    public synchronized static void SendCounter(String counterID, JSONObject params, boolean reportable) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        if (params == null) {
            params = new JSONObject();
        }

        String countryId = TGSDK.getInstance().adManager.getCountryId();
        if (countryId != null) {
            try {
                params.put("country_id", countryId);
            } catch (JSONException e) {
                TGSDKUtil.error("sendCounter", e);
            }
        }

        // The rename happens before the hooks run, so their counter filters see payment.
        if (counterID.equalsIgnoreCase("__tgsdk_payment__")) {
            counterID = "payment";
        }

        try {
            params.put("bundle_id", TGSDK.getInstance().bundleID);
        } catch (JSONException e) {
            TGSDKUtil.error("sendCounter", e);
        }

        CounterReport request = new CounterReport(counterID, params);
        request.listener = TGSDK.getInstance().counterListener;
        request.errorCode = requestSeq++;
        request.reportable = reportable;
        TGSDK.getInstance().sendThinkingData(request);
        TGSDK.getInstance().logFacebookEvent(request);

        TGSDK.getInstance().queueCounter(request);
    }

    /**
     * Same flow for string maps. The caller's map is changed in place and gains country_id and
     * bundle_id.
     */
    public static synchronized void SendCounter(String counterID, HashMap<String, String> params, boolean reportable) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        if (TGSDK.getInstance().adManager == null) {
            TGSDKUtil.warning("Please call TGSDK.initialize first!!!");
            return;
        }

        if (params == null) {
            params = new HashMap<String, String>();
        }

        String countryId = TGSDK.getInstance().adManager.getCountryId();
        if (countryId != null) {
            params.put("country_id", countryId);
        }

        if (counterID.equalsIgnoreCase("__tgsdk_payment__")) {
            counterID = "payment";
        }
        params.put("bundle_id", TGSDK.getInstance().bundleID);

        CounterReport request = new CounterReport(counterID, params);
        request.listener = TGSDK.getInstance().counterListener;
        request.errorCode = requestSeq++;
        request.reportable = reportable;
        TGSDK.getInstance().sendThinkingData(request);
        TGSDK.getInstance().logFacebookEvent(request);

        TGSDK.getInstance().queueCounter(request);
    }

    public static synchronized void SendCounter(String counterID, HashMap<String, String> params) {
        SendCounter(counterID, params, true);
    }

    public static synchronized void SendCounter(String counterID, boolean reportable) {
        // Passes a fresh map, so no caller data is changed.
        HashMap<String, String> params = new HashMap<String, String>();
        SendCounter(counterID, params, reportable);
    }

    public static synchronized void SendCounter(String counterID) {
        // Shortest form: empty parameters, reportable true.
        SendCounter(counterID, true);
    }

    /**
     * Packs a purchase into the payment counter, converting numbers with String.valueOf:
     * paid_price 6.0f becomes "6.0" and count 2 becomes "2". transactionStatus is fixed at "0",
     * the success argument is stored as goodsAmount, and a null tgid is sent as an empty userid.
     */
    public static synchronized void PaymentCounter(String commodity_id, String payment_channel, String order_no, String currency, float per_price, int count, float paid_price, int success) {
        String tgid = TGSDK.getInstance().tgid;
        if (tgid == null) {
            tgid = "";
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("paymentMethod", payment_channel);
        data.put("productId", commodity_id);
        data.put("paymentAmount", String.valueOf(paid_price));
        data.put("transactionId", order_no);
        data.put("unitPrice", String.valueOf(per_price));
        data.put("transactionStatus", String.valueOf(0));
        data.put("quantity", String.valueOf(count));
        data.put("currency", currency);
        data.put("userid", tgid);
        data.put("goodsAmount", String.valueOf(success));

        TGSDK.SendCounter("__tgsdk_payment__", data, true);
    }

    /**
     * Maps the paying level to none, small, medium or large and sends it with currency and amounts
     * as a JSON counter. A null or empty currency is sent as an empty string. A level outside the
     * four cases only logs a warning.
     */
    public synchronized static void tagPayingUser(TGPayingUser level, String currency, float unit_amount, float total_amount) {
        if (TextUtils.isEmpty(currency)) {
            currency = "";
        }
        String amount_level = null;
        switch (level) {
            case TGNonPayingUser:
                amount_level = "none";
                break;
            case TGSmallPaymentUser:
                amount_level = "small";
                break;
            case TGMediumPaymentUser:
                amount_level = "medium";
                break;
            case TGLargePaymentUser:
                amount_level = "large";
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(amount_level)) {
            TGSDKUtil.warning("Invalid paying user");
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("level", amount_level);
                params.put("currency", currency);
                params.put("unit_amount", unit_amount);
                params.put("total_amount", total_amount);
                TGSDK.SendCounter("yomob_payment", params, true);
            } catch (JSONException e) {
                TGSDKUtil.error("tagPayingUser", e);
            }
        }
    }

    public synchronized static void tagPayingUser(TGPayingUser level, String currency) {
        // Both amounts default to 0.
        tagPayingUser(level, currency, 0, 0);
    }

    public synchronized static void tagPayingUser(TGPayingUser level) {
        tagPayingUser(level, null);
    }

    /**
     * Reading also copies the stored value into config as UserGDPRConsentStatus, so getSDKConfig
     * sees it afterwards. Returns an empty string when init failed or nothing is stored.
     */
    public synchronized static String getUserGDPRConsentStatus() {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return "";
        }
        return TGSDK.getInstance().readGdprConsent();
    }

    /**
     * Stores consent in preferences and config. A null value, or a call made before initEnv, is
     * ignored.
     */
    public synchronized static void setUserGDPRConsentStatus(String consent) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }
        TGSDK.getInstance().saveGdprConsent(consent);
    }

    /**
     * Returns the stored flag and republishes it into config as IsAgeRestrictedUser. Returns an
     * empty string when init failed or nothing is stored.
     */
    public synchronized static String getIsAgeRestrictedUser() {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return "";
        }
        return TGSDK.getInstance().readAgeRestricted();
    }

    public synchronized static void setIsAgeRestrictedUser(String isAgeRestrictedUser) {
        if (TGSDK.getInstance().initFailed) {
            TGSDKUtil.warning("Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }
        TGSDK.getInstance().saveAgeRestricted(isAgeRestrictedUser);
    }

    /**
     * The lifecycle hooks forward to the ad manager only after initialize has finished. Earlier
     * calls are ignored.
     */
    public synchronized static void onPause(Activity activity) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }

        if (TGSDK.getInstance().adManager != null) {
            TGSDK.getInstance().adManager.onPause(activity);
        }
    }

    public synchronized static void onResume(Activity activity) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }

        if (TGSDK.getInstance().adManager != null) {
            TGSDK.getInstance().adManager.onResume(activity);
        }
    }

    public synchronized static void onStart(Activity activity) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }

        TGSDK.getInstance().adManager.onStart(activity);
    }

    public synchronized static void onStop(Activity activity) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }
        if (TGSDK.getInstance().adManager != null) {
            TGSDK.getInstance().adManager.onStop(activity);
        }
        // Besides forwarding, stores any pending batched counters in CounterQueue rather than
        // leaving them only in memory while the activity is stopped.
        TGSDK.getInstance().flushBatch();
    }

    public synchronized static void onDestroy(Activity activity) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }

        TGSDK.getInstance().adManager.onDestroy(activity);
    }

    public synchronized static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }

        TGSDK.getInstance().adManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Forwards permission results, including request code 57 from checkPermissions, to the ad
     * manager.
     */
    public synchronized static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (!TGSDK.getInstance().initialized || TGSDK.getInstance().adManager == null) {
            return;
        }

        TGSDK.getInstance().adManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * An empty string is stored as given; only a null value is skipped.
     */
    private void saveGdprConsent(String consent) {
        if (consent == null || prefs == null) {
            return;
        }
        prefs.edit().putString("TGSDK_USER_GDPR_CONSENT_STATUS", consent).apply();
        setSDKConfig("UserGDPRConsentStatus", consent);
    }

    /**
     * Normalizes a missing value to an empty string and republishes it into config on every read.
     */
    private String readGdprConsent() {
        if (prefs == null) {
            return "";
        }

        String gdpr = prefs.getString("TGSDK_USER_GDPR_CONSENT_STATUS", "");
        if (TextUtils.isEmpty(gdpr)) {
            gdpr = "";
        }
        setSDKConfig("UserGDPRConsentStatus", gdpr);
        return gdpr;
    }

    /**
     * Same storage pattern as GDPR consent, under TGSDK_USER_AGE_RESTRICTED and config key
     * IsAgeRestrictedUser.
     */
    private void saveAgeRestricted(String ageRestricted) {
        if (ageRestricted == null || prefs == null) {
            return;
        }
        prefs.edit().putString("TGSDK_USER_AGE_RESTRICTED", ageRestricted).apply();
        setSDKConfig("IsAgeRestrictedUser", ageRestricted);
    }

    private String readAgeRestricted() {
        if (prefs == null) {
            return "";
        }
        String result = prefs.getString("TGSDK_USER_AGE_RESTRICTED", "");
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        setSDKConfig("IsAgeRestrictedUser", result);

        return result;
    }

    /**
     * Returns the application package manager saved by initEnv, or null before initEnv has run.
     */
    public PackageManager getPackageManager() {
        return packageManager;
    }
}
