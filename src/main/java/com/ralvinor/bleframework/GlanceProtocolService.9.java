package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import java.nio.ByteBuffer;

/*
 * Builds UART command packets for Glance devices and sends them, with getters and setters
 * for device settings and logs. Every command first checks the working protocol version.
 */
public class GlanceProtocolService extends BluetoothLeService {
    /**
     * Static, so setting it through any instance replaces it for every instance.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;
    protected final GlanceDeviceList mGlanceDeviceList;
    /**
     * Carries message 1000, which getDebugLOGDataInternal posts one second after each debug log
     * request.
     */
    private final MyHandler mHandler;

    public interface OnUartReceivedListener {
        void uartDataReceived(BluetoothDevice device, Object result, GlanceStatus.StreamType mode);
    }

    /**
     * Acknowledges the run log with the time stamp the device holds, which must have at least 4
     * bytes. Returns 5 when no device matches the address and 10 when it has no stamp. Returns 13
     * when the working protocol version is above 1, otherwise the result of writeUARTData. The
     * device lookup comes before the version check, so a missing device gives 5 on any version.
     */
    public int ackGetProRunLogData(String address)
    {
        int ret = 5;
        Log.d("GlanceProtocolService", "ackGetProRunLogData  address:" + address);
        GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

        if(device != null) {
            byte[] stamp = device.getAckProRunTimeStamp();
            if(stamp == null) {
                ret = 10;
            }
            else {
                // command, 4-byte timestamp, zero padding
                byte[] cmdByte = new byte[]{22
                    , stamp[0], stamp[1]
                    , stamp[2], stamp[3]
                    , 0,0
                    , 0,0
                };
                // Only versions 1 and below are accepted; every command in this class uses this
                // same test before writing.
                if(1 < getCurrentWorkingProtocolVersion(address)) {
                    ret = 13;
                }
                else {
                    ret = writeUARTData(address, cmdByte);
                }
            }
        }
        return ret;
    }
    /**
     * Works like ackGetProRunLogData but sends command 27 in a 17-byte packet. The posture stamp
     * must also have at least 4 bytes.
     */
    public int ackGetPostureLogData(String address) {
        int ret = 5;
        Log.d("GlanceProtocolService", "ackGetPostureLogData  address:" + address);
        GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

        if(device != null) {
            byte[] stamp = device.getAckPostureTimeStamp();
            if (stamp == null) {
                ret = 10;
            } else {
                // command, 4-byte timestamp, zero padding
                byte[] cmdByte = new byte[]{27
                        , stamp[0], stamp[1]
                        , stamp[2], stamp[3]
                        , 0, 0, 0, 0
                        , 0, 0, 0, 0
                        , 0, 0, 0, 0
                };
                if (1 < getCurrentWorkingProtocolVersion(address)) {
                    ret = 13;
                } else {
                    ret = writeUARTData(address, cmdByte);
                }
            }
        }
        return ret;
    }

    /**
     * Starts a debug log read at index 0. The version check comes first, so a missing device gives
     * 6 only when the version is accepted. The request flag is set before the write and stays set
     * whatever writeUARTData returns.
     */
    public int getDebugLogData(String address)
    {
        int ret;
        Log.d("GlanceProtocolService", "getDebugLogData address:" + address);

        byte[] cmdByte = new byte[]{44
                , 0,0                           //start index
        };
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

            if(device != null) {
                device.setRequestGetDebugLogData();
                ret = writeUARTData(address, cmdByte);
            }
            else {
                ret = 6;
            }
        }
        return ret;
    }
    /**
     * Requests the debug log from index, sent low byte first; index 300 (0x012C) gives {44, 0x2C,
     * 0x01}. An index outside 0..65535 returns 2 without sending. A missing device returns 5, as
     * the error log names it.
     */
    private int getDebugLOGDataInternal(String address, int index)
    {
        int ret;
        Log.d("GlanceProtocolService", "getDebugLOGDataInternal address=" + address);
        GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

        if (device == null) {
            Log.e("GlanceProtocolService", "getDebugLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            ret = 5;
        }
        else if((index >= 0) && (index <= 65535)) {
            byte[] cmdByte = new byte[]{44
                    , (byte) ((index)  & 0xff)           //index low byte
                    , (byte) ((index >> 8)& 0xff)        //index high byte
            };
            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                // receivedUartSentResponse runs before the write and updateUartSentTimeStamp after
                // it. Neither depends on what writeUARTData returns.
                device.receivedUartSentResponse();
                ret = writeUARTData(address, cmdByte);
                device.updateUartSentTimeStamp(10000L);

                // Removing message 1000 first keeps at most one queued, so each call restarts the
                // one-second delay.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }
        }
        else {
            ret = 2;
        }
        return ret;
    }
    public int clearDebugLOGData(String address)
    {
        int ret;
        Log.d("GlanceProtocolService", "clearDebugLOGData address:" + address);

        byte[] cmdByte = new byte[]{45
        };
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }


    /**
     * 0xEF is -17 as a Java byte, and the second byte is 0.
     */
    public int sendDummyCommand(String address)
    {
        int ret;
        Log.d("GlanceProtocolService", "sendDummyCommand:" + address);

        byte[] cmdByte = new byte[2];
        cmdByte[0] = (byte) 0xEF;
        cmdByte[1] = (byte) (0);

        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Only flag 0 or 1 is sent; anything else returns 2.
     */
    public int setAppConnectFinsih(String address, int flag)
    {
        int ret;
        Log.d("GlanceProtocolService", "setAppConnectFinsih:" + address);
        if((flag < 0) || (flag > 1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 12;
            cmdByte[1] = (byte)flag;

            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    /**
     * Age must be 5..99, the same range setUserDataProfile checks. An out-of-range age returns 2
     * without reading the version.
     */
    public int setAge(String address, int age)
    {
        int ret;
        if ((age < 5) || (age > 99)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 50;
            cmdByte[1] = (byte) (age);
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getAge(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 51;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * Only gender 0 or 1 is sent; anything else returns 2.
     */
    public int setGender(String address, int gender)
    {
        int ret;
        if((gender<0) || (gender>1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 48;
            cmdByte[1] = (byte) (gender);
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getGender(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 49;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * Only 0 or 1 is sent; anything else returns 2.
     */
    public int setHandArise(String address, int on)
    {
        int ret;
        if ((on < 0) || (on > 1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 68;
            cmdByte[1] = (byte) (on);
            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getHandArise(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 69;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * stepgoal must be 1000..65535, a tighter lower bound than the 1 that setUserDataProfile
     * allows.
     */
    public int setStepGoal(String address, int stepgoal)
    {
        int ret;
        if((stepgoal < 1000) || (stepgoal > 65535)) {
            ret = 2;
        }
        else {
            // low two bytes of the goal, little-endian
            byte[] data = ByteBuffer.allocate(4).putInt(stepgoal).array();
            byte[] cmdByte = new byte[3];
            cmdByte[0] = 62;
            cmdByte[1] = data[3];
            cmdByte[2] = data[2];

            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getStepGoal(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 63;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getFirmwareId(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 2;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * Only 0 or 1 is sent; anything else returns 2.
     */
    public int setProRunAutoDetectOn(String address, int on)
    {
        int ret;
        Log.d("GlanceProtocolService", "setProRunAutoDetectOn:" + address + "," + on);
        if((on < 0) || (on > 1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 70;
            cmdByte[1] = (byte)on;
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getProRunAutoDetectOn(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 71;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * type must be 0..5, the same range setMainGoal accepts; otherwise 2 is returned before the
     * version check.
     */
    public int setActivityGoal(String address, int type, int value)
    {
        int ret;
        if((type < 0) || (type > 5)) {
            ret = 2;
        }
        else {
            // low two bytes of the value, little-endian
            byte[] data = ByteBuffer.allocate(4).putInt(value).array();
            byte[] cmdByte = new byte[4];
            cmdByte[0] = 72;
            cmdByte[1] = (byte) type;
            cmdByte[2] = data[3];
            cmdByte[3] = data[2];
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    /**
     * type is not range checked here, unlike in setActivityGoal; only its low 8 bits are sent.
     */
    public int getActivityGoal(String address, int type)
    {
        int ret;
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 73;
        cmdByte[1] = (byte)type;

        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setMainGoal(String address, int type)
    {
        int ret;
        if((type < 0) || (type > 5)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 74;
            cmdByte[1] = (byte)type;
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getMainGoal(String address)
    {
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 75;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * mode is not range checked; the byte cast keeps only its low 8 bits, so 256 sends 0.
     */
    public int setMPUMode(String address, int mode)
    {
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 47;
        cmdByte[1] = (byte)mode;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getMPUMode(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 46;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int resetStationaryCount(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 85;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getNorFlashTimestamp(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 87;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * mode is not range checked; the byte cast keeps only its low 8 bits.
     */
    public int setPostureMountMode(String address, int mode)
    {
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 88;
        cmdByte[1] = (byte)mode;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getPostureMountMode(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 89;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * The second byte is never set, so it stays 0, as Java zero-fills new arrays.
     */
    public int getExactVoltage(String address)
    {
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 90;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * As in getExactVoltage, the second byte stays 0.
     */
    public int getMPUZ_Axis(String address)
    {
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 91;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * As in getExactVoltage, the second byte stays 0.
     */
    public int getCanReadJedec(String address)
    {
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 92;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getSPIWhoami(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 80;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getNorFlashDataSize(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 81;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getNorFlashData(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 82;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getSupportedStreamMode(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 83;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getMpuConfig(String address)
    {
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 84;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * Sends four alarms of 4 bytes each, in the order hour, minute, second, enable. mAlarm must
     * hold at least 4 entries. The values are not range checked and only their low 8 bits are
     * sent.
     */
    public int setUserDataAlarm(String address, GlanceStatus.AlarmResult alarmResult){
        byte[] cmdByte = new byte[17];
        cmdByte[0] = 96;//set alarm
        cmdByte[1] = (byte)(alarmResult.mAlarm[0].mHour);
        cmdByte[2] = (byte)(alarmResult.mAlarm[0].mMin);
        cmdByte[3] = (byte)(alarmResult.mAlarm[0].mSecond);
        cmdByte[4] = (byte)(alarmResult.mAlarm[0].mEnable);
        cmdByte[5] = (byte)(alarmResult.mAlarm[1].mHour);
        cmdByte[6] = (byte)(alarmResult.mAlarm[1].mMin);
        cmdByte[7] = (byte)(alarmResult.mAlarm[1].mSecond);
        cmdByte[8] = (byte)(alarmResult.mAlarm[1].mEnable);
        cmdByte[9] = (byte)(alarmResult.mAlarm[2].mHour);
        cmdByte[10] = (byte)(alarmResult.mAlarm[2].mMin);
        cmdByte[11] = (byte)(alarmResult.mAlarm[2].mSecond);
        cmdByte[12] = (byte)(alarmResult.mAlarm[2].mEnable);
        cmdByte[13] = (byte)(alarmResult.mAlarm[3].mHour);
        cmdByte[14] = (byte)(alarmResult.mAlarm[3].mMin);
        cmdByte[15] = (byte)(alarmResult.mAlarm[3].mSecond);
        cmdByte[16] = (byte)(alarmResult.mAlarm[3].mEnable);

        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getUserDataAlarm(String address){
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 97;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * Fields are checked in order, and the first one out of range returns 2 before the version is
     * read. Two-byte fields go low byte first, and bytes 6 to 10 are always zero.
     */
    public int setUserDataProfile(String address, GlanceStatus.UserData2Profile userData2Profile){
        int ret;
        if ((userData2Profile.mAge < 5) || (userData2Profile.mAge > 99)) {
            ret = 2;
        }
        else if((userData2Profile.mHeight < 1) || (userData2Profile.mHeight > 65535)){
            ret = 2;
        }
        else if((userData2Profile.mWeight < 1) || (userData2Profile.mWeight > 65535)){
            ret = 2;
        }
        else if((userData2Profile.mMainGoal < 0)
            || (userData2Profile.mMainGoal > 5)){
            ret = 2;
        }
        else if((userData2Profile.mOledBrightness < 0)
            || (userData2Profile.mOledBrightness > 3)){
            ret = 2;
        }
        else if((userData2Profile.mCaloriesGoal < 1)
            || (userData2Profile.mCaloriesGoal > 65535)){
            ret = 2;
        }
        else if((userData2Profile.mStepGoal < 1)
            || (userData2Profile.mStepGoal > 65535)){
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[17];
            cmdByte[0] = 98;
            cmdByte[1] = (byte) ((userData2Profile.mWeight) & 0xff);
            cmdByte[2] = (byte) ((userData2Profile.mWeight >> 8) & 0xff);
            cmdByte[3] = (byte) ((userData2Profile.mHeight) & 0xff);
            cmdByte[4] = (byte) ((userData2Profile.mHeight >> 8) & 0xff);
            cmdByte[5] = (byte) userData2Profile.mAge;
            cmdByte[6] = (byte) (0);
            cmdByte[7] = (byte) (0);
            cmdByte[8] = (byte) (0);
            cmdByte[9] = (byte) (0);
            cmdByte[10] = (byte)(0);
            // The main goal is split across two bytes. Its bits 0-1 go to bits 6-7 here, and its
            // bit 2 goes to bit 0 of Setting 1. For goal 5 (binary 101) this byte is 0x40 and
            // Setting 1 gets bit 0 set.
            cmdByte[11] = (byte) ((userData2Profile.mMainGoal & 3) << 6);//main goal bits 0-1 in bit 6-7

            //Setting 1
            //bit 7: gender, bit 6: unit, bit 5: time format, bit 4: view watch, bit 3-2: OLED brightness, bit 1: auto detect pro run, bit 0: main goal bit 2
            int mCmdUserDataSetting1 = 0;
            // Each flag is set only when its field equals exactly 1; any other value leaves the
            // bit clear. Example: gender 1, unit 0, time format 1, view watch 0, brightness 2,
            // auto detect 1 and main goal 5 give 0x80|0x20|0x08|0x02|0x01 = 0xAB.
            mCmdUserDataSetting1 |= (userData2Profile.mGender == 1) ? 0x80 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mUnit == 1) ? 0x40 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mTimeFormat == 1) ? 0x20 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mViewWatch == 1) ? 0x10 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mOledBrightness & 3) << 2;
            mCmdUserDataSetting1 |= (userData2Profile.mMainGoal & 4) >> 2;
            mCmdUserDataSetting1 |= (userData2Profile.mAutoDetectProrun == 1) ? 0x2 : 0;
            cmdByte[12] = (byte) mCmdUserDataSetting1;

            cmdByte[13] = (byte) (userData2Profile.mCaloriesGoal & 0xff);
            cmdByte[14] = (byte) ((userData2Profile.mCaloriesGoal >> 8) & 0xff);
            cmdByte[15] = (byte) (userData2Profile.mStepGoal & 0xff);
            cmdByte[16] = (byte) ((userData2Profile.mStepGoal >> 8) & 0xff);

            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getUserDataProfile(String address){
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 99;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Each goal must be 1..65535 so it fits in two bytes, sent low byte first; 5000 (0x1388) goes
     * out as 0x88, 0x13. The first failing check returns 2.
     */
    public int setUserDataGoal(String address, GlanceStatus.UserData3Goal userData3Goal){
        int ret;

        if ((userData3Goal.mWalkDistanceGoal < 1) || (userData3Goal.mWalkDistanceGoal > 65535)) {
            ret = 2;
        }
        else if ((userData3Goal.mWalkDurationGoal < 1) || (userData3Goal.mWalkDurationGoal > 65535)) {
            ret = 2;
        }
        else if ((userData3Goal.mRunDistanceGoal < 1) || (userData3Goal.mRunDistanceGoal > 65535)) {
            ret = 2;
        }
        else if ((userData3Goal.mRunDurationGoal < 1) || (userData3Goal.mRunDurationGoal > 65535)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[9];
            cmdByte[0] = 100;
            cmdByte[1] = (byte) ((userData3Goal.mWalkDistanceGoal) & 0xff);
            cmdByte[2] = (byte) ((userData3Goal.mWalkDistanceGoal >> 8) & 0xff);
            cmdByte[3] = (byte) ((userData3Goal.mWalkDurationGoal) & 0xff);
            cmdByte[4] = (byte) ((userData3Goal.mWalkDurationGoal >> 8) & 0xff);
            cmdByte[5] = (byte) ((userData3Goal.mRunDistanceGoal) & 0xff);
            cmdByte[6] = (byte) ((userData3Goal.mRunDistanceGoal >> 8) & 0xff);
            cmdByte[7] = (byte) ((userData3Goal.mRunDurationGoal) & 0xff);
            cmdByte[8] = (byte) ((userData3Goal.mRunDurationGoal >> 8) & 0xff);

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getUserDataGoal(String address){
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 101;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * Replaces the single shared listener; passing null leaves none set.
     */
    public void setOnUartReceivedListener(OnUartReceivedListener listener)
    {
        OnUartReceivedListener = listener;
    }
}
