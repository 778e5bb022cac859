package com.ralvinor.bleframework;

class Utils {

    /** Two upper-case hex digits per byte, no separators. */
    static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
