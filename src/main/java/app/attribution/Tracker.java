/*
 * Links this SDK, SharedPreferences and the Tenjin attribution SDK. Static helpers read and write
 * string, long and int preferences through the prefs field, which must be set before any of them
 * or any tracking call runs. trackActive and trackConversion lazily create the single TenjinSDK
 * instance from the app config key. Its attribution callback saves the result as JSON under
 * "mmp_data" and then records an event. The remaining helpers stand alone: AES-CBC encryption to
 * lowercase hex and back, a shortened MD5 hex, and date formatting.
 */
package app.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tenjin.android.TenjinSDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Tracker {
    public static String orDefault(String value, String fallback) {
        // Null and empty both count as missing.
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static String encrypt(String plainText) {
        return Tracker.encryptAes(plainText, "YOUR_AES_KEY_16B", "4911667895534229");
    }

    public static String getPref(String name) {
        // A missing key reads as an empty string.
        return Tracker.prefs.getString(name, "");
    }

    // Returns the first 16 hex characters of the MD5 digest
    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder();
            int length = bytes.length;
            int i = 0;
            while(i < length) {
                // Sets the high bits so the hex string always has 8 digits, then keeps the last two
                builder.append(Integer.toHexString((bytes[i] & 255) | 255 ^ -1).substring(6));
                ++i;
            }

            input = builder.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            input = "";
        }

        // Only the failure path gives an empty string here, because a 16-byte digest always yields
        // 32 hex characters.
        if(TextUtils.isEmpty(input)) {
            return "";
        }

        return input.substring(0, 16);
    }

    public static void removePref(String key) {
        SharedPreferences.Editor edit = Tracker.prefs.edit();
        edit.remove(key);
        edit.apply();
    }

    public static String currentDate() {
        // Uses the default locale's default date style, so the text varies by locale.
        return DateFormat.getDateInstance().format(new Date());
    }

    public static void putPref(String key, String value) {
        SharedPreferences.Editor edit = Tracker.prefs.edit();
        edit.putString(key, value);
        // apply writes to disk asynchronously, while getPref sees the new value at once.
        edit.apply();
    }

    /**
     * Returns lowercase hex of the ciphertext, or an empty string on any failure, such as a key
     * that is not 16, 24 or 32 bytes.
     */
    public static String encryptAes(String plainText, String key, String iv) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.replace("3", "0").getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
            // Pads manually before the cipher applies its own PKCS5 padding
            int blockSize = 16;
            int srcLength = bytes.length;
            // Example: 20 input bytes give a padding of 16 - 4 = 12, so 32 bytes go to the cipher.
            // The cipher then adds a further full block, giving 48 ciphertext bytes and 96 hex
            // characters. Input that is already a multiple of 16 gets a whole block of 16.
            byte padding = (byte) (blockSize - (srcLength % blockSize));
            int bytesLength = srcLength + padding;
            byte[] bytesWithPadding = new byte[bytesLength];
            System.arraycopy(bytes, 0, bytesWithPadding, 0, srcLength);
            for (int i = srcLength; i < bytesLength; i++) {
                bytesWithPadding[i] = padding;
            }

            byte[] encryptionBytes = cipher.doFinal(bytesWithPadding);
            StringBuilder hex = new StringBuilder();
            for (byte data: encryptionBytes) {
                String hexString = Integer.toHexString(data & 255);
                // Values below 16 get a leading zero so that every byte is exactly two characters.
                if (hexString.length() == 1) {
                    hexString = '0' + hexString;
                }
                hex.append(hexString);
            }
            return hex.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Creates the tracker first when a config exists, then sends yc_conversion to Tenjin, but only
     * if a tracker exists, and always to OverseaSdk.recordEvent.
     */
    public static void trackConversion(Context context) {
        if (OverseaSdk.appConfig != null) {
            initTracker(context, OverseaSdk.appConfig.trackerKey);
        }

        if (tracker != null) {
            tracker.eventWithName("yc_conversion");
        }
        OverseaSdk.recordEvent("yc_conversion", 1, null);
    }

    public static String formatTime(long time) {
        // Zero means now. Other values are epoch milliseconds, formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time == 0L ? new Date() : new Date(time));
    }


    /**
     * An empty key or an existing tracker returns early, so at most one instance is ever created.
     * The "mmp_init" time is stored before connect. If any step throws, tracker is reset to null
     * so that a later call retries.
     */
    public static void initTracker(Context context, String apiKey) {
        if (TextUtils.isEmpty(apiKey) || tracker != null) {
            return;
        }

        try {

            tracker = TenjinSDK.getInstance(context, apiKey);
            Tracker.putLong("mmp_init", System.currentTimeMillis());
            tracker.setCustomerUserId(OverseaSdk.deviceInfo.userId);
            tracker.setAppStore(TenjinSDK.AppStoreType.googleplay);
            tracker.connect();
            tracker.getAttributionInfo(Tracker::saveAttribution);

        } catch (Exception e) {
            tracker = null;
        }
    }

    /**
     * Reverses encryptAes with the same key and IV. It parses pairs of lowercase hex digits into
     * bytes, and a trailing odd character is ignored. Example: "ab" gives 10 * 16 + 11 = 171,
     * stored as byte -85. A digit outside 0-9a-f makes indexOf return -1, which feeds into the
     * byte without raising an error. A cipher failure gives an empty string. The result keeps the
     * manual padding that encryptAes added, because the cipher removes only its own.
     */
    public static String decryptAes(String cipherText) {
        String result = "";
        try {
            String iv = "4911667895534229";
            IvParameterSpec ivSpec = new IvParameterSpec(iv.replace("3", "0").getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            char[] chars = cipherText.toCharArray();
            int len = cipherText.length() / 2;
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; i += 1) {
                bytes[i] = (byte) ((("0123456789abcdef".indexOf(chars[i * 2]) * 16) + "0123456789abcdef".indexOf(chars[i * 2 + 1])) & 255);
            }
            byte[] original = cipher.doFinal(bytes);
            result = new String(original);
        } catch (Exception e) {
        }
        return result;
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor edit = Tracker.prefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor edit = Tracker.prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }


    /**
     * Attribution callback passed to Tenjin. yc_attribution is recorded even when the map is null
     * or serialization fails.
     */
    public static void saveAttribution(Map attribution) {
        if (attribution != null) {
            try {
                String asJSON = JSON.toJSONString(attribution);
                Tracker.putPref("mmp_data", asJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OverseaSdk.recordEvent("yc_attribution", 1, null);
        
    }

    /**
     * Records yc_active through OverseaSdk only. Unlike trackConversion, it sends nothing to
     * Tenjin directly.
     */
    public static void trackActive(Context context) {
        if (OverseaSdk.appConfig != null) {
            initTracker(context, OverseaSdk.appConfig.trackerKey);
        }

        OverseaSdk.recordEvent("yc_active", 1, null);
        
    }


    
    /**
     * Null until initTracker succeeds. It also serves as the guard that stops a second
     * initialization.
     */
    public static TenjinSDK tracker;
    /**
     * Must hold a SharedPreferences before any preference helper or ReferrerListener callback
     * runs, or those calls throw NullPointerException.
     */
    public static SharedPreferences prefs;
}
