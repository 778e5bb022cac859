package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {

    protected final GlanceProtocol mProtocol;
    protected final GlanceDeviceList mGlanceDeviceList;
    public interface OnUartReceivedListener {
        void uartDataReceived(BluetoothDevice device, Object obj, GlanceStatus.StreamType type);
    }

    public class LocalBinder extends BluetoothLeService.LocalBinder {
        @Override
        public GlanceProtocolService getService() {
            Log.d("GlanceProtocolService", "GlanceProtocolService::getService()");
            return GlanceProtocolService.this;
        }
    }

    private static OnUartReceivedListener OnUartReceivedListener = null;

    private final MyHandler mHandler;

    // Returns true while some device still waits for a response to a sent packet.
 private boolean checkUartSentTimeout() {
        // Runs under the mDeviceList lock. Per device, only the first matching branch acts: main
        // log, then sleep log, then pro-run log, and otherwise a timeout broadcast. Devices that
        // have not timed out but still have a pending packet keep the monitor running.
        boolean bRestartMonitor = false;
        synchronized (this.mDeviceList) {
            for (int ii = 0; ii < this.mDeviceList.getDeviceNumber(); ii++) {
                BluetoothDeviceList.DeviceService ds = this.mDeviceList.getDeviceSeviceByIndex(ii);
                if (ds == null) {
                    continue;
                }
                GlanceDeviceList.GlanceDevice gd = this.mGlanceDeviceList.findGlanceDevice(ds.getAddress());
                if (gd != null) {
                    if (gd.isSentPacketTimeout()) {
                        if ((gd.isRequestGetLogData()) && (gd.getLogData() != null) &&
                                (gd.getLogData().mMissedSeq == -1)) {
                            // The first timeout of a log transfer finds the first missed sequence
                            // from the raw data received so far. It then resets the retry count
                            // and re-requests the packet that holds that sequence. Later timeouts
                            // re-request the same packet.
                            gd.getLogData().mCurrentSeq = -1;
                            gd.getLogData().mMissedSeq =
                                    this.mProtocol.getMissedSeq(gd.getLogData().RawDataArray);
                            gd.resetRequestGetLogDataRetry();
                            gd.setRequestGetLogData();
                            // Main and sleep logs carry four sequences per packet, counted from 1.
                            // For example, mMissedSeq 9 gives packet 9 / 4 + 1 = 3. Integer
                            // division truncates toward zero, so -1 also gives packet 1.
                            int packet = gd.getLogData().mMissedSeq / 4 + 1;
                            sendPartialLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetLogData()) && (gd.getLogData() != null) &&
                                (gd.getLogData().mMissedSeq != -1)) {
                            int packet = gd.getLogData().mMissedSeq / 4 + 1;
                            sendPartialLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetSleepLogData()) && (gd.getSleepLogData() != null) &&
                                (gd.getSleepLogData().mMissedSeq == -1)) {
                            gd.getSleepLogData().mCurrentSeq = -1;
                            gd.getSleepLogData().mMissedSeq = this.mProtocol.getMissedSeq(gd.getSleepLogData().RawDataArray);
                            gd.resetRequestGetSleepLogDataRetry();
                            gd.setRequestGetSleepLogData();
                            int packet = gd.getSleepLogData().mMissedSeq / 4 + 1;
                            sendPartialSleepLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetSleepLogData()) && (gd.getSleepLogData() != null) &&
                                (gd.getSleepLogData().mMissedSeq != -1)) {
                            int packet = gd.getSleepLogData().mMissedSeq / 4 + 1;
                            sendPartialSleepLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetProRunLogData()) && (gd.getProRunLogData() != null) &&
                                (gd.getProRunLogData().mMissedSeq == -1)) {
                            gd.getProRunLogData().mCurrentSeq = -1;
                            gd.getProRunLogData().mMissedSeq = this.mProtocol.getMissedSeq(gd.getProRunLogData().RawDataArray);
                            gd.resetRequestGetProRunLogDataRetry();
                            gd.setRequestGetProRunLogData();
                            // Pro-run logs carry two sequences per packet. For example, mMissedSeq
                            // 5 gives packet 5 / 2 + 1 = 3.
                            int packet = gd.getProRunLogData().mMissedSeq / 2 + 1;
                            sendPartialProRunLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetProRunLogData()) && (gd.getProRunLogData() != null) &&
                                (gd.getProRunLogData().mMissedSeq != -1)) {
                            int packet = gd.getProRunLogData().mMissedSeq / 2 + 1;
                            sendPartialProRunLogDataHandler(ds.getAddress(), packet);
                        } else {
                            // A device that never answers the version request is treated as
                            // protocol version 1 before the timeout is broadcast.
                            if (gd.isRequestingProtocolVersion()) {
                                gd.setProtocolVersion(1);
                                gd.resetRequestingProtocolVersion();
                            }
                            broadcastPacketSendTimeout("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT", ds.getBluetoothDevice());
                        }
                    } else if (gd.hasPendingPacket()) {
                        bRestartMonitor = true;
                    }
                } else
                    Log.e("GlanceProtocolService", "checkUartSentTimeout, glanceDevice is null");
            }
        }
        return bRestartMonitor;
    }

    /**
     * An address not in the Glance device list is only logged; no pending state changes.
     */
    private void receivedUartSentResponse(BluetoothDevice dev) {
        GlanceDeviceList.GlanceDevice gd = this.mGlanceDeviceList.findGlanceDevice(dev.getAddress());
        if (gd != null) {
            gd.receivedUartSentResponse();
        } else {
            Log.d("GlanceProtocolService", "receivedUartSentResponse, glanceDevice is null");
        }
    }

    public void setOnLogListener(Log.onLogListener l) {
        Log.setOnLogListener(l);
    }

    /**
     * Calls the base disconnect directly, so no delayed discovery message is scheduled. Message
     * 1006 relies on this, so handling it does not schedule itself again.
     */
    public void disconnectAll() {
        Log.d("GlanceProtocolService", "disconnectAll() " + this);
        super.disconnect();
    }

    @Override
    public void disconnect() {
        // Devices still discovering services get an extra delayed disconnect.
        synchronized (mDeviceList) {
            Log.d("GlanceProtocolService", "GlanceProtocolService, disconnect()");
            // Message 1006 is sent 10000 ms later for devices still discovering services. Each
            // send first removes any pending 1006, so only the last such device in the list keeps
            // a delayed message.
            if (mDeviceList != null) {
                int all = mDeviceList.getDeviceNumber();
                for (int i = 0; i < all; i++) {
                    BluetoothDeviceList.DeviceService firstItem = mDeviceList.getDeviceSeviceByIndex(i);
                    if (firstItem != null) {
                        BluetoothGatt gatt = firstItem.getBluetoothGatt();
                        if (gatt != null && firstItem.getServiceDiscoveredState() == BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE) {
                            BluetoothDevice device = firstItem.getBluetoothDevice();
                            Message msg = new Message();
                            Bundle bundleExtra = new Bundle();
                            bundleExtra.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                            msg.what = 1006;
                            msg.setData(bundleExtra);
                            mHandler.removeMessages(1006);
                            mHandler.sendMessageDelayed(msg, 10000L);
                            Log.i("GlanceProtocolService", "sendMessageDelayed MSG_RECECIVE_DISCOVER_SERVICE address:" + device.getAddress());
                        }
                    }
                }
            }
        }
        super.disconnect();
    }

    /**
     * An address that is not in the device list is reported as STATE_CONNECTED, not disconnected.
     */
    public BluetoothDeviceList.ConnectionState getDeviceConnectionState(String address) {
        synchronized (mDeviceList) {
            BluetoothDeviceList.ConnectionState result = BluetoothDeviceList.ConnectionState.STATE_CONNECTED;
            Log.d("GlanceProtocolService", "getDeviceConnectionState address:" + address);
            BluetoothDeviceList.DeviceService firstItem = mDeviceList.findDeviceService(address);
            if (firstItem != null) {
                result = firstItem.getConnectionState();
            }
            return result;
        }
    }

    /**
     * Compares the string forms of the UUIDs. A null uuid matches only an empty list, and a
     * non-null uuid never matches an empty list.
     */
    private boolean isMatchUUIDList(List<UUID> uuids, UUID uuid) {
        boolean result = true;
        ListIterator<UUID> it = uuids.listIterator();
        if (uuid != null) {
            result = false;
            while (it.hasNext()) {
                UUID tmp = it.next();
                if (uuid.toString().equals(tmp.toString())) {
                    result = true;
                    break;
                }
            }
        } else if (uuids.size() != 0)
            result = false;
        return result;
    }

    // Matches 16-bit or 32-bit advertised UUIDs (little-endian) against the upper bytes of each UUID.
    private boolean isMatchUUIDList(List<UUID> uuids, byte[] advData) {
        // tmp holds the UUID's most significant 64 bits in big-endian order, while advData is
        // little-endian. For UUID 0000180d-..., tmp starts 00 00 18 0d, so a 2-byte advData of
        // {0x0d, 0x18} matches. Lengths other than 2 or 4 never match. A null advData matches only
        // an empty list.
        byte[] tmp;
        boolean result = true;
        ListIterator<UUID> it = uuids.listIterator();
        if (advData != null) {
            result = false;
            while (it.hasNext()) {
                UUID uuid = it.next();
                long serviceUuidMsb = uuid.getMostSignificantBits();
                tmp = ByteBuffer.allocate(8).putLong(serviceUuidMsb).array();
                if (advData.length == 2) {
                    if ((advData[1] == tmp[2]) && (advData[0] == tmp[3])) {
                        result = true;
                        break;
                    }
                } else if (advData.length == 4) {
                    if ((advData[3] == tmp[0]) && (advData[2] == tmp[1]) && (advData[1] == tmp[2]) && (advData[0] == tmp[3])) {
                        result = true;
                        break;
                    }
                }
            }
        } else if (uuids.size() != 0)
            result = false;
        return result;
    }

    /**
     * Only a 13-byte packet is parsed: byte 0, then three little-endian accel shorts in bytes 1-6,
     * then three gyro shorts in bytes 7-12. For example, bytes 1-2 of 0x34 0x12 give accel[0] =
     * 0x1234. Any other length returns an empty map.
     */
    public HashMap<String, GlanceStatus.SensorData> parserMotionData(byte[] rawData) {
        HashMap<String, GlanceStatus.SensorData> kvs = new HashMap<String, GlanceStatus.SensorData>();

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (rawData.length == 13) {

            short[] accel = new short[3];
            ByteBuffer.wrap(rawData, 1, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(accel);
            short[] gyro = new short[3];
            ByteBuffer.wrap(rawData, 7, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(gyro);
            bb.putShort((short) rawData[0]);
            bb.putShort((short) accel[0]);
            bb.putShort((short) accel[1]);
            bb.putShort((short) accel[2]);
            bb.putShort((short) gyro[0]);
            bb.putShort((short) gyro[1]);
            bb.putShort((short) gyro[2]);

            GlanceStatus.SensorData accelData = new GlanceStatus.SensorData();
            accelData.shortArray = accel;
            GlanceStatus.SensorData gyroData = new GlanceStatus.SensorData();
            gyroData.shortArray = gyro;

            kvs.put("accel", accelData);
            kvs.put("gyro", gyroData);
        }
        return kvs;
    }

    /**
     * Holds the service through a weak reference so queued or delayed messages do not keep it
     * alive. Messages that arrive after the service is gone are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<GlanceProtocolService> mService;

        public MyHandler(GlanceProtocolService service) {
            mService = new WeakReference<GlanceProtocolService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            GlanceProtocolService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case 1000:
                        // The timeout check reschedules itself every 1000 ms while any device
                        // still has a pending packet, and stops otherwise.
                        if (service.checkUartSentTimeout()) {
                            sendEmptyMessageDelayed(1000, 1000);
                        }
                        break;
                    case 1001: {
                        // Address and seqNo come from the message's data bundle under the keys
                        // "address" and "seqNo".
                        String sAddress = msg.getData().getString("address");
                        Log.d("GlanceProtocolService", "handleMessage MSG_SEND_PSTORAGE_LOG_INFO");
                        service.sendPstorageLogInfoHandler(sAddress);
                    }
                    break;
                    case 1002: {
                        String sAddress = msg.getData().getString("address");
                        int iSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_LOG_DATA");
                        service.sendPartialLogDataHandler(sAddress, iSeqNo);
                    }
                    break;
                    case 1003:
                        String sAddress = msg.getData().getString("address");
                        int iSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_SLEEP_LOG_DATA");
                        service.sendPartialSleepLogDataHandler(sAddress, iSeqNo);
                        break;
                    case 1007:
                        String sProRunAddress = msg.getData().getString("address");
                        int iProRunSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_PRORUN_LOG_DATA");
                        service.sendPartialProRunLogDataHandler(sProRunAddress, iProRunSeqNo);
                        break;
                    case 1008:
                        String sDebugAddress = msg.getData().getString("address");
                        int iDebugSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_DEBUG_LOG_DATA");
                        service.sendPartialDebugLogDataHandler(sDebugAddress, iDebugSeqNo);
                        break;
                    case 1009:
                        String sPostureAddress = msg.getData().getString("address");
                        int iPostureSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_POSTURE_LOG_DATA");
                        service.sendPartialPostureLogDataHandler(sPostureAddress, iPostureSeqNo);
                        break;
                    case 1004: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE address:" +
                                    device.getAddress());
                            // onDisconnected always runs. The state change and the disconnected
                            // broadcast happen only once, for a known device not already
                            // disconnected.
                            service.onDisconnected(device);
                            synchronized (service.mDeviceList) {
                                if (service.mDeviceList.findDeviceService(device.getAddress()) != null &&
                                        service.mDeviceList.findDeviceService(device.getAddress()).getConnectionState() !=
                                                BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                                    service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                                    service.broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED", device);
                                } else {
                                    Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE service.mDeviceList.getDeviceNumber():" + service.mDeviceList.getDeviceNumber());
                                    Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE do nothing becasue device already in STATE_DISCONNECTED or device not in mDeviceList");
                                }
                            }
                        }
                    }
                    break;
                    case 1005: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE address:" +
                                    device.getAddress());
                            // Unlike 1004, this always sets the state to disconnected and
                            // broadcasts, even if the device was already disconnected.
                            service.onDisconnected(device);
                            synchronized (service.mDeviceList) {
                                service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                            }
                            service.broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133", device);
                        }
                    }
                    break;
                    case 1006: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCOVER_SERVICE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCOVER_SERVICE address:" +
                                    device.getAddress());
                            synchronized (service.mDeviceList) {
                                // Resets the discovery state before disconnecting, so the device
                                // is no longer treated as discovering. disconnectAll still runs
                                // when the bundle holds no device.
                                if (service.mDeviceList.findDeviceService(device) != null) {
                                    service.mDeviceList.findDeviceService(device).setServiceDiscoveredState(BluetoothDeviceList.DiscoveringServiceState.STATE_NOT_STARTED);
                                }
                            }
                        }
                        service.disconnectAll();
                    }
                    break;
                }
            }
        }
    }

    /**
     * A non-static inner class, so each instance belongs to a GlanceProtocolService instance.
     * serialVersionUID must change if the serialized fields change incompatibly.
     */
    public class RSCData2 implements Serializable {

        private static final long serialVersionUID = 1L; // version

        /**
         * Starts as UNKNOWN, with every count, calorie, distance and duration at zero until filled
         * in.
         */
        public GlanceStatus.MotionState mMotionValue = GlanceStatus.MotionState.UNKNOWN;
        public double mWalkingCount = 0; // walking step count
        public double mWalkingCals = 0.00; // walking calories
        public double mWalkingDistance = 0.00; // walking distance
        public double mWalkingDuration = 0.00; // walking time

        public double mRunningCount = 0; // running step count
        public double mRunningCals = 0.00; // running calories
        public double mRunningDistance = 0.00; // running distance
        public double mRunningDuration = 0.00; // running time

        public double mTotalCals = 0.00; // total calories

        public double mPostureUD; 		// up/down posture
        public double mPostureLR;		// left/right posture

    };

}
