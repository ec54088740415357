/*
 * Turns an ad plugin name into an ITGSDKAD instance, and also acts as the placeholder returned
 * when no plugin can be used. sdk(...) maps the name to a class in this package and loads it from
 * the app class loader. If that fails, it copies a versioned jar from assets into the dex cache,
 * puts the jar's dex elements in front of the app loader's own by reflection, and retries. A
 * loaded plugin can be vetted with checkParams, and every failure path falls back to getNullSDK.
 * That cache holds one placeholder per name, whose preload and show report failure to the
 * registered listeners; the static caches are plain HashMaps with no locking.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADFlow;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * SDK广告解藕层工厂
 * 负责加载不同的SDK广告解藕层
 * 
 */
public class TGSDKADSDKFactory implements ITGSDKAD {
    /**
     * Set through setADListener; show reports a failure to it, and it stays null until that call.
     */
    private ITGADListener adListener = null;
    private ITGADMonitorListener monitorListener = null;

    /**
     * Memoises the name-to-class-name mapping, keyed by the name exactly as passed, so "Vungle"
     * and "vungle" are separate keys that map to the same class name.
     */
    private static HashMap<String, String> sdkNameCache = new HashMap<String, String>();
    /**
     * Created lazily on the first getNullSDK call, so repeated failures for one name reuse a
     * single placeholder and the listeners set on it.
     */
    private static HashMap<String,TGSDKADSDKFactory> nullSDKMap = null;

    public static TGSDKADSDKFactory getNullSDK(String name){
        if(nullSDKMap!=null&&nullSDKMap.containsKey(name)){
            return nullSDKMap.get(name);
        }
        // Lazy creation of the cache; the containsKey check above already handles the non-null
        // case.
        if(nullSDKMap==null){
            nullSDKMap = new HashMap<String, TGSDKADSDKFactory>();
        }
        TGSDKADSDKFactory sdk = new TGSDKADSDKFactory(name);
        nullSDKMap.put(name,sdk);
        return sdk;
    }

    private String myName = "NullSDK";
    /**
     * A null or empty name keeps the default "NullSDK", and that string is what name() and the
     * failure messages then report.
     */
    private TGSDKADSDKFactory(String name){
        if(name!=null&&name.length()>0){
            myName = name;
        }
    }

    //将广告SDK的名字转化为类名
    private static String sdkname2classname(String sdkName) {


        // A null sdkName gets past this lookup but then throws on toLowerCase, and an empty name
        // throws on charAt(0); callers must pass a non-empty name.
        String className = sdkNameCache.get(sdkName);
        if (className == null) {
            String lowerName = sdkName.toLowerCase();
            // For example, "ChartBoost" is lowercased to "chartboost", and the first letter is
            // raised to give "Chartboost", so only the first letter of the result is ever upper
            // case.
            String capitalized = Character.toUpperCase(lowerName.charAt(0)) + lowerName.substring(1);
            className = "TGSDKAD" + capitalized;
            sdkNameCache.put(sdkName, className);
        }

        return className;
    }

    //检测是否存在必须配置项
    public static boolean checkADSDKParams(String sdkName, String key) {
        // A key counts as missing when it is absent or set to an empty string, and either case
        // logs a warning naming the plugin.
        String got = TGSDK.getSDKConfig(key);
        if (got == null || got.length() == 0) {
            TGSDKUtil.warning(sdkName + " " + key + " not found, " + sdkName + " can not work");
            return false;
        }
        return true;
    }

    //检测Activity是否已在清单中声明并可加载
    public static boolean checkADSDKActivity(String sdkName, String activityName) {
        try {
            ClassLoader loader = TGSDKADSDKFactory.class.getClassLoader();
            // Activity declarations are read from the package manager once and kept in the static
            // field activityInfos, declared further down, for every later check.
            if (activityInfos == null) {
                activityInfos = TGSDK.getInstance().getPackageManager().getPackageInfo(TGSDK.getInstance().bundleID, PackageManager.GET_ACTIVITIES).activities;
            }
            // With no declared activities, this returns false without a warning, unlike the
            // exception paths.
            if (activityInfos == null || activityInfos.length <= 0) {
                return false;
            }
            for (ActivityInfo activityInfo : activityInfos) {
                // The match ignores case, but the class is then loaded by the exact name passed,
                // so the activity must be declared in the manifest and also present on the class
                // path.
                if (activityInfo.name.equalsIgnoreCase(activityName)) {

                    loader.loadClass(activityName);
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            TGSDKUtil.warning(sdkName + " Activity[ " + activityName + " ] not found, " +sdkName + " can not work");
            return false;
        } catch (ClassNotFoundException e) {
            TGSDKUtil.warning(sdkName + " Activity[ " + activityName + " ] not found, " + sdkName + " can not work");
            return false;
        } catch (Exception e) {
            TGSDKUtil.warning(sdkName + " Activity[ " + activityName + " ] not found, " + sdkName + " can not work");
            return false;
        }
        // Falls through here when no declared activity matches the name, and this case logs no
        // warning.
        return false;
    }

    //将assets中的apk或者jar包内容copy到指定目录.复制完成后返回复制生成的文件,失败时返回null
    private static File copyFromAssets(Activity activity, String name, String dirName, String outputName) {

        // The copy overwrites any existing file of the same name in dirName.
        File outputPath = new File(dirName, outputName);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = activity.getAssets().open(name);
            outputStream = new FileOutputStream(outputPath);
            byte[] bytes = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            return outputPath;
        } catch (IOException e) {
            // On a read or write error, a partially written file may be left in place; only the
            // null result signals the failure.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Failure to close the stream is something we can't deal with
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Failure to close the stream is something we can't deal with
                }
            }
        }
    }

    //下面是通过反射读写字段、合并dexElements的辅助方法
    private static Object getField(Object object, Class clazz, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * getDeclaredField only searches the given class, which is why callers pass the class that
     * actually declares the field.
     */
    private static void setField(Object object, Class clazz, String fieldName, Object fieldValue)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(object, fieldValue);
    }

    private static PathClassLoader getPathClassLoader() {

        // The cast only succeeds if this class was loaded by a PathClassLoader; in sdk(...) a
        // ClassCastException is caught by the surrounding catch of Exception.
        return (PathClassLoader) TGSDKADSDKFactory.class.getClassLoader();
    }

    private static Object getDexElements(Object pathList)
            throws IllegalAccessException, NoSuchFieldException {


        return getField(pathList, pathList.getClass(), "dexElements");
    }

    private static Object getPathList(Object baseDexClassLoader)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {

        // pathList is declared on BaseDexClassLoader, the shared superclass of both DexClassLoader
        // and PathClassLoader, so the same lookup works for either loader.
        return getField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    /**
     * Both arguments must be arrays, and array2 must hold values that fit array1's component type.
     * For example, lengths 2 and 3 give a 5-element result: indexes 0 to 1 come from array1, and 2
     * to 4 from array2 at positions 0 to 2.
     */
    private static Object combineArray(Object array1, Object array2) {

        Class<?> componentType = array1.getClass().getComponentType();
        int length1 = Array.getLength(array1);
        int length2 = Array.getLength(array2);
        int length = length1 + length2;
        Object result = Array.newInstance(componentType, length);
        for (int index = 0; index < length; ++index) {
            if (index < length1) {
                Array.set(result, index, Array.get(array1, index));
            } else {
                Array.set(result, index, Array.get(array2, index - length1));
            }
        }
        return result;
    }

    /**
     * 根据名字取得广告SDK接口
     * 
     * @param activity
     *            {@link Activity}
     * @param name
     *            广告SDK名字.(比如:chartboost,vungle)
     * @param fullCheck
     *            是否调用checkParams检查配置项
     * @return {@link ITGSDKAD}
     */
    public static ITGSDKAD sdk(Activity activity, String name, boolean fullCheck) {
        // 根据名字找到对应的类名
        String className = sdkname2classname(name);
        // Plugins must live in this exact package and be named as sdkname2classname produces, or
        // the load fails.
        String packedClassName = "com.ixderia.sgsdk.adsdk." + className;

        ClassLoader loader = TGSDKADSDKFactory.class.getClassLoader();

        Class<?> clazz = null;
        try {
            // 尝试直接加载类
            clazz = loader.loadClass(packedClassName);
        } catch (ClassNotFoundException cnf) {
            // 找不到时,尝试从外部dex中加载
            String dexDir = TGSDKUtil.localCachePath("dex");
            // The asset and the cached file share one name, class name plus ".1.9.4.jar", so the
            // asset must be packaged under exactly this name.
            String outPutName = className + "." + "1.9.4" + ".jar";
            File dexPath = copyFromAssets(activity, outPutName, dexDir, outPutName);
            if (dexPath == null) {
                return getNullSDK(name);
            }
            try {
                // The DexClassLoader only serves to parse the jar so that its dexElements can be
                // taken; classes are then loaded through the original loader.
                DexClassLoader dcl = new DexClassLoader(dexPath.getAbsolutePath(), dexDir, null, loader.getParent());

                // 直接修改pathList中的dexElements
                Object dexs = getDexElements(getPathList(TGSDKADSDKFactory.getPathClassLoader()));
                Object extraDexs = getDexElements(getPathList(dcl));
                // The plugin's elements go first, so they take priority over any class of the same
                // name already on the app path during the retry below.
                Object combinedDexs = combineArray(extraDexs, dexs);
                Object pathList = getPathList(TGSDKADSDKFactory.getPathClassLoader());
                // Replaces the array on the app loader's own path list, so the added jar remains
                // visible to that loader for the rest of the process.
                setField(pathList, pathList.getClass(), "dexElements", combinedDexs);

                clazz = loader.loadClass(packedClassName);

            } catch (Exception e) {
                e.printStackTrace();
                TGSDKUtil.warning(outPutName + " load failure");
            }
            
        }

        // clazz is still null if loading from assets failed; that case logs only the load failure
        // and returns the placeholder.
        if (clazz != null) {
            try {
                // The class needs a public no-argument constructor and must implement ITGSDKAD,
                // otherwise the cast throws ClassCastException, which is not caught here.
                ITGSDKAD sdk = (ITGSDKAD) clazz.newInstance();
                if (!fullCheck)
                    return sdk;
                else {
                    // If checkParams returns false, execution drops to the placeholder return
                    // below, not to either catch.
                    if (sdk.checkParams(TGSDKAD.getInstance()))
                        return sdk;
                }
            } catch (InstantiationException e) {
                TGSDKUtil.warning("TGSDK AD Plugin [" + name + "] not found");
            } catch (IllegalAccessException e) {
                TGSDKUtil.warning("TGSDK AD Plugin [" + name + "] not found");
            }
        }
        return getNullSDK(name);
    }

    public static ITGSDKAD sdk(Activity activity, String name) {
        return sdk(activity, name, true);
    }

    /**
     * Shared by every checkADSDKActivity call and never refreshed once filled.
     */
    private static ActivityInfo[] activityInfos = null;

    @Override
    public void init(TGSDKAD ad) {

    }

    @Override
    public String name() {
        return myName;
    }

    @Override
    public String platformId() {
        // "-1" is not among the ADPlatform ids, which keeps the placeholder apart from real
        // platforms.
        return "-1";
    }

    @Override
    public String version() {
        return "1.9.4";
    }

    @Override
    public boolean checkParams(TGSDKAD ad) {
        // Returns false, so sdk(..., true) can never accept a placeholder as a vetted plugin.
        return false;
    }

    @Override
    public boolean checkADSDK(TGSDKAD ad) {
        return false;
    }

    @Override
    public void setADMonitorListener(ITGADMonitorListener listener) {
        monitorListener = listener;
    }

    @Override
    public void preload(Activity activity, TGSDKAD ad, TGSDKADConfig config, ITGPreloadListener listener) {
        // No preload happens: the placeholder logs a warning and tells the monitor the fetch
        // failed; ITGPreloadListener is never called. config must be non-null when a monitor is
        // set.
        String errorInfo = name()+" AD Plugin not found";
        TGSDKUtil.warning(errorInfo);
        if(monitorListener!=null){
            monitorListener.onADFetchFailed(name(),config.type,errorInfo);
        }

    }

    @Override
    public void reloadAd(Activity activity, TGSDKAD ad) {

    }

    @Override
    public TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config) {
        return null;
    }

    @Override
    public boolean couldShow(TGSDKADConfig config) {
        return false;
    }

    @Override
    public void setADListener(ITGADListener listener) {
        adListener = listener;
    }

    @Override
    public void show(Activity activity, TGSDKAD ad, TGSDKADConfig config) {
        // Show fails immediately with the scene from config; without a listener, nothing is
        // reported.
        if(adListener!=null){
            adListener.onShowFailed(config.scene,name(),"AD Plugin not found");
        }
    }

    @Override
    public void back(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void cleanCache() {

    }

    @Override
    public void closeBanner() {
        
    }
}
