/*
 * Static helpers shared by the SDK: gated logging, an epoch-second clock, MD5/SHA1 hex digests, a
 * size-capped on-disk cache, AES string encryption and map-to-JSON conversion. Logging and cache
 * paths read fields of the TGSDK singleton, so it must be set up before these run. The
 * two-argument encrypt and decrypt derive a key and IV once, cache them, and delegate to the
 * four-argument forms, which do the cipher and Base64 work. Cache reads and writes go through
 * localCachePath, which creates the directory on demand.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TGSDKUtil {

    //////////////////Log////////////////
    public static void debug(String msg) {
        // Debug output appears only in debug mode or with logging enabled; warning and error below
        // always print.
        if (TGSDK.getInstance().debugEnv || TGSDK.getInstance().enableLog) {
            Log.d("TGSDK", msg);
        }
    }

    public static void warning(String msg) {
        Log.w("TGSDK", "\n********  TGSDK Warning!!!  ********\n**  " + msg + "\n************************************\n");
    }

    public static void error(String msg, Throwable tr) {
        Log.e("TGSDK", msg, tr);
    }

    //////////////////Log////////////////

    /////////////////Time////////////////
    public static long getNowTimestamp() {
        // Epoch time does not depend on the zone; dividing by 1000 truncates to whole seconds, so
        // 1700000000999 ms gives 1700000000.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return c.getTimeInMillis() / 1000;
    }

    /////////////////Time////////////////

    //////////////////Hash
    public static String hashURL(String url) {
        // Returns the 32-character lowercase MD5 hex of the URL, or null if MD5 is unavailable.
        return MD5(url);
    }

    //////////////////Hash

    //////////////////File////////////////
    public static String localCachePath(String path) {
        // A null or empty path maps to the cache root itself; missing directories are created, and
        // the absolute path is returned even if mkdirs fails.
        File cachePath = null;
        if (path != null && path.length() > 0) {
            cachePath = new File(TGSDK.getInstance().cacheDir + "/TGSDKCache/" + path);
        } else {
            cachePath = new File(TGSDK.getInstance().cacheDir + "/TGSDKCache");
        }
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        return cachePath.getAbsolutePath();
    }

    public static String localCachePath() {
        return localCachePath(null);
    }

    public static void cleanTGSDKCache() {
        File cache = new File(localCachePath());
        if (!cache.exists()) {
            return;
        }
        long size = 0;
        // Only regular files directly in the cache root are counted; subdirectory contents add
        // nothing to the size.
        File[] files = cache.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        debug("TGSDK Cache Size : " + String.valueOf(size / 1024) + " KB");
        // Default limit is 20 MB (20971520 bytes); a numeric CacheSizeLimit config value in bytes
        // overrides it, and a non-numeric one falls back to the default.
        long maxSize = 1024 * 1024 * 20;
        String extConfig = TGSDK.getSDKConfig("CacheSizeLimit");
        if (extConfig != null && extConfig.length() > 0) {
            try {
                maxSize = Long.parseLong(extConfig);
            } catch (NumberFormatException nfe) {
                maxSize = 1024 * 1024 * 20;
            }
        }
        // Reaching the limit clears the whole cache rather than trimming it; for example, 21000000
        // bytes against the default 20971520 deletes every entry.
        if (size >= maxSize) {
            // A directory can only be deleted once it is empty
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            cache.delete();
            // Recreates the empty cache root so later writes find it.
            localCachePath();
        }
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; the mask drops sign
     * extension, so byte -1 gives "ff".
     */
    private static String toHex(byte[] bytes) {
        int length = bytes.length;
        final StringBuilder hexChars = new StringBuilder(length * 2);
        for (byte aByte : bytes) {
            hexChars.append(HEX_DIGITS[(aByte >> 4) & 0x0f]).append(HEX_DIGITS[aByte & 0x0f]);
        }
        return hexChars.toString();
    }

    public static String MD5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset before hashing.
            digest.update(s.getBytes());
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String SHA1(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
            digest.update(s.getBytes());
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appended to the seed before hashing to derive the default key and IV.
     */
    private static char[] salt = new char[]{'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    /**
     * When either key or IV is empty, both come from MD5(seed + salt): its 32 hex characters split
     * into a 16-character key and a 16-character IV, giving 128-bit AES.
     */
    public static String encrypt(String content, String seed, String keyString, String IVString) {
        if (TextUtils.isEmpty(keyString) || TextUtils.isEmpty(IVString)) {
            String keyStr = MD5(seed + String.valueOf(salt));
            keyString = keyStr.substring(0, 16);
            IVString = keyStr.substring(16, 32);
        }
        try {
            // CFB8 works a byte at a time, so no padding is needed and the ciphertext is as long
            // as the plaintext bytes before Base64.
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(IVString.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted;
            encrypted = cipher.doFinal(content.getBytes());
            // Base64.DEFAULT inserts line breaks in longer output; any caught failure makes the
            // method return an empty string rather than null.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Derived from the first seed given to the two-argument encrypt or decrypt, then reused on
     * every later call whatever seed is passed.
     */
    private static String cachedKey = "";

    private static String cachedIv = "";

    public static String encrypt(String content, String seed) {
        if (TextUtils.isEmpty(cachedKey) || TextUtils.isEmpty(cachedIv)) {
            String keyStr = MD5(seed + String.valueOf(salt));
            cachedKey = keyStr.substring(0, 16);
            cachedIv = keyStr.substring(16, 32);
        }
        // The cached values are non-empty here, so the four-argument method uses them without
        // deriving again.
        return encrypt(content, seed, cachedKey, cachedIv);
    }

    public static String decrypt(String content, String seed) {
        if (TextUtils.isEmpty(cachedKey) || TextUtils.isEmpty(cachedIv)) {
            String keyStr = MD5(seed + String.valueOf(salt));
            cachedKey = keyStr.substring(0, 16);
            cachedIv = keyStr.substring(16, 32);
        }
        // Shares the cached key and IV with the two-argument encrypt, so its output decrypts here.
        return decrypt(content, seed, cachedKey, cachedIv);
    }

    public static String decrypt(String content, String seed, String keyString, String IVString) {
        if (TextUtils.isEmpty(keyString) || TextUtils.isEmpty(IVString)) {
            String keyStr = MD5(seed + String.valueOf(salt));
            keyString = keyStr.substring(0, 16);
            IVString = keyStr.substring(16, 32);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(IVString.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decrypted;
            // Malformed Base64 throws IllegalArgumentException, which is caught and yields an
            // empty string; decrypted bytes are decoded with the default charset.
            decrypted = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(decrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Keys pass through String.valueOf, so a null key becomes "null"; a null value leaves the key
     * out, and values JSONObject rejects, such as non-finite doubles, are skipped silently.
     */
    public static String mapToJson(Map map) {
        JSONObject jsonObject = new JSONObject();
        for (Object o : map.entrySet()) {
            Map.Entry ent = (Map.Entry) o;
            try {
                jsonObject.put(String.valueOf(ent.getKey()), ent.getValue());
            } catch (JSONException ignore) {
            }
        }
        return jsonObject.toString();
    }

    public static void postCatchedExceptionToBugly(Throwable e) {
    }

    /**
     * Overwrites fileName under the cache root with the default-charset bytes of content; failures
     * are only printed.
     */
    public static void writeToTGCache(String fileName, String content) {
        OutputStream out = null;
        try {
            File file = new File(localCachePath(), fileName);
            file.createNewFile();

            out = new FileOutputStream(file);
            out.write(content.getBytes());
            out.flush();
            debug("Write to " + file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or unreadable; otherwise each line gets a trailing
     * newline, so a file without a final newline reads back with one added.
     */
    public static String readFromTGCache(String fileName) {
        String result = null;
        BufferedReader reader = null;
        try {
            File file = new File(localCachePath(), fileName);
            String line;
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            result = builder.toString();
            debug("Read from " + file.getAbsolutePath());
        } catch (Exception e) {
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * The cast truncates, so 1.5 dp at density 1.5 gives 2.25 and returns 2.
     */
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
}
