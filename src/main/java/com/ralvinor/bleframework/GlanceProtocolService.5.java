package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns each device reply into a local broadcast. Receivers tell replies apart only by the action
 * string. Every Intent also carries the Bluetooth name and address, so a receiver can tell which
 * device answered.
 */
public class GlanceProtocolService extends BluetoothLeService {

    // Each broadcast carries the device name and address, the result extras, and then marks the UART response as received.
    private void broadcastGetProtocolVersion(String action, BluetoothDevice device, int protocolVersion,
            GlanceStatus.ErrorResponse result) {
        // The extra keys are plain string literals repeated in every method. Receivers must match
        // them exactly, so renaming one here silently stops its receivers from finding the value.
        Intent intent = new Intent(action);
        // getName() can return null when the remote name is not known yet, and the extra is then
        // null. A null device throws here, before any broadcast is sent and before the response is
        // marked.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // Int extras read back with getIntExtra need a default. A missing key then looks the same
        // as a real value equal to that default.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_PROTOCOL_VER", protocolVersion);
        // The result object goes in through an object overload of putExtra. Receivers read it back
        // with the getter that matches its Parcelable or Serializable form.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        // LocalBroadcastManager.sendBroadcast only queues the Intent for delivery on the main
        // thread and stays inside this process. Receivers therefore usually run after
        // receivedUartSentResponse below has already returned, and nothing here waits for them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetFrimwareVersion(String action, BluetoothDevice device,
            GlanceStatus.FirmwareVersion firmwareVersion, GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_FW_VER", firmwareVersion);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetBLEID(String action, BluetoothDevice device, GlanceStatus.BLEID bleId,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_BLE_ID", bleId);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetStepCount(String action, BluetoothDevice device, int stepCount,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // With getIntExtra(key, 0), a device reporting 0 steps and an Intent without this key both
        // read as 0.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_STEP_COUNT", stepCount);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Command and set broadcasts carry only their own result key, never EXTRA_GET_RESULT. A
     * receiver for these actions must read the action-specific key instead.
     */
    private void broadcastFactoryReset(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastShipmentMode(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * This is the only protected broadcaster, so subclasses may call it. Unlike the other methods,
     * it never calls receivedUartSentResponse, so the UART response is left unmarked by this
     * method.
     */
    protected void broadcastDFUMode(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Set broadcasts report only the outcome. The value that was written is not echoed back, so a
     * receiver that needs it must issue the matching get.
     */
    private void broadcastSetTimeFormat(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_TIME_FORMAT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * The time format object travels under EXTRA_GET_TIME_FORMAT next to the shared
     * EXTRA_GET_RESULT key. Receivers should check the result before trusting the value.
     */
    private void broadcastGetTimeFormat(String action, BluetoothDevice device, GlanceStatus.TimeFormat timeFormat,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_TIME_FORMAT", timeFormat);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetUnit(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_UNIT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetUnit(String action, BluetoothDevice device, GlanceStatus.UnitOfMeasure unitOfMeasure,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_UNIT", unitOfMeasure);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetScreenBrightness(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Brightness travels as a plain int with no range check here. Whatever value the caller passes
     * is what receivers see.
     */
    private void broadcastGetScreenBrightness(String action, BluetoothDevice device, int brightness,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS", brightness);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetLogInterval(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_LOG_INTERVAL_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetLogInterval(String action, BluetoothDevice device, int logInterval,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_INTERVAL", logInterval);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetPowerMode(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Power mode is sent as a raw int, not as a GlanceStatus type. Receivers interpret the number
     * themselves.
     */
    private void broadcastGetPowerMode(String action, BluetoothDevice device, int powerMode,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_POWER_MODE", powerMode);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * TX power is passed through as an int unchanged. A negative value, as is usual for dBm, is
     * broadcast as is.
     */
    private void broadcastGetTxPower(String action, BluetoothDevice device, int txPower,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_TXPOWER", txPower);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetCalories(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_CALORIES_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetCalories(String action, BluetoothDevice device, int calories,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_CALORIES", calories);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetWeight(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetWeight(String action, BluetoothDevice device, int weight,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_WEIGHT", weight);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetHeight(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetHeight(String action, BluetoothDevice device, int height,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", height);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetPstorageLogInfo(String action, BluetoothDevice device, int[] byteArray,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", byteArray);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetDateTime(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * The DateTime object shares the EXTRA_GET_RESULT key with every other get reply. The action
     * string is the only way to tell which request the result belongs to.
     */
    private void broadcastGetDateTime(String action, BluetoothDevice device, GlanceStatus.DateTime dateTime,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DATETIME", dateTime);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * EXTRA_LOG_DATA holds a LogData object for this action. broadcastGetLogProgressData puts an
     * int under the same key, so the action decides which getter applies.
     */
    private void broadcastGetLogData(String action, BluetoothDevice device, GlanceStatus.LogData logData,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA", logData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * This method does not call receivedUartSentResponse, so progress broadcasts leave the
     * response unmarked, unlike the final log data broadcast.
     */
    private void broadcastGetLogProgressData(String action, BluetoothDevice device, int logProgressData,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // An int is stored here under the same key that holds LogData elsewhere. Reading it with
        // getParcelableExtra or getSerializableExtra for this action yields no LogData.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA", logProgressData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSetDeviceName(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // The key is spelled EXTRA_SET_DEVICE_NAM_RESULT, and receivers must use that exact
        // spelling.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDeviceName(String action, BluetoothDevice device, GlanceStatus.DeviceName deviceName,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // The name reported by the device goes under EXTRA_GLANCE_NAME, not EXTRA_DEVICE_NAME. A
        // second putExtra with the same key would overwrite the Bluetooth name set above.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GLANCE_NAME", deviceName);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }
}
