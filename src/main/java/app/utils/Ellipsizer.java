/*
 * Cuts text to its first length characters plus an ellipsis when it is at least that long, so
 * "abc" with length 3 becomes "abc…"; null or empty text is returned unchanged.
 */
package app.utils;

import android.text.TextUtils;

public class Ellipsizer {

    public static String ellipsize(int length, String original) {
        if (TextUtils.isEmpty(original)){
            return original;
        }
        if (original.length() >= length){
            return original.substring(0, length) + "\u2026";
        }else {
            return original;
        }
    }
}
