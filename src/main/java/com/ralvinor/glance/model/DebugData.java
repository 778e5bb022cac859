/*
 * Flat record of one device debug report. The first constructor copies each value out of a
 * GlanceStatus.DebugData and takes the MAC and FWID as separate arguments. The no-argument and
 * full constructors let callers fill the fields directly.
 */
package com.ralvinor.glance.model;

import com.ralvinor.bleframework.GlanceStatus;

public class DebugData {
    public String mac;
    public long revTimeStamp;
    public int bootupTime;
    public int builderNumber;
    public int errorCode;
    public int lineNumber;
    public String fileName;
    public String FWID;

    public DebugData(GlanceStatus.DebugData debugData, String mac, String FWID) {
        this.mac = mac;
        // The field named revTimeStamp holds the value from getRcvTimeStamp.
        this.revTimeStamp = debugData.getRcvTimeStamp();
        this.bootupTime = debugData.getBootupTime();
        this.builderNumber = debugData.getBuildNumber();
        this.errorCode = debugData.getErrorCode();
        this.lineNumber = debugData.getLineNumber();
        this.fileName = debugData.getFileName();
        this.FWID = FWID;
    }

    public DebugData() {

    }

    /**
     * Arguments follow field order, with mac first and FWID last.
     */
    public DebugData(String mac, long revTimeStamp, int bootupTime, int builderNumber, int errorCode, int lineNumber, String fileName, String FWID){
        this.mac = mac;
        this.revTimeStamp = revTimeStamp;
        this.bootupTime = bootupTime;
        this.builderNumber = builderNumber;
        this.errorCode = errorCode;
        this.lineNumber = lineNumber;
        this.fileName = fileName;
        this.FWID = FWID;
    }
}
