/*
 * Builds a flat string map describing the device: build and kernel details, CPU core count,
 * screen, SIM and data state, RAM and external storage. collectDeviceInfo calls four private
 * collectors in a fixed order (system, screen, phone, memory) and merges each result into one map.
 * Each collector catches its own failures and returns null. The whole call returns null if any
 * collector returns null or an empty map, so callers get either every group or nothing. Lower
 * helpers read /proc/version, count CPU directories under /sys, read the brightness setting and
 * turn byte counts into short unit strings.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    /**
     * Accepts names that are "cpu" followed only by digits, such as "cpu0" or "cpu12", and rejects
     * "cpufreq" at the 'f'. A bare "cpu" also passes because the digit loop never runs.
     */
    private static final FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            try {
                String path = pathname.getName();
                if (path.startsWith("cpu")) {
                    for (int i = 3; i < path.length(); i++) {
                        if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                            return false;
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    };

    /**
     * Callers must check for null: an exception, a null group or an empty group all give null
     * rather than a partial map.
     */
    static HashMap<String, String> collectDeviceInfo(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            Map<String, String> sysInfo = collectSystemInfo();
            if (sysInfo == null || sysInfo.isEmpty()) {
                return null;
            } else {
                map.putAll(sysInfo);
            }
            Map<String, String> screenInfo = collectScreenInfo(context);
            if (screenInfo == null || screenInfo.isEmpty()) {
                return null;
            } else {
                map.putAll(screenInfo);
            }
            Map<String, String> phoneInfo = collectPhoneInfo(context);
            if (phoneInfo == null || phoneInfo.isEmpty()) {
                return null;
            } else {
                map.putAll(phoneInfo);
            }
            Map<String, String> memoryInfo = collectMemoryInfo(context);
            if (memoryInfo == null || memoryInfo.isEmpty()) {
                return null;
            } else {
                map.putAll(memoryInfo);
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> collectSystemInfo() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("devicephonetype", Build.MODEL);
            map.put("systemname", "android");
            map.put("systemversion", Build.VERSION.RELEASE);
            // readKernelVersion yields "" rather than failing, so an unreadable /proc/version
            // leaves this key empty but still lets the system group succeed.
            map.put("kernelversion", readKernelVersion());
            map.put("hardwardtype", Build.HARDWARE);
            map.put("osname", Build.HOST);
            // countCpuCores gives 0 when the directory can't be listed, so this value can be "0".
            map.put("nuclearcount", String.valueOf(countCpuCores()));
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> collectPhoneInfo(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // With no telephony service the empty map makes collectDeviceInfo return null for the
            // whole device.
            if (telephonyManager == null) {
                return map;
            }
            // The three SIM keys are added only when the SIM is ready; otherwise the map holds
            // just connectionnetwork.
            if (isSimReady(telephonyManager)) {
                map.put("isocountrycode", telephonyManager.getSimCountryIso());
                map.put("mobilecountrycode", telephonyManager.getSimOperator());
                map.put("phoneoperatorname", telephonyManager.getSimOperatorName());
            }
            // "1" only for DATA_CONNECTED; connecting, suspended or disconnected all give "0".
            map.put("connectionnetwork",
                    String.valueOf(telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED ? 1 : 0));
            return map;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Map<String, String> collectScreenInfo(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            // A fraction of the 0–255 brightness setting, or -1.0 when the setting can't be read.
            map.put("screenbrightness", String.valueOf(readScreenBrightness(context)));
            DisplayInfo displayInfo = new DisplayInfo(context);
            map.put("screenwidth", String.valueOf(displayInfo.getWidth()));
            map.put("screenheight", String.valueOf(displayInfo.getHeight()));
            map.put("screendpi", String.valueOf(displayInfo.getDensityDpi()));
            // Height comes first, for example "1920_1080" for a 1080×1920 portrait display.
            map.put("screenresolution", displayInfo.getResolution());
        } catch (Throwable e) {
            return null;
        }
        return map;
    }

    private static Map<String, String> collectMemoryInfo(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // An empty map here also makes collectDeviceInfo return null.
            if (activityManager == null) {
                return map;
            }

            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            map.put("memorytotalsize", formatByteSize(outInfo.totalMem));
            map.put("memoryfreesize", formatByteSize(outInfo.availMem));

            File sdcardFile = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcardFile.getPath());
            long blockCount;
            long availableBlocks;
            long blockSize;
            // The long getters exist from API 18; the older int getters are widened to long on
            // assignment, so the products below are computed in long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockCount = statFs.getBlockCountLong();
                availableBlocks = statFs.getAvailableBlocksLong();
                blockSize = statFs.getBlockSizeLong();
            } else {
                blockCount = statFs.getBlockCount();
                availableBlocks = statFs.getAvailableBlocks();
                blockSize = statFs.getBlockSize();
            }
            // Example: 1000 available blocks of 4096 bytes give 4096000 bytes, which is 4000 KB,
            // truncated to 3 MB and formatted as "3.0MB".
            long size = availableBlocks * blockSize;
            map.put("diskfreesize", formatByteSize(size));
            size = blockCount * blockSize;
            map.put("disktotalsize", formatByteSize(size));
            return map;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Joins every line of /proc/version without separators and returns the token after the first
     * "version ", for example "4.14.1-abc" from "Linux version 4.14.1-abc (builder@host) ...".
     */
    private static String readKernelVersion() {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Returns "" without opening a reader when the file is missing.
            return "";
        }
        reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuffer text = new StringBuffer();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            // a partial read is discarded
            text = null;
        } finally {
            // Closes the reader and then the stream; an exception from the reader's close skips
            // the stream's close.
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String kernelVersion = "";
        try {
            if ((text != null) && (text.length() > 0)) {
                kernelVersion = text.substring(text.indexOf("version ") + 8);
                // If no space follows the version, indexOf returns -1 and substring throws, and
                // the catch below turns that into "".
                kernelVersion = kernelVersion.substring(0, kernelVersion.indexOf(" "));
            }
        } catch (Throwable e) {
            kernelVersion = "";
        }
        return kernelVersion;
    }

    private static int countCpuCores() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(cpuDirFilter);
            // listFiles returns null when the path can't be listed; the resulting
            // NullPointerException is caught and gives 0.
            return files.length;
        } catch (Throwable th) {
            return 0;
        }
    }

    private static float readScreenBrightness(Context context) {
        int brightness;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Throwable t) {
            // A missing setting or any other failure is reported as -1.0, outside the normal (0,
            // 1] range.
            return -1.0f;
        }
        if (brightness == -1) {
            // The constant equals 1/255, the same result as a stored brightness of 1.
            return 0.003921569f;
        } else if (brightness == 0) {
            // Zero is raised to 1 so the result is never 0; for example 128 gives 128/255 ≈ 0.502.
            brightness = 1;
        }
        return brightness / 255.0f;
    }

    /**
     * Reads the default display's size and metrics once, at construction. Without a WindowManager
     * both fields stay null and every getter returns 0, so the screen group still succeeds with
     * zeros.
     */
    private static class DisplayInfo {
        private Point size;
        private DisplayMetrics metrics;

        private DisplayInfo(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
        }

        private int getWidth() {
            return size == null ? 0 : size.x;
        }

        private int getHeight() {
            return size == null ? 0 : size.y;
        }

        private int getDensityDpi() {
            return metrics == null ? 0 : metrics.densityDpi;
        }

        private String getResolution() {
            return String.valueOf(getHeight()) + "_" + getWidth();
        }
    }

    /**
     * Any exception, including a missing permission, is treated as "SIM not ready".
     */
    private static boolean isSimReady(TelephonyManager telManager) {
        try {
            return telManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (SecurityException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Uses 1024-based units, truncating at each step. The MB branch always ends in ".0", e.g. 512
     * MB gives "512.0MB". GB keeps two digits of hundredths: 3072 MB becomes 307200 / 1024 = 300,
     * giving "3.00GB", and 3123 MB gives "3.04GB".
     */
    private static String formatByteSize(long byteValue) {
        try {
            // Negative inputs also land here, for example -5 gives "-5B".
            if (byteValue < 1024)
                return String.valueOf(byteValue) + "B";
            byteValue /= 1024;
            if (byteValue < 1024)
                return String.valueOf(byteValue) + "KB";
            byteValue /= 1024;
            if (byteValue < 1024) {
                byteValue *= 100;
                return String.valueOf(byteValue / 100) + "." + String.valueOf(byteValue % 100) + "MB";
            }
            byteValue *= 100;
            byteValue /= 1024;
            return String.valueOf(byteValue / 100) + "." + String.format("%02d", byteValue % 100) + "GB";
        } catch (Exception e) {
            return "";
        }

    }
}
