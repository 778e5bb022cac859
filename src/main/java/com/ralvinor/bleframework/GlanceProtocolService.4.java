package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {

    private static final UUID UART_TX_CHAR_UUID =  UUID.fromString("C0001002-8997-4B19-AF71-000000000000");

    private List<UUID> mNormalServiceUUIDs;
    private List<List<UUID>> mNormalCharUUIDs;

    private List<UUID> mDfuServiceUUIDs;
    private List<UUID> mAdvertisingServiceUUIDs;

    private Map<String, Integer> mDeviceProtocolVersionMap;

    private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("C0001004-8997-4B19-AF71-000000000000");
    private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = UUID.fromString("C0001003-8997-4B19-AF71-000000000000");

    public static interface OnUartReceivedListener{
        void uartDataReceived(BluetoothDevice device, Object data, GlanceStatus.StreamType dataStreamType);
    }

    /**
     * The listener is static, so one listener is shared by every instance of this service. It is
     * called on whatever thread delivers the characteristic data.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;

    /**
     * The parser fills only the fields its packet length carries. All others stay 0, and both
     * posture fields become -1 except in 20-byte packets.
     */
    public class RSCData2 implements Serializable{
        private static final long serialVersionUID = 1L;

        public GlanceStatus.MotionState mMotionValue = GlanceStatus.MotionState.UNKNOWN;

        public double mWalkingCount = 0;
        public double mWalkingCals = 0;
        public double mWalkingDistance = 0;
        public double mWalkingDuration = 0;

        public double mRunningCount = 0;
        public double mRunningCals = 0;
        public double mRunningDistance = 0;
        public double mRunningDuration = 0;

        public double mTotalCals = 0;

        public double mPostureLR;
        public double mPostureUD;
    }

    private final MyHandler mHandler;

    @Override
    protected void onStateChange(BluetoothGatt gatt, int status,
                    int newState) {

        // The lock keeps the device list unchanged between the repeated findDeviceService lookups.
        synchronized(mDeviceList){
            Log.i("GlanceProtocolService", "onStateChange() mBluetoothGatt = " + gatt + ", status = " + status + ", newState = " + newState);

            // Status 133 is handled before newState is looked at, so it always schedules message
            // 1005, whatever the new state.
            if (status == 133) {
                if (mDeviceList.findDeviceService(gatt) != null && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
                    BluetoothDevice mDevice_tobe_reconnect = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                    Message mMessage = new Message();
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, mDevice_tobe_reconnect);
                    mMessage.what = 1005;
                    mMessage.setData(mBundle);

                    // Clearing by what code alone leaves at most one pending message of that code,
                    // whichever device it was queued for.
                    mHandler.removeMessages(mMessage.what);
                    // The request is delivered to mHandler 5000 ms later. The device travels in
                    // the bundle under EXTRA_DEVICE.
                    mHandler.sendMessageDelayed(mMessage, 5000);

                    if (mLastConnectionTimestamp > 0) {
                        long mTimespan = System.currentTimeMillis() - mLastConnectionTimestamp;
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                if (mDeviceList.findDeviceService(gatt) != null
                                && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
                    Log.i("GlanceProtocolService", "onStateChange() newState == BluetoothProfile.STATE_DISCONNECTED");
                    Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt)=" + mDeviceList.findDeviceService(gatt));
                    Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt).getBluetoothDevice()="+ mDeviceList.findDeviceService(gatt).getBluetoothDevice());
                    Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt).getConnectionState()="+ mDeviceList.findDeviceService(gatt).getConnectionState());

                    Log.i("GlanceProtocolService", status == 133 ? "MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE" : "MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");

                    BluetoothDevice mDevice_tobe_reconnect = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                    Message mMessage = new Message();
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE,
                                    mDevice_tobe_reconnect);
                    mMessage.what = status == 133 ? 1005
                                    : 1004;
                    mMessage.setData(mBundle);

                    // A new disconnect restarts the 5000 ms delay instead of queuing a second
                    // message.
                    mHandler.removeMessages(mMessage.what);
                    mHandler.sendMessageDelayed(mMessage, 5000);
                }
            }
        }
    }

    @Override
    protected void onDiscoveredService(BluetoothGatt bluetoothGatt){

        Log.i("GlanceProtocolService", "onDiscoveredService() MSG_RECECIVE_DISCOVER_SERVICE " + (bluetoothGatt != null && bluetoothGatt.getDevice() != null ? bluetoothGatt.getDevice().getAddress() : ""));
        // cancel the pending service discovery timeout
        mHandler.removeMessages(1006);
    }

    @Override
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized(mDeviceList){
            Log.i("GlanceProtocolService", "onMatchServicesDiscovered()");
            // A gatt that is not in the device list gets no broadcast at all.
            if (mDeviceList.findDeviceService(gatt) != null) {
                BluetoothDevice mDevice = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                List<BluetoothGattService> mGattServices = getSupportedGattServices(gatt);
                boolean isAllMatch = true;
                // With an empty mNormalServiceUUIDs the loop never runs and the device is reported
                // as fully matched.
                ListIterator<UUID> iterator = mNormalServiceUUIDs.listIterator();
                int normalServicesIndex = 0;
                while (iterator.hasNext()) {
                    UUID mServiceUUID = (UUID) iterator.next();
                    boolean isMatch = false;
                    // The device may expose several services with the same UUID. The first one
                    // that holds all expected characteristics satisfies the match.
                    for (BluetoothGattService mBluetoothGattService : mGattServices) {

                        final UUID itemServiceUUID = mBluetoothGattService.getUuid();
                        if(itemServiceUUID.equals(mServiceUUID)){
                            Log.i("GlanceProtocolService", "Matched GATT service UUID:"+ itemServiceUUID.toString());
                            boolean isCharMatch = true;

                            // mNormalCharUUIDs runs parallel to mNormalServiceUUIDs and must have
                            // at least as many entries, or get() throws. A null entry means the
                            // service matches without checking characteristics.
                            List<UUID> charUUIDs = mNormalCharUUIDs.get(normalServicesIndex);
                            if( charUUIDs != null){
                                ListIterator<UUID> charsIterator = charUUIDs.listIterator();
                                while(charsIterator.hasNext()){
                                    UUID itemCharUUID = (UUID) charsIterator.next();
                                    // Null expected UUIDs are skipped. A service whose
                                    // characteristic list is null counts as having every
                                    // characteristic.
                                    if(itemCharUUID != null){
                                        List<BluetoothGattCharacteristic> deviceCharList = mBluetoothGattService.getCharacteristics();
                                        if(deviceCharList != null){

                                            ListIterator<BluetoothGattCharacteristic> deviceCharIterator = deviceCharList.listIterator();
                                            boolean foudFlag = false;

                                            while(deviceCharIterator.hasNext()){

                                                BluetoothGattCharacteristic deviceNextChar = (BluetoothGattCharacteristic) deviceCharIterator.next();
                                                if( deviceNextChar == null )continue;

                                                UUID deviceUUID = deviceNextChar.getUuid();

                                                if(itemCharUUID.equals(deviceUUID)){
                                                    foudFlag = true;
                                                    break;
                                                }
                                            }

                                            if(foudFlag == false){
                                                isCharMatch = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if(isCharMatch){
                                Log.i("GlanceProtocolService", "Characteristics is found");
                                isMatch = true;
                                break;
                            }
                            else{
                                Log.e("GlanceProtocolService", "Characteristics is missing");
                            }
                        }
                    }

                    // The loop stops at the first expected service the device lacks, so only one
                    // NOT_MATCHED broadcast follows.
                    if (isMatch == false) {
                        isAllMatch = false;
                        break;
                    }
                    normalServicesIndex++;
                }

                if (isAllMatch) {
                    Log.i("GlanceProtocolService", "Matched all Service UUID");
                    broadcastUpdate("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE", mDevice);
                } else {
                    Log.i("GlanceProtocolService", "Service UUID NOT Matched");
                    broadcastUpdate("com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED", mDevice);
                }
            }
        }
    }

    @Override
    protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord){

        Log.d("GlanceProtocolService", "onLeScanPeripheral() " + this);


        boolean isNormalMode = false;
        boolean isDfuMode = false;
        // These defaults are what ACTION_FOUND_DEVICE carries when no manufacturer data was
        // parsed.
        int deviceBootMode = 0xff;
        int deviceButtonState = 0xff;
        int deviceProtocolVersion = -1;

        BroadcastParser mBroadcastParser = BroadcastParser.getBroadcastParser(scanRecord);

        // Name order: the device's own name, then the advertised short name, then the long name.
        // The raw-record search runs only when the record cannot be parsed.
        String name = device.getName();
        if(name == null){

            if(mBroadcastParser != null){

                name = mBroadcastParser.getShortName();
                if(name == null){
                    name = mBroadcastParser.getLongName();
                }
            }
            else{
                name = BroadcastParser.searchLocalName(scanRecord, true);

                if(name == null){
                    name = BroadcastParser.searchLocalName(scanRecord, false);
                }
            }
        }

        byte[] macAddrByte = null;

        Log.d("GlanceProtocolService", "onLeScanPeripheral() device name=" + name);

        if(mBroadcastParser != null){

            List<ParcelUuid> serviceUUIDList = mBroadcastParser.getServiceUUIDList();
            // Once the advertisement lists any service UUID, the device is reported only if one of
            // them is a DFU service. Normal mode is not set on this path.
            if(serviceUUIDList != null && serviceUUIDList.size() > 0){

                ListIterator<ParcelUuid> serviceUUIDListIterator = serviceUUIDList.listIterator();

                while(serviceUUIDListIterator.hasNext()){

                    ParcelUuid parcelUuid = serviceUUIDListIterator.next();
                    if(isMatchUUIDList(mDfuServiceUUIDs, parcelUuid.getUuid())){
                        Log.d("GlanceProtocolService", "onLeScanPeripheral() DFU service found");
                        isDfuMode = true;
                        break;
                    }
                }
            }
            else{
                byte[] manufacturerData = mBroadcastParser.getManufacturerData();

                // byte 2 holds boot mode, button state and protocol version; bytes 3..8 the MAC address
                if(manufacturerData != null && manufacturerData.length >= 0x09){
                    // A single bit, so the boot mode is 0 or 1.
                    deviceBootMode = (manufacturerData[2]&0x80) >> 7;
                    deviceButtonState = (manufacturerData[2]&0x70) >> 6;
                    // The low nibble gives a protocol version of 0..15.
                    deviceProtocolVersion = manufacturerData[2]&0x0f;
                    macAddrByte = new byte[6];
                    System.arraycopy(manufacturerData, 3, macAddrByte, 0, 6);
                    Log.d("GlanceProtocolService", "macAddrByte=" +  macAddrByte);

                    if(mDeviceProtocolVersionMap != null){
                        // %02X prints a negative byte as its unsigned value, so the key has the
                        // form "AB:CD:EF:01:23:45", uppercase and colon-separated.
                        String key = String.format("%02X:%02X:%02X:%02X:%02X:%02X",macAddrByte[0],macAddrByte[1],macAddrByte[2],macAddrByte[3],macAddrByte[4],macAddrByte[5]);
                        mDeviceProtocolVersionMap.put(key, deviceProtocolVersion);
                    }
                }

                // Without a service UUID list, every advertisement that parses is treated as
                // normal mode, whether or not manufacturer data is present.
                isNormalMode = true;
            }
        }
        else{
            // Without a parser, a 128-bit UUID advertisement can be DFU, normal, both or neither.
            // Any other advertisement is always treated as normal mode.
            boolean is128bitsUUID = BroadcastParser.isAdvertising128bitsUUID(scanRecord);
            if(is128bitsUUID){

                isDfuMode = isMatchUUIDList(mDfuServiceUUIDs, BroadcastParser.searchUUID(scanRecord));

                isNormalMode = isMatchUUIDList(mAdvertisingServiceUUIDs, BroadcastParser.searchUUID(scanRecord));
            }
            else{

                byte[] manufacturerData = BroadcastParser.searchManufacturerData(scanRecord);

                if(manufacturerData != null && manufacturerData.length >= 0x09){
                    deviceBootMode = (manufacturerData[2]&0x80) >> 7;
                    deviceButtonState = (manufacturerData[2]&0x70) >> 6;
                    deviceProtocolVersion = manufacturerData[2]&0x0f;
                    macAddrByte = new byte[6];
                    System.arraycopy(manufacturerData, 3, macAddrByte, 0, 6);
                    Log.d("GlanceProtocolService", "macAddrByte=" +  macAddrByte);

                    if(mDeviceProtocolVersionMap != null){
                        String key = String.format("%02X:%02X:%02X:%02X:%02X:%02X",macAddrByte[0],macAddrByte[1],macAddrByte[2],macAddrByte[3],macAddrByte[4],macAddrByte[5]);
                        mDeviceProtocolVersionMap.put(key, deviceProtocolVersion);
                    }
                }

                isNormalMode = true;
            }
        }

        if(isDfuMode || isNormalMode){
            // The device is reported before its RSSI, and both use the same name and mode values.
            broadcastScanResult("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device, name, isDfuMode, deviceBootMode, deviceButtonState,macAddrByte,deviceProtocolVersion);
            broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
        }
        else{
            Log.d("GlanceProtocolService", "onLeScanPeripheral() no service found");
        }
    }

    @Override
    protected void onLeScanBroadcast(final BluetoothDevice device, int rssi, byte[] scanRecord){

        Log.d("GlanceProtocolService", "onLeScanBroadcast()");
    }

    @Override
    protected void onScanStarted(){
        Log.d("GlanceProtocolService", "GlanceProtocolService.onScanStarted()");

        if(mDeviceProtocolVersionMap != null){
            // The version map holds only devices seen during the current scan.
            mDeviceProtocolVersionMap.clear();
        }
    }

    @Override
    protected void onScanStopped(){
        Log.d("GlanceProtocolService", "GlanceProtocolService.onScanStopped()");
    }

    @Override
    protected void parseReceivedPacket(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {

        if (characteristic == null)
            return;

        // UUIDs are compared as strings ignoring case. Characteristics matching none of the three
        // UUIDs are ignored.
        if (characteristic.getUuid().toString().equalsIgnoreCase(GlanceProtocolService.RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
            synchronized(mDeviceList){
                if (mDeviceList.findDeviceService(bluetoothGatt) != null) {
                    BluetoothDevice mDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();

                    byte[] mData = characteristic.getValue();
                    // Packets shorter than 7 bytes are dropped, because the walking fields read
                    // bytes 1..6 unconditionally.
                    if (mData == null || mData.length < 7) {
                        return;
                    }

                    RSCData2 rscData2 = new RSCData2();
                    // Each field is an unsigned little-endian 16-bit value, 0..65535. Bytes 0x34,
                    // 0x12 give 0x1234 = 4660.
                    rscData2.mWalkingCount = (((mData[1] & 0xff) | ((mData[2] & 0xff) << 8))) ;
                    rscData2.mWalkingCals = (((mData[3] & 0xff) | ((mData[4] & 0xff) << 8))) ;
                    rscData2.mWalkingDistance = (((mData[5] & 0xff) | ((mData[6] & 0xff) << 8))) ;
                    // A raw walking distance of 150 is reported as 1500.
                    rscData2.mWalkingDistance *= 10;

                    rscData2.mPostureLR = -1;
                    rscData2.mPostureUD = -1;

                    if (mData.length == 17) {
                        // An index past the end of MotionState falls back to values()[0] rather
                        // than throwing. Lengths that match none of these layouts leave the motion
                        // at UNKNOWN.
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[(mData[0] & 0xff) < GlanceStatus.MotionState.values().length ? (mData[0] & 0xff) : 0];

                        rscData2.mWalkingDuration = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));

                        rscData2.mRunningCount = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8))) ;
                        rscData2.mRunningCals = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[13] & 0xff) | ((mData[14] & 0xff) << 8)));

                        rscData2.mRunningDuration = (((mData[15] & 0xff) | ((mData[16] & 0xff) << 8)));
                    } else if (mData.length == 19) {
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[(mData[0] & 0xff) < GlanceStatus.MotionState.values().length ? (mData[0] & 0xff) : 0];

                        rscData2.mWalkingDuration = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));

                        rscData2.mRunningCount = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8)));
                        rscData2.mRunningCals = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[13] & 0xff) | ((mData[14] & 0xff) << 8)));

                        rscData2.mRunningDuration = (((mData[15] & 0xff) | ((mData[16] & 0xff) << 8)));

                        rscData2.mTotalCals = (((mData[17] & 0xff) | ((mData[18] & 0xff) << 8)));
                    } else if (mData.length == 13) {
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[(mData[0] & 0xff) < GlanceStatus.MotionState.values().length ? (mData[0] & 0xff) : 0];

                        rscData2.mRunningCount = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));
                        rscData2.mRunningCals = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                    } else if (mData.length == 20) {
                        // motion state sits in the upper nibble of byte 16, the lower nibble belongs to the running duration
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[((mData[16] & 0xf0)>>4) < GlanceStatus.MotionState.values().length ? ((mData[16] & 0xf0)>>4) : 0];

                        rscData2.mWalkingDuration = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));

                        rscData2.mRunningCount = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8)));
                        rscData2.mRunningCals = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[13] & 0xff) | ((mData[14] & 0xff) << 8)));

                        // In the 20-byte layout running duration is 12 bits: byte 15 is the low
                        // byte and only the low nibble of byte 16 is added on top, so it tops out
                        // at 4095. With byte 15 = 0xFF and byte 16 = 0x3A, the duration is 0xAFF =
                        // 2815 and the motion index is 3.
                        rscData2.mRunningDuration = (((mData[15] & 0xff) | ((mData[16] & 0x0f) << 8)));

                        // Byte 0 keeps its sign in the 20-byte layout, so 0xF6 becomes -10.0. The
                        // other layouts leave both posture fields at -1.
                        rscData2.mPostureLR = (double)mData[0];
                        rscData2.mPostureUD = (double)mData[19];

                        rscData2.mTotalCals = (((mData[17] & 0xff) | ((mData[18] & 0xff) << 8)));
                    }

                    // The running distance is scaled for every layout. When no running distance
                    // was read it stays 0.
                    rscData2.mRunningDistance *= 10;

                    broadcastRSCData("com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2", mDevice, rscData2);
                }
            }
        }
        else  if (characteristic.getUuid().toString().equalsIgnoreCase(UART_TX_CHAR_UUID.toString())) {
            synchronized(mDeviceList){
                if (mDeviceList.findDeviceService(bluetoothGatt) != null) {
                    BluetoothDevice mDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();

                    // The value goes to parseUartData unchecked and may be null.
                    byte[] mData = characteristic.getValue();

                    parseUartData(mDevice, mData);
                }
            }
        }
        else  if (characteristic.getUuid().toString().equalsIgnoreCase(GlanceProtocolService.GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString())) {
            synchronized(mDeviceList){
                if (mDeviceList.findDeviceService(bluetoothGatt) != null) {
                    BluetoothDevice mDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();

                    byte[] mData = characteristic.getValue();

                    broadcastMotionStreamData("com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM", mDevice, mData);
                }
            }
        }
    }

    private void broadcastRSCData(final String action, final BluetoothDevice device, RSCData2 rscData2) {

        Log.d("GlanceProtocolService", "broadcastRSCData");

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // The measurement travels as a Serializable extra and is copied when the receiver reads
        // it.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_RSC_DATA2", (RSCData2)rscData2);

        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastMotionStreamData(final String action, final BluetoothDevice device, byte[] data) {

        android.util.Log.d("GlanceProtocolService", "broadcastMotionStreamData");

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());

        // Only the listener receives the raw bytes. The broadcast carries just the device name and
        // address.
        if(data != null ){

            GlanceMotionStreamRawData rawData = new GlanceMotionStreamRawData();
            rawData.mRawData = data;

            if(OnUartReceivedListener != null){
                OnUartReceivedListener.uartDataReceived(device, (GlanceMotionStreamRawData)rawData, GlanceStatus.StreamType.RAW);
            }
        }
        else{
            Log.d("GlanceProtocolService", "data is null");
        }

        // The broadcast is sent even when data is null.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
