package com.ralvinor.bleframework;

import java.io.Serializable;

/**
 * One motion stream notification, as received.
 */
public class GlanceMotionStreamRawData implements Serializable {
    private static final long serialVersionUID = 1L;

    byte[] mRawData;

    public byte[] getRawData() {
        return mRawData;
    }
}
