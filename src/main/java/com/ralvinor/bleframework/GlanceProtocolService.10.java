package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;

public class GlanceProtocolService extends BluetoothLeService{
    protected final GlanceProtocol mProtocol;

    private final MyHandler mHandler;
    protected final GlanceDeviceList mGlanceDeviceList;

    // Dispatches an incoming UART packet by its first byte: parses the reply and broadcasts the result,
    // or asks again for missing log packets.
    public void parseUartData(BluetoothDevice btObj, byte [] data) {
        // Only a matched packet id assigns an action and broadcasts; an unknown id falls through
        // every branch, so nothing is sent and the method simply returns.
        String action = "";
        // btObj must be non-null because its address is read before any check. The version is read
        // once, before dispatch. A protocol-version reply is therefore parsed with the previous
        // version, and a new version only applies from the next packet.
        int protocolVersion = getCurrentWorkingProtocolVersion(btObj.getAddress());

        Log.d("GlanceProtocolService", "parseUartData, mCurrentProtocolVersion="+protocolVersion);

        // Null and empty packets are rejected here, before data[0] is read below.
        if ((data == null) || (data.length == 0)) {
            Log.e("GlanceProtocolService", "parseUartData: receive zero or null UartData");
            return;
        }
        // Java bytes are signed, so ids above 127 compare as negative values. For example, a
        // header byte of 0xEF equals -17 in the comparisons below.
        byte packetId = data[0];

        // Masking with 0xff keeps the header at two hex digits. Without it, a negative byte
        // widened to int would print as eight digits.
        Log.d("GlanceProtocolService", "Packet Header - "+String.format("0x%02x", ((int) data[0] & 0xff)));
        String hexValues= "Data hex values: ";
        for (int i=0; i<data.length; i++) {
            hexValues = hexValues + String.format("0x%02x ", data[i]);
        }
        Log.d("GlanceProtocolService", hexValues);

        // Packets from a device not in the list are dropped before any parsing. This includes
        // protocol-version replies, so no state changes and nothing is broadcast for them.
        GlanceDeviceList.GlanceDevice glanceObj = mGlanceDeviceList.findGlanceDevice(btObj.getAddress());
        if (null == glanceObj) {
            Log.e("GlanceProtocolService", "parseUartData: Glance Device BT Object not found");
            return;
        }

        if (packetId == 0) {
            // The pending version request is cleared before parsing, so it is cleared even when
            // the reply fails to parse.
            glanceObj.resetRequestingProtocolVersion();

            GlanceStatus.ProtocolVersionResult ret = mProtocol.parseReplyProtocolVersion(data, protocolVersion);
            // On any parse error the device falls back to protocol version 1, so later packets are
            // still parsed with a known version.
            if (ret.mRet == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.setProtocolVersion(ret.mProtocolVersion);
            else
                 glanceObj.setProtocolVersion(1);
            action = "com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE";
            // The broadcast carries the parsed version and error code, not the fallback of 1
            // stored above. Receivers must check the error code before trusting the version.
            broadcastGetProtocolVersion(action, btObj, ret.mProtocolVersion, ret.mRet);

        } else if (packetId == 1) {
            GlanceStatus.FirmwareVersionResult ret = mProtocol.parseReplyGetFirmwareVersionPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE";
            broadcastGetFrimwareVersion(action, btObj, ret.mFirmwareVersion, ret.mRet);

        } else if (packetId == 41) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetStepCountPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE";
            broadcastGetStepCount(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 3) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyFactoryResetPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE";
            broadcastFactoryReset(action, btObj, ret);

        } else if (packetId == 4) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyShipmentModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE";
            broadcastShipmentMode(action, btObj, ret);

        } else if (packetId == 13) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyDFUModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE";
            broadcastDFUMode(action, btObj, ret);

        } else if (packetId == 56) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplySetTimeFormatPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE";
            broadcastSetTimeFormat(action, btObj, ret);

        } else if (packetId == 57) {
            GlanceStatus.TimeFormatResult result = mProtocol.parseReplyGetTimeFormatPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE";
            broadcastGetTimeFormat(action, btObj, result.mTimeFormat, result.mRet);

        } else if (packetId == 58) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetUnitPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE";
            broadcastSetUnit(action, btObj, result);

        } else if (packetId == 59) {
            GlanceStatus.UnitOfMeasureResult result = mProtocol.parseReplyGetUnitPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_UNIT";
            broadcastGetUnit(action, btObj, result.mUnitOfMeasure, result.mRet);

        } else if (packetId == 60) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetBrightnessPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE";
            broadcastSetScreenBrightness(action, btObj, result);

        } else if (packetId == 61) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetBrightnessPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE";
            broadcastGetScreenBrightness(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 7) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetPowerModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE";
            broadcastSetPowerMode(action, btObj, result);

        } else if (packetId == 8) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetPowerModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE";
            broadcastGetPowerMode(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 40) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetTxPowerPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE";
            broadcastGetTxPower(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 64) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetCaloriesPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE";
            broadcastSetCalories(action, btObj, result);

        } else if (packetId == 65) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetCaloriesPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE";
            broadcastGetCalories(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 52) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetWeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE";
            broadcastSetWeight(action, btObj, result);

        } else if (packetId == 53) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetWeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE";
            broadcastGetWeight(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 54) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetHeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE";
            broadcastSetHeight(action, btObj, result);

        } else if (packetId == 55) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetHeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE";
            broadcastGetHeight(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 42) {
            GlanceStatus.IntegerArrayResult ret = mProtocol.getPstorageLogInfo(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE";
            broadcastGetPstorageLogInfo(action, btObj, ret.mIntegerArray, ret.mRet);

        } else if (packetId == 15) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetDateTimePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE";
            broadcastSetDateTime(action, btObj, result);

        } else if (packetId == 16) {
            GlanceStatus.DateTime ret = mProtocol.parseReplyGetDateTimePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE";
            broadcastGetDateTime(action, btObj, ret, ret.mRet);

        } else if (packetId == 17) {
            // The parser takes glanceObj because it accumulates raw packets into the device's step
            // log state across calls. It returns null until the transfer is complete, and a
            // non-null result may still report a gap through mMissedSeq.
            GlanceStatus.LogData result = mProtocol.parseReplyGetLogDataPacket(data, glanceObj, protocolVersion);

            // Progress is read after parsing, so it already counts the packet just received.
            int logIndex = glanceObj.getLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getLogData().RawDataArray != null)
                totalPackets = glanceObj.getLogData().RawDataArray.size();
            // The guard keeps the division below from running with zero packets. No progress is
            // sent before the raw array exists or while the index is negative.
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE";
                // Progress is a truncated percentage. For example, index 30 of 120 packets gives
                // 25, and index 119 of 120 gives 99, not 100.
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                // Progress is broadcast on every log packet, whether or not the transfer completed
                // or had a gap.
                broadcastGetLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if ( (result != null)) {
                // -1 means no sequence was missed. Any other value is the first missing sequence
                // number.
                if (result.mMissedSeq == -1) {
                    // The outstanding request is cleared before broadcasting, so a receiver that
                    // starts a new log request in response sees no request pending.
                    glanceObj.resetRequestGetLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE";
                    broadcastGetLogData(action, btObj, result, result.mRet);

                    // The accumulated raw data is cleared only after the result is broadcast, so
                    // the next transfer starts from an empty buffer.
                    glanceObj.getLogData().resetRawData();
                    glanceObj.flushRawSportData();
                } else {
                    // The retry count is restarted and the request is marked outstanding again, so
                    // the re-request below is treated as a fresh pending request.
                    glanceObj.resetRequestGetLogDataRetry();
                    glanceObj.setRequestGetLogData();
                    // Each log index covers four sequence numbers, and integer division rounds
                    // down. For example, missed sequence 9 gives 9 / 4 + 1 = 3, and sequences 0 to
                    // 3 all give index 1.
                    int nextLogIndex = (result.mMissedSeq / 4) + 1;
                    sendPartialLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Removing any queued message 1000 first keeps at most one response check pending.
                // Otherwise each partial packet would queue another check.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == -1) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetDeviceNamePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE";
            broadcastSetDeviceName(action, btObj, result);

        } else if (packetId == -1) {
            GlanceStatus.DeviceName result  = mProtocol.parseReplyGetDeviceNamePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE";
            broadcastGetDeviceName(action, btObj, result, result.mRet);

        } else if (packetId == 18) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckGetLogDataPacket(data, protocolVersion);
            // The ack timestamp is reset only on success, but the broadcast below is sent for
            // every result, including errors.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE";
            broadcastGetAckLogData(action, btObj, result);

        } else if (packetId == 19) {
            // Sleep log transfers follow the same rules as step logs: progress percentage, -1 for
            // no gap, and four sequences per log index.
            GlanceStatus.SleepLogData result = mProtocol.parseReplyGetSleepLogDataPacket(data, glanceObj, protocolVersion);

            // Progress is read after parsing, so it already counts the packet just received.
            int logIndex = glanceObj.getSleepLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getSleepLogData().RawDataArray != null)
                totalPackets = glanceObj.getSleepLogData().RawDataArray.size();
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastSleepLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            // A null result means the sleep log is incomplete. A non-null result either completes
            // the transfer or reports the first missing sequence.
            if (result != null) {
                if( (result.mMissedSeq == -1) ) {
                    // The request is cleared before broadcasting, and the raw sleep data is
                    // cleared after the broadcast.
                    glanceObj.resetRequestGetSleepLogData();

                    action = "com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE";
                    broadcastGetSleepLogData(action, btObj, result, result.mRet);
                    glanceObj.getSleepLogData().resetRawData();
                    glanceObj.flushRawSleepData();
                } else {
                    glanceObj.resetRequestGetSleepLogDataRetry();
                    glanceObj.setRequestGetSleepLogData();
                    // For example, missed sequence 10 gives 10 / 4 + 1 = 3.
                    int nextLogIndex = (result.mMissedSeq / 4) + 1;
                    sendPartialSleepLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Removing the queued check first keeps only one response check pending.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 20) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckSleepGetLogDataPacket(data, protocolVersion);
            // The sleep ack timestamp is reset only on success. The result is broadcast either
            // way.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckSleepTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE";
            broadcastGetAckSleepLogData(action, btObj, result);

        } else if (packetId == 33) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetAutoWalk(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE";
            // The generic setter broadcast puts the error code under the extra key passed here.
            // Receivers read it by that key.
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT", btObj, result);

        } else if (packetId == 34) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetAutoWalk(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE";
            // The generic integer broadcast sends the value and error code together. The value is
            // only meaningful when the error code is ERROR_NONE.
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_AUTOWALK", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 37) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetBrownOut(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT", btObj, result);

        } else if (packetId == 38) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetBrownOut(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_BROUNOUT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == -1) {
            GlanceStatus.VoltageLogData result = mProtocol.parseReplyGetVoltageLog(data, glanceObj);
            if (result != null) {
                action = "com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE";
                broadcastGetVoltageLogData(action, btObj, result, result.mRet);

            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 9) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplySetConnectInterval(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE";
            // Unlike the other setters, this reply carries an integer value, so it goes through
            // the integer broadcast rather than broadcastSetter.
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 10) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetConnectInterval(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 6) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyFinishCalibration(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 5) {
            GlanceStatus.CalibrationFaceResult result = mProtocol.parseReplyCalibrateFaceN(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE";
            // The whole calibration result object is passed along with its error code, under the
            // given extra key.
            broadcastCalibrationFaceResult(action, "com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N", btObj, result, result.mRet);

        } else if (packetId == 23) {
            GlanceStatus.CalibrationData result = mProtocol.parseReplyGetLPCalibrationData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE";
            broadcastGetCalibrationData(action, "com.ralvinor.bleframework.EXTRA_LP_CALIBRATION_DATA", btObj, result, result.mRet);

        } else if (packetId == 25) {
            GlanceStatus.CalibrationData result = mProtocol.parseReplyGetFIFOCalibrationData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE";
            broadcastGetCalibrationData(action, "com.ralvinor.bleframework.EXTRA_FIFO_CALIBRATION_DATA", btObj, result, result.mRet);

        } else if (packetId == 39) {
            GlanceStatus.IntegerArrayResult ret = mProtocol.parseReplyGetPstorageData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE";
            broadcastGetIntegerArray(action, "com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA", btObj, ret.mIntegerArray, ret.mRet);

        } else if (packetId == 32) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetBootupMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT", btObj, result);

        } else if (packetId == 14) {
            GlanceStatus.BatteryResult ret = mProtocol.parseReplyGetBatteryLevel(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE";
            broadcastGetBatteryLevel(action, "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL", btObj, ret, ret.mRet);

        } else if (packetId == -1) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetClubHeadSpeed(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_CLUB_HEAD_SPEED_RESULT", btObj, result);

        } else if (packetId == 24) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetSecondaryDisplay(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_SECONDARY_DISPLAY_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT", btObj, result);

        } else if (packetId == 35) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyResetColdBootCold(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT", btObj, result);

        } else if (packetId == 36) {
            GlanceStatus.IntegerResult result = mProtocol.parseReplyGetColdBootCount(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT", btObj, result.mValue, result.mRet);

        } else if (packetId == 43) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetIsCaled(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT", btObj, result);

        } else if (packetId == -17) {
            // This reply is broadcast with the generic setter result under a shared extra key.
            GlanceStatus.ErrorResponse result = mProtocol.parseSendDummyCommand(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SEND_DUMMY_CMD_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_GET_RESULT", btObj, result);

        } else if (packetId == 21) {
            // The parser accumulates ProRun packets into the device state and returns null until
            // the transfer is complete.
            GlanceStatus.ProRunLogData result = mProtocol.parseReplyGetProRunLogDataPacket(data, glanceObj, protocolVersion);
            int logIndex = glanceObj.getProRunLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getProRunLogData().RawDataArray != null)
                totalPackets = glanceObj.getProRunLogData().RawDataArray.size();
            // Same guard and truncated percentage as the step log. For example, index 7 of 8
            // packets gives 87.
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastProRunLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if ( (result != null)) {
                // -1 means no gap. The request is cleared before the broadcast, and raw data after
                // it.
                if (result.mMissedSeq == -1) {
                    glanceObj.resetRequestGetProRunLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE";
                    broadcastGetProRunLogData(action, btObj, result, result.mRet);

                    glanceObj.getProRunLogData().resetRawData();
                    glanceObj.flushRawProRunData();

                } else {
                    // The retry count is restarted and the request re-marked before asking for the
                    // missing part.
                    glanceObj.resetRequestGetProRunLogDataRetry();
                    glanceObj.setRequestGetProRunLogData();
                    // ProRun log indices cover two sequence numbers, not four. For example, missed
                    // sequence 5 gives 5 / 2 + 1 = 3, and sequences 0 and 1 give index 1.
                    int nextLogIndex = (result.mMissedSeq / 2) + 1;
                    sendPartialProRunLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Removing the queued check first keeps only one response check pending.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 26) {
            // The parser accumulates posture packets into the device state and returns null until
            // the transfer is complete. This log type keeps its raw array in mRawDataArray.
            GlanceStatus.PostureLogData result = mProtocol.parseReplyGetPostureLogDataPacket(data, glanceObj, protocolVersion);
            int logIndex = glanceObj.getPostureLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getPostureLogData().mRawDataArray != null)
                totalPackets = glanceObj.getPostureLogData().mRawDataArray.size();
            // Same guard and truncated percentage as the other log types.
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastPostureLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if( (result != null)) {
                // -1 means no gap. The request is cleared before the broadcast, and raw data after
                // it.
                if( (result.mMissedSeq == -1) ) {
                    glanceObj.resetRequestGetPostureLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE";
                    broadcastGetPostureLogData(action, btObj, result, result.mRet);

                    glanceObj.getPostureLogData().resetRawData();
                    glanceObj.flushRawPostureData();
                } else {
                    glanceObj.resetRequestGetPostureLogDataRetry();
                    glanceObj.setRequestGetPostureLogData();
                    // Posture logs re-request by sequence number directly, with no division or
                    // offset. For example, missed sequence 5 asks for index 5.
                    int nextLogIndex = result.mMissedSeq;
                    sendPartialPostureLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Removing the queued check first keeps only one response check pending.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 27) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckPostureLogDataPacket(data, protocolVersion);
            // The posture ack timestamp is reset only on success. The result is broadcast either
            // way.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckPostureTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE";
            broadcastGetAckPostureLogData(action, btObj, result);

        } else if (packetId == 22) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckProRunGetLogDataPacket(data, protocolVersion);
            // The ProRun ack timestamp is reset only on success. The result is broadcast either
            // way.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckProRunTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE";
            broadcastGetAckProRunLogData(action, btObj, result);

        } else if (packetId == 12) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyAppConnectionFinishPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT", btObj, result);

        } else if (packetId == 50) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetAgePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT", btObj, result);

        } else if (packetId == 51) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetAgePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_AGE", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 48) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetGenderPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT", btObj, result);

        } else if (packetId == 49) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetGenderPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GENDER", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 68) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetHandArisePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_HAND_ARISE_RESULT", btObj, result);

        } else if (packetId == 69) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetHandArisePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_HAND_ARISE", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 62) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetStepGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT", btObj, result);

        } else if (packetId == 63) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetStepGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_STEP_GOAL", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 2) {
            GlanceStatus.ByteArrayResult ret = mProtocol.parseReplyGetFirmwareIdPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE";
            // The byte array result object is passed whole, along with its error code.
            broadcastByteArray(action, "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT", btObj, ret, ret.mRet);

        } else if (packetId == 70) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetProRunAutoDetectOnPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT", btObj, result);

        } else if (packetId == 71) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetPorRunAutoDetectOnPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 72) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetActivityGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT", btObj, result);

        } else if (packetId == 73) {
            // The activity goal reply is an integer array, so it uses the array broadcast rather
            // than the integer one.
            GlanceStatus.IntegerArrayResult ret = mProtocol.parseReplyGetActivityGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE";
            broadcastGetIntegerArray(action, "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL", btObj, ret.mIntegerArray, ret.mRet);

        } else if (packetId == 74) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetMainGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT", btObj, result);

        } else if (packetId == 75) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetMainGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_MAIN_GOAL", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 44) {
            // The parser accumulates debug packets into the device state and returns null until
            // the transfer is complete.
            GlanceStatus.DebugLogData result = mProtocol.parseReplyGetDebugLogDataPacket(data, glanceObj, protocolVersion);
            int logIndex = glanceObj.getDebugLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getDebugLogData().RawDataArray != null)
                totalPackets = glanceObj.getDebugLogData().RawDataArray.size();
            // Same guard and truncated percentage as the other log types.
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastDebugLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if( (result != null)) {
                // -1 means no gap. The request is cleared before the broadcast, and raw data after
                // it.
                if( (result.mMissedSeq == -1) ) {
                    glanceObj.resetRequestGetDebugLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE";
                    broadcastGetDebugLogData(action, btObj, result, result.mRet);

                    glanceObj.getDebugLogData().resetRawData();
                    glanceObj.flushRawDebugData();
                } else {
                    glanceObj.resetGetDebugLogDataRetry();
                    glanceObj.setRequestGetDebugLogData();
                    // Debug logs, like posture logs, re-request by sequence number directly, with
                    // no scaling.
                    int nextLogIndex = result.mMissedSeq;
                    sendPartialDebugLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Removing the queued check first keeps only one response check pending.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 45) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyClearDebugLogDataPacket(data, protocolVersion);
            // The timestamp is reset only on success. The result is broadcast either way.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckProRunTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE";
            broadcastClearDebugLogData(action, btObj, result);

        } else if(packetId == 47) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetMPUPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT", btObj, result);

        } else if(packetId == 46) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetMPUPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 80) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetSPIWhoamiPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 81) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetNorFlashDataSize(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE";
            // Here the extra key is the same string as the action.
            broadcastGetNorFlashDataSize(action, "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 82) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyGetNorFlashData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE";
            // This reply carries only an error code, so it uses the setter broadcast even though
            // it answers a read.
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_GET_NOR_FLASH_DATA_RESULT", btObj, ret);

        } else if (packetId == 83) {
            GlanceStatus.SupportedStreamModeResult ret = mProtocol.parseReplyGetSupportedStreamMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE";

            // The whole stream-mode result is passed, along with its error code.
            broadcastGetSupportedStreamMode(action, "com.ralvinor.bleframework.EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT", btObj, ret, ret.mRet);

        } else if(packetId == 84) {
            GlanceStatus.MpuConfigResult ret = mProtocol.parseReplyGetMPUConfig(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE";

            broadcastGetMpuConfig(action, "com.ralvinor.bleframework.EXTRA_GET_MPU_CONFIG_RESULT", btObj, ret, ret.mRet);

        } else if(packetId == 85) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyResetStationaryCount(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_RESET_STATIONARY_COUNT_RESULT", btObj, result);

        } else if(packetId == 87) {
            GlanceStatus.DateTime ret = mProtocol.parseReplyGetNorFlashTimestamp(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE";
            // This reuses the date-time broadcast, so receivers tell it apart from the device
            // clock reply only by the action string.
            broadcastGetDateTime(action, btObj, ret, ret.mRet);

        } else if(packetId == 88) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetPostureMountMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_POSTURE_MOUNT_MODE_RESULT", btObj, result);

        } else if(packetId == 89) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetPostureMountMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_POSTURE_MOUNT_MODE_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 90) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetExactVoltage(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_EXACT_VOLTAGE_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 91) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetMPUZ_Axis(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_MPU_Z_AXIS_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 92) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetCanReadJedec(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_CAN_READ_JEDEC_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 96) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplysetUserDataAlarmPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT", btObj, result);

        } else if(packetId == 97) {
            GlanceStatus.UserData1AlarmResult ret = mProtocol.parseReplyGetUserDataAlarmPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE";
            // Only the alarm field of the result is broadcast, together with the error code.
            broadcastGetUserDataAlarm(action, "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT", btObj, ret.mAlarmResult, ret.mRet);

        } else if(packetId == 98) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetUserData2ProfilePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT", btObj, result);

        } else if(packetId == 99) {
            GlanceStatus.UserData2ProfileResult ret = mProtocol.parseReplyGetUserData2ProfilePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE";
            // Only the profile field of the result is broadcast, together with the error code.
            broadcastGetUserDataProfile(action, "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT", btObj, ret.mUserData2Profile, ret.mRet);

        } else if(packetId == 100) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetUserDataGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT", btObj, result);

        } else if(packetId == 101) {
            GlanceStatus.UserData3GoalResult ret = mProtocol.parseReplyGetUserDataGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE";
            // Only the goal field of the result is broadcast, together with the error code.
            broadcastGetUserDataGoal(action, "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT", btObj, ret.mUserData3Goal, ret.mRet);
        }
    }
}
