/*
 * Callback contract for replies to device commands, with one method per reply kind. Most methods
 * take a GlanceStatus.ErrorResponse first and, for get-style replies, the fetched value after it,
 * while most set-style replies carry only the error. onSendResult reports send progress separately
 * from any reply. An implementer must supply every method, even ones it ignores, because the
 * interface declares no default methods.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.manager.BleApiRunnable;

public interface DevRecievedListener {
    /**
     * Carries a signal strength reading and, unlike most replies here, no error argument.
     */
    void onRssiReceived(int rssi);

    /**
     * Signals only that a firmware ID reply arrived; no ID or error is passed.
     */
    void onGetFirmwareIDReceived();

    /**
     * Reports transfer progress as a send state, a success flag and a completion percentage, apart
     * from the reply that may follow.
     */
    void onSendResult(BleApiRunnable.DeviceSendCommandState state, boolean isSuccess, int percentOfCompletion);

    void onGetSPIWhoamiReceived(GlanceStatus.ErrorResponse error, int whoamiResult);

    void onGetCalibrateFaceNReceived(GlanceStatus.ErrorResponse error, GlanceStatus.CalibrationFaceResult calibrationFaceResult);

    void onSetIsCaledReceived(GlanceStatus.ErrorResponse error);

    void onGetAutoWalkReceived(GlanceStatus.ErrorResponse error, int result);

    void onSetAutoWalkReceived(GlanceStatus.ErrorResponse error);

    void onGetColdBootCountReceived(GlanceStatus.ErrorResponse error, int coldBootCount);

    void onGetBrownOutReceived(GlanceStatus.ErrorResponse error, int brownOutResult);

    void onSetBrownOutReceived(GlanceStatus.ErrorResponse error);

    void onGetLPCalibrationDataReceived(GlanceStatus.ErrorResponse error, GlanceStatus.CalibrationData calibrationData);

    void onGetFIFOCalibrationDataReceived(GlanceStatus.ErrorResponse error, GlanceStatus.CalibrationData calibrationData);

    void onGetFinishCalibrationReceived(GlanceStatus.ErrorResponse error, int finishCalibrationResult);

    /**
     * Reports a found DFU device by name and address, with no error argument.
     */
    void onFoundDfuDevice(final String deviceName, final String deviceAddress);

    void onGetBrightnessReceived(GlanceStatus.ErrorResponse error, int brightness);

    void onSetBrightnessReceived(GlanceStatus.ErrorResponse error);

    void onGetMpuConfigReceived(GlanceStatus.ErrorResponse error, GlanceStatus.MpuConfigResult mpuConfigResult);

    void onGetSupportedStreamModeReceived(GlanceStatus.ErrorResponse error, GlanceStatus.SupportedStreamModeResult supportedStreamModeResult);

    /**
     * The data arrives as Object next to its streamType, so any cast is left to the implementer.
     */
    void onUartDataReceived(Object data, GlanceStatus.StreamType streamType);

    void onExecuteShipmentModeReceived(GlanceStatus.ErrorResponse error);

    void onFactoryResetReceived(GlanceStatus.ErrorResponse error);

    void onExecuteDFUModeReceived(GlanceStatus.ErrorResponse error);

    void onGetPowerModeReceived(GlanceStatus.ErrorResponse error, int currentPowerMode);

    void onSetPowerModeReceived(GlanceStatus.ErrorResponse error);

    void onGetTimeFormatReceived(GlanceStatus.ErrorResponse error, GlanceStatus.TimeFormat timeFormat);

    void onSetTimeFormatReceived(GlanceStatus.ErrorResponse error);

    void onSetBootupModeReceived(GlanceStatus.ErrorResponse error);

    void onSetPostureMountMode(GlanceStatus.ErrorResponse error);

    void onGetPostureMountMode(GlanceStatus.ErrorResponse error, int result);

    void onGetNorFlashTimestampReceived(GlanceStatus.ErrorResponse error, GlanceStatus.DateTime dateTime);

    void onGetNorFlashDataSizeReceived(GlanceStatus.ErrorResponse error, int dataSize);

    /**
     * Unlike the other NOR flash getters, this passes no payload, only the error.
     */
    void onGetNorFlashDataReceived(GlanceStatus.ErrorResponse error);

    void onGetMPUModeReceived(GlanceStatus.ErrorResponse error, int MPUModeResult);

    void onSetMPUModeReceived(GlanceStatus.ErrorResponse error);

    void onGetMPUZAxis(GlanceStatus.ErrorResponse error, int zAxisResult);

    void onGetTxPowerReceived(GlanceStatus.ErrorResponse error, int txPow);

    void onGetCanReadJedec(GlanceStatus.ErrorResponse error, int result);

    void onGetStepCountReceived(GlanceStatus.ErrorResponse error, int stepCount);

    void onResetStationaryCountReceived(GlanceStatus.ErrorResponse error);

    /**
     * Unlike the other setters here, this also passes an int back with the error.
     */
    void onSetConnectionIntervalReceived(GlanceStatus.ErrorResponse error, int request);

    void onGetConnectionIntervalReceived(GlanceStatus.ErrorResponse error, int request);

    void onGetExactVoltage(GlanceStatus.ErrorResponse error, int exactVoltage);

    void onGetVoltageLogReceived(GlanceStatus.ErrorResponse error,GlanceStatus.VoltageLogData voltageLogData);

    /**
     * The payload is an int array rather than a single value.
     */
    void onGetPstorDataReceived(GlanceStatus.ErrorResponse error, int[] data);

    void onResetColdBootCountReceived(GlanceStatus.ErrorResponse error);
}
