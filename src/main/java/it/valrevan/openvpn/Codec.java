package it.valrevan.openvpn;

import android.util.Base64;

/**
 * Text encoding of binary values kept in profiles and intents (Base64 without line breaks).
 */
public class Codec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * DEFAULT decoding also accepts text with line breaks, not only the NO_WRAP form produced by
     * encode.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
