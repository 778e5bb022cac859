/*
 * Callback passing a button event as type and press-type strings plus a button id.
 */
package com.ralvinor.glance.listener;

public interface GlanceButtonReceivedListener {
    void onButtonStateReceived(String type, String pressedType, int buttonId);
}
