/*
 * Holds two fixed lookup tables that map ad network names to numeric id strings, one for each
 * direction. A helper builds a string from indices into a short alphabet.
 */
package app.attribution;

import java.util.HashMap;
import java.util.Map;

public class NetworkIds {
    // Maps each index to a character of "_-abcdefghijklmnopqrstuvwxyz"
    public static String toAlphabetString(int[] indices) {
        // Valid indices run from 0 to 27, and any other index throws
        // StringIndexOutOfBoundsException. Example: {2, 3, 0} gives "ab_".
        int length = indices.length;
        StringBuilder builder = new StringBuilder(length);
        int i;
        for(i = 0; i < length; ++i) {
            builder.append("_-abcdefghijklmnopqrstuvwxyz".charAt(indices[i]));
        }

        return builder.toString();
    }

    public static final Map<String, String> networkIds;
    public static final Map<String, String> networkNames;
    static {
        networkIds = new HashMap<String, String>() {
            {
                this.put("bigo", "59");
                this.put("inmobi", "3");
                this.put("fyber", "37");
                this.put("mintegral", "6");
                this.put("vungle", "13");
                this.put("pangle", "50");
                this.put("yandex", "34");
                this.put("unity", "12");
                this.put("toponadx", "66");
                this.put("appic", "101160");
            }
        };
        // This map is the inverse of networkIds. An entry added to one must be added to the other,
        // or lookups in the two directions disagree.
        networkNames = new HashMap<String, String>() {
            {
                this.put("59", "bigo");
                this.put("3", "inmobi");
                this.put("37", "fyber");
                this.put("6", "mintegral");
                this.put("13", "vungle");
                this.put("50", "pangle");
                this.put("34", "yandex");
                this.put("12", "unity");
                this.put("66", "toponadx");
                this.put("101160", "appic");
            }
        };
    }
}
