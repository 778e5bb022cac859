package com.ralvinor.bleframework;

import android.os.Bundle;
import android.os.Message;

/**
 * Adds retry handling for log requests on top of BluetoothLeService. Each handler below sends one
 * request, then either returns, schedules a delayed retry on mHandler, or ends the request.
 */
public class GlanceProtocolService extends BluetoothLeService {
    /**
     * Runs the delayed retries. Each request kind has its own message what, so cancelling one kind
     * leaves the others pending.
     */
    private final MyHandler mHandler;

    /**
     * Holds per-address request state, retry counters and collected log data, which the handlers
     * reset on terminal failure.
     */
    protected final GlanceDeviceList mGlanceDeviceList;

    /**
     * Requests log data for seqNo from the device at address. Retries use message what 1002.
     */
    private void sendPartialLogDataHandler(String address, int seqNo) {
        // Both lookups must succeed. If either misses, the method returns with no broadcast and no
        // retry.
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getLOGDataInternal(address,seqNo);
        // A send that returns 0 still uses one of the 5 retry slots. Once
        // IncrementRequestGetLogDataRetry refuses, ret 0 matches neither branch below and ends in
        // the final failure path. Because of &&, the counter is touched here only when ret is 0,
        // so each call counts at most once.
        if (ret == 0 && glanceDevice.IncrementRequestGetLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                // Terminal failure: the UART wait and the request state are cleared, and the data
                // is reset, before the response broadcast.
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetLogData();
                glanceDevice.resetLogData();
                // This is set after resetLogData so the broadcast carries it. Every terminal
                // failure reports ERROR_INCORRECT_CHECKSUM whatever ret was; the real code appears
                // only in the log.
                glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                // The retry carries the same address and seqNo as this attempt, and fires after
                // 2000 ms.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1002;
                msg.setData(bundle);
                // Removal matches on what alone, so at most one delayed log-data retry is pending
                // across all devices. A newer retry replaces an older one, even one for another
                // address.
                mHandler.removeMessages(1002);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            // This path is reached for any other code, for 3 or 9 once the 5 retries are used, and
            // for 0 once the budget is used.
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetLogData();
            glanceDevice.resetLogData();
            glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * The rules are the same as in sendPartialLogDataHandler, using the sleep-log counter, data
     * and broadcast, with retry message what 1003.
     */
    private void sendPartialSleepLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getSleepLOGDataInternal(address,seqNo);
        // Ret 0 counts against the sleep-log retry budget too. When no slots are left, ret 0 ends
        // in the final failure path.
        if (ret == 0 && glanceDevice.IncrementRequestGetSleepLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetSleepLogData();
                glanceDevice.resetSleepLogData();
                glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialSleepLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetSleepLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialSleepLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1003;
                msg.setData(bundle);
                mHandler.removeMessages(1003);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetSleepLogData();
            glanceDevice.resetSleepLogData();
            glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * The rules are the same as in sendPartialLogDataHandler, using the ProRun counter, data and
     * broadcast, with retry message what 1007.
     */
    private void sendPartialProRunLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getProRunLOGDataInternal(address,seqNo);
        // Ret 0 counts against the ProRun retry budget too. When no slots are left, ret 0 ends in
        // the final failure path.
        if (ret == 0 && glanceDevice.IncrementRequestGetProRunLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetProRunLogData();
                glanceDevice.resetProRunLogData();
                glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialProRunLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetProRunLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialProRunLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1007;
                msg.setData(bundle);
                mHandler.removeMessages(1007);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetProRunLogData();
            glanceDevice.resetProRunLogData();
            glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * The rules are the same as in sendPartialLogDataHandler, using the posture counter, data and
     * broadcast, with retry message what 1009.
     */
    private void sendPartialPostureLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialPostureLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialPostureLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getPostureLOGDataInternal(address,seqNo);
        // Ret 0 counts against the posture retry budget too. When no slots are left, ret 0 ends in
        // the final failure path.
        if (ret == 0 && glanceDevice.IncrementRequestGetPostureLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialPostureLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetPostureLogData();
                glanceDevice.resetPostureLogData();
                glanceDevice.getPostureLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetPostureLogData("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getPostureLogData(), glanceDevice.getPostureLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialPostureLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetPostureLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialPostureLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1009;
                msg.setData(bundle);
                mHandler.removeMessages(1009);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetPostureLogData();
            glanceDevice.resetPostureLogData();
            glanceDevice.getPostureLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetPostureLogData("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getPostureLogData(), glanceDevice.getPostureLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * The rules are the same as in sendPartialLogDataHandler, using the debug counter, data and
     * broadcast, with retry message what 1008. The delay is 2000 ms, as in the other handlers.
     */
    private void sendPartialDebugLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getDebugLOGDataInternal(address,seqNo);
        // Ret 0 counts against the debug retry budget too. When no slots are left, ret 0 ends in
        // the final failure path.
        if (ret == 0 && glanceDevice.IncrementRequestGetDebugLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetDebugLogData();
                glanceDevice.resetDebugLogData();
                glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler fail, error code:" + ret + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetDebugLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler fail, error code:" + ret
                        + ", retry after 5 ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1008;
                msg.setData(bundle);
                mHandler.removeMessages(1008);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetDebugLogData();
            glanceDevice.resetDebugLogData();
            glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * This handler has no device-service lookup because it broadcasts nothing on failure; it only
     * clears the requesting flag. Code 2 is not in the no-retry set here, but it still ends
     * through the last path the same way. The retry message 1001 carries only the address.
     */
    private void sendPstorageLogInfoHandler(String address) {
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        int ret = getPstorageLogInfoInternal(address);
        // As with log data, a successful send also consumes one of the 5 retry slots. When none
        // are left, ret 0 falls through to the final path.
        if (ret == 0 && glanceDevice.IncrementSendPstorageLogInfoRetry(5)) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler success");
        } else {
            // error codes 5 and 7 are never retried
            if (ret == 5 || ret == 7) {
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestingGetPstorageLogInfo();
                Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementSendPstorageLogInfoRetry(5)) {
                Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                msg.what = 1001;
                msg.setData(bundle);
                // Only one pstorage-info retry is pending at a time across all devices.
                mHandler.removeMessages(1001);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestingGetPstorageLogInfo();
            Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler other error:" + ret + " no retry");
        }
    }


}
