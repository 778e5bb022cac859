package com.ralvinor.glance.util;

import java.security.MessageDigest;

/**
 * Password digest sent to the server and stored in the profile: MD5 as lower-case hex.
 */
public class Encryption {

    /**
     * Returns "" when the digest cannot be computed (callers treat "" as an encryption error).
     */
    public static String doEncryption(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            AppLog.e("Encryption doEncryption exception:" + e.toString());
            return "";
        }
    }
}
