package com.ralvinor.bleframework;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Parses the band's UART replies (notifications on C0001002) into GlanceStatus results.
 *
 * <pre>
 * Reply layout. Numbers are little-endian and unsigned unless marked s (signed); times are UTC
 * seconds since 1970 (the parser turns them into ms). "len" is the least length with status 0.
 *
 * Every reply: [0] the command byte it answers, [1] status = GlanceStatus.ErrorResponse ordinal
 * (0 none, 5 low battery, 6 not supported, 10 busy, ...; 11 and up read as ERROR_UNKNOWN).
 * A reply with status != 0 needs no further bytes; a status-0 reply shorter than len gives
 * ERROR_INCORRECT_RESPONSE_LEN.
 *
 * Status only (len 2): 03 04 07 0C 0D 0F 12 14 16 18 1B 20 21 23 25 2B 2D 2F 30 32 34 36 38 3A
 *                      3C 3E 40 44 46 48 4A 52 55 58 60 62 64 EF FF
 * cmd      len   payload
 * 00       3     [2] protocol version (the band sends 1)
 * 01       10    [2] fw major, [3] fw minor, [4-5] build, [6] algorithm major, [7] algorithm minor,
 *                [8] bootloader major, [9] bootloader minor
 * 02       2+n   [2..] firmware ID, UTF-8, n >= 0
 * 05       16    [2] face number, [3] result (1 = success), [4-5] avg X s, [6-7] avg Y s,
 *                [8-9] avg Z s, [10-11] deviation X s, [12-13] deviation Y s, [14-15] deviation Z s
 * 0E       4     [2] battery level %, [3] BatteryStatus (0 not charging, 1 low, 2 charging, 3 full)
 * 10, 57   8     [2] year - 2016, [3] month, [4] day, [5] hour, [6] minute, [7] second (as set 0F)
 * 17, 19   15    [2-3] offset X s, [4-5] offset Y s, [6-7] offset Z s, [8-9] scale X s,
 *                [10-11] scale Y s, [12-13] scale Z s, [14] calibrated (1 = yes)
 * 1 byte   3     [2]: 06 finish-calibration result, 08 power mode, 09 connection interval now in
 *                force (1|2), 0A connection interval (1|2), 22 auto walk, 26 brown out, 2E MPU mode,
 *                31 gender, 33 age, 39 time format (0 12 h, 1 24 h), 3B unit (0 US, 1 UK = metric),
 *                3D brightness, 45 hand arise, 47 pro-run auto detect, 4B main goal, 50 SPI whoami,
 *                59 posture mount mode, 5C can read JEDEC; 28 TX power dBm s
 * 2 bytes  4     [2-3]: 24 cold boot count, 35 weight, 37 height, 3F step goal, 41 calorie goal,
 *                5A voltage mV; 5B MPU Z axis s
 * 4 bytes  6     [2-5]: 29 step count, 51 NOR flash data size
 * 27, 2A   2+n   [2..] one value per byte (pstorage data, pstorage log info)
 * 49       5     [2] goal type, [3-4] value (as set 48)
 * 53       2+n   [2..] one GlanceStatus.StreamMode ordinal per byte
 * 54       10    [2] low power (1 = yes), [3] has gyro (1 = yes), [4-5] frequency Hz,
 *                [6-7] accel scale g, [8-9] gyro scale dps
 * 61       18    alarm i = 0..3: [2+4i] hour, [3+4i] minute, [4+4i] second, [5+4i] enable (as set 60)
 * 63       18    as set 62: [2-3] weight, [4-5] height, [6] age, [7-11] 0, [12] bits 7-6 = main goal
 *                bits 1-0, [13] bit 7 gender, 6 unit, 5 time format, 4 view watch, 3-2 brightness,
 *                1 pro-run auto detect, 0 main goal bit 2, [14-15] calorie goal, [16-17] step goal
 * 65       10    [2-3] walk distance, [4-5] walk duration, [6-7] run distance, [8-9] run duration
 *                (as set 64)
 * FF       2+n   [2..] BLE ID, the band's address (an FF reply is dispatched as getBLEID's; the
 *                device-name replies are unreached)
 *
 * Logs, several packets: 11 activity, 13 sleep, 15 pro-run, 1A posture, 2C debug.
 *   packet: [0] cmd, [1] status, [2-3] seq from 0, [4-5] total packets of the log, [6..] payload
 *   (any length; 14 bytes fill a 20-byte notification). A status != 0 ends the transfer with it.
 *   The packet with seq >= total - 1 closes a pass (total 0 = empty log, one packet with seq 0).
 *   If a seq is missing then, the app sends "cmd idxLo idxHi" and the band sends again from seq
 *   (idx-1)*4 for 11 and 13, (idx-1)*2 for 15, idx for 1A and 2C, up to the end; idx 0 (the
 *   first request) is the whole log.
 *   The payloads in seq order are one run of fixed-size records; a partial tail is ignored:
 *   11 (17): [0-3] start, [4-7] end, [8] SportType (0 walk, 1 run, 3 summary), [9-10] count,
 *            [11-12] duration min, [13-14] calories, [15-16] distance
 *   13 (13): [0-3] start, [4-7] end, [8-9] avg RMS, [10-11] max RMS, [12] flags
 *   15 (21): [0-3] start, [4-7] end, [8] ProRunSportType (1 walk: walk list; 0, 2, 3: run list),
 *            [9-10] steps, [11-12] cadence, [13-14] sum, [15-16] avg peak, [17-18] avg valley,
 *            [19] session id (from 0, no gaps), [20] flags
 *   1A (26): [0-3] start, [4-7] end, [8-23] 16 posture second counts, [24] session id (from 0,
 *            no gaps), [25] flags
 *   2C (26): [0-3] bootup time, [4-5] build, [6-7] error code, [8-9] line, [10-25] file name,
 *            ASCII, NUL-padded
 *   flags: bit 0 first record of its session, bit 1 last record of its session.
 *   Ack stamp: bytes [0-3] of the last record of 11/13/15/1A, sent back by 12/14/16/1B; none for
 *   a log without records.
 * FF voltage log (unreached): log packets, each holding whole 7-byte records [0] month, [1] day,
 *   [2] hour, [3-4] ADC, [5-6] mV; no gap check.
 * </pre>
 */
class GlanceProtocol extends Protocol {

    private static final GlanceStatus.ErrorResponse OK = GlanceStatus.ErrorResponse.ERROR_NONE;

    private final GlanceStatus mStatus = new GlanceStatus();

    private long le(byte[] b, int i, int n) {
        long v = 0;
        for (int k = n - 1; k >= 0; k--)
            v = (v << 8) | ub(b[i + k]);
        return v;
    }

    private GlanceStatus.ErrorResponse check(byte[] d, int len) {
        GlanceStatus.ErrorResponse[] all = GlanceStatus.ErrorResponse.values();
        if (d.length < 2)
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        if (d[1] != 0)
            return ub(d[1]) < all.length ? all[ub(d[1])] : GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        return d.length < len ? GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN : OK;
    }

    private GlanceStatus.IntegerResult integer(byte[] d, int n) {
        GlanceStatus.IntegerResult r = mStatus.new IntegerResult();
        r.mRet = check(d, 2 + n);
        if (r.mRet == OK)
            r.mValue = (int) le(d, 2, n);
        return r;
    }

    private GlanceStatus.IntegerArrayResult values(byte[] d) {
        GlanceStatus.IntegerArrayResult r = mStatus.new IntegerArrayResult();
        r.mRet = check(d, 2);
        if (r.mRet == OK) {
            r.mIntegerArray = new int[d.length - 2];
            for (int i = 2; i < d.length; i++)
                r.mIntegerArray[i - 2] = ub(d[i]);
        }
        return r;
    }

    private GlanceStatus.DateTime dateTime(byte[] d) {
        GlanceStatus.DateTime r = mStatus.new DateTime();
        r.mRet = check(d, 8);
        if (r.mRet == OK) {
            r.mYear = ub(d[2]);
            r.mMonth = ub(d[3]);
            r.mDay = ub(d[4]);
            r.mHour = ub(d[5]);
            r.mMin = ub(d[6]);
            r.mSecond = ub(d[7]);
        }
        return r;
    }

    private GlanceStatus.CalibrationData calibration(byte[] d) {
        GlanceStatus.CalibrationData r = mStatus.new CalibrationData();
        r.mRet = check(d, 15);
        if (r.mRet == OK) {
            r.mOffsetX = (short) le(d, 2, 2);
            r.mOffsetY = (short) le(d, 4, 2);
            r.mOffsetZ = (short) le(d, 6, 2);
            r.mScaleX = (short) le(d, 8, 2);
            r.mScaleY = (short) le(d, 10, 2);
            r.mScaleZ = (short) le(d, 12, 2);
            r.mIsCalibrated = d[14] == 1;
        }
        return r;
    }

    // Puts one log packet at its seq in raw, which holds one slot per packet of the log.
    private ArrayList<GlanceStatus.RawData> store(ArrayList<GlanceStatus.RawData> raw, byte[] d) {
        int seq = (int) le(d, 2, 2);
        int total = (int) le(d, 4, 2);
        if (raw == null || raw.size() != total)
            raw = new ArrayList<GlanceStatus.RawData>(Collections.<GlanceStatus.RawData>nCopies(total, null));
        if (seq < total) {
            GlanceStatus.RawData r = mStatus.new RawData();
            r.mSeq = seq;
            r.rawData = Arrays.copyOfRange(d, 6, d.length);
            raw.set(seq, r);
        }
        return raw;
    }

    private boolean last(byte[] d) {
        return le(d, 2, 2) + 1 >= le(d, 4, 2);
    }

    private byte[] join(ArrayList<GlanceStatus.RawData> raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (GlanceStatus.RawData r : raw)
            out.write(r.rawData, 0, r.rawData.length);
        return out.toByteArray();
    }

    // The start time of the last record, zero-padded to the length the ack stamp setter takes.
    private byte[] stamp(byte[] b, int size, int len) {
        byte[] s = new byte[len];
        System.arraycopy(b, (b.length / size - 1) * size, s, 0, 4);
        return s;
    }

    // First seq with no packet yet; 0 before any packet, -1 when none is missing.
    public int getMissedSeq(ArrayList<GlanceStatus.RawData> raw) {
        return raw == null ? 0 : raw.indexOf(null);
    }

    public GlanceStatus.LogData parseReplyGetLogDataPacket(byte[] d, GlanceDeviceList.GlanceDevice dev, int ver) {
        GlanceStatus.LogData l = dev.getLogData();
        l.mMissedSeq = -1;
        l.mRet = check(d, 6);
        if (l.mRet != OK)
            return l;
        l.RawDataArray = store(l.RawDataArray, d);
        l.mCurrentLogIndex = (int) le(d, 2, 2) + 1;
        if (!last(d))
            return null;
        l.mMissedSeq = getMissedSeq(l.RawDataArray);
        if (l.mMissedSeq != -1)
            return l;
        byte[] b = join(l.RawDataArray);
        l.mWalkSportDataArray = new ArrayList<GlanceStatus.SportData>();
        l.mRunSportDataArray = new ArrayList<GlanceStatus.SportData>();
        l.mSummaryDataArray = new ArrayList<GlanceStatus.SportData>();
        for (int i = 0; i + 17 <= b.length; i += 17) {
            GlanceStatus.SportData s = mStatus.new SportData();
            s.mStartUTCTime = le(b, i, 4) * 1000;
            s.mEndUTCTime = le(b, i + 4, 4) * 1000;
            s.mSportType = GlanceStatus.SportType.values()[b[i + 8]];
            s.mCount = (int) le(b, i + 9, 2);
            s.mDuration = (int) le(b, i + 11, 2);
            s.mCalories = (int) le(b, i + 13, 2);
            s.mDistance = (int) le(b, i + 15, 2);
            (b[i + 8] == 0 ? l.mWalkSportDataArray : b[i + 8] == 1 ? l.mRunSportDataArray : l.mSummaryDataArray).add(s);
        }
        if (b.length >= 17)
            dev.setAckTimeStamp(stamp(b, 17, 4));
        return l;
    }

    public GlanceStatus.SleepLogData parseReplyGetSleepLogDataPacket(byte[] d, GlanceDeviceList.GlanceDevice dev, int ver) {
        GlanceStatus.SleepLogData l = dev.getSleepLogData();
        l.mMissedSeq = -1;
        l.mRet = check(d, 6);
        if (l.mRet != OK)
            return l;
        l.RawDataArray = store(l.RawDataArray, d);
        l.mCurrentLogIndex = (int) le(d, 2, 2) + 1;
        if (!last(d))
            return null;
        l.mMissedSeq = getMissedSeq(l.RawDataArray);
        if (l.mMissedSeq != -1)
            return l;
        byte[] b = join(l.RawDataArray);
        l.mSleepSportDataArray = new ArrayList<GlanceStatus.SleepData>();
        for (int i = 0; i + 13 <= b.length; i += 13) {
            GlanceStatus.SleepData s = mStatus.new SleepData();
            s.mStartUTCTime = le(b, i, 4) * 1000;
            s.mEndUTCTime = le(b, i + 4, 4) * 1000;
            s.setSleepStatus(le(b, i + 8, 2), le(b, i + 10, 2));
            s.mFirstRecordInSession = (b[i + 12] & 1) != 0;
            s.mEndRecordInSession = (b[i + 12] & 2) != 0;
            l.mSleepSportDataArray.add(s);
        }
        l.postProcessSleepData();
        if (b.length >= 13)
            dev.setAckSleepTimeStamp(stamp(b, 13, 4));
        return l;
    }

    public GlanceStatus.ProRunLogData parseReplyGetProRunLogDataPacket(byte[] d, GlanceDeviceList.GlanceDevice dev, int ver) {
        GlanceStatus.ProRunLogData l = dev.getProRunLogData();
        l.mMissedSeq = -1;
        l.mRet = check(d, 6);
        if (l.mRet != OK)
            return l;
        l.RawDataArray = store(l.RawDataArray, d);
        l.mCurrentLogIndex = (int) le(d, 2, 2) + 1;
        if (!last(d))
            return null;
        l.mMissedSeq = getMissedSeq(l.RawDataArray);
        if (l.mMissedSeq != -1)
            return l;
        byte[] b = join(l.RawDataArray);
        l.mWalkProRunDataArray = new ArrayList<GlanceStatus.ProRunData>();
        l.mRunProRunDataArray = new ArrayList<GlanceStatus.ProRunData>();
        for (int i = 0; i + 21 <= b.length; i += 21) {
            GlanceStatus.ProRunData p = mStatus.new ProRunData();
            p.mStartUTCTime = le(b, i, 4) * 1000;
            p.mEndUTCTime = le(b, i + 4, 4) * 1000;
            p.setValues(GlanceStatus.ProRunSportType.values()[b[i + 8]], le(b, i + 9, 2), le(b, i + 11, 2),
                    le(b, i + 13, 2), le(b, i + 15, 2), le(b, i + 17, 2));
            p.mSessionId = ub(b[i + 19]);
            p.mFirstRecordInSession = (b[i + 20] & 1) != 0;
            p.mEndRecordInSession = (b[i + 20] & 2) != 0;
            (b[i + 8] == 1 ? l.mWalkProRunDataArray : l.mRunProRunDataArray).add(p);
        }
        l.postProcessProRunData();
        if (b.length >= 21)
            dev.setAckProRunTimeStamp(stamp(b, 21, 8));
        return l;
    }

    public GlanceStatus.PostureLogData parseReplyGetPostureLogDataPacket(byte[] d, GlanceDeviceList.GlanceDevice dev, int ver) {
        GlanceStatus.PostureLogData l = dev.getPostureLogData();
        l.mMissedSeq = -1;
        l.mRet = check(d, 6);
        if (l.mRet != OK)
            return l;
        l.mRawDataArray = store(l.mRawDataArray, d);
        l.mCurrentLogIndex = (int) le(d, 2, 2) + 1;
        if (!last(d))
            return null;
        l.mMissedSeq = getMissedSeq(l.mRawDataArray);
        if (l.mMissedSeq != -1)
            return l;
        byte[] b = join(l.mRawDataArray);
        l.mPostureDataArray = new ArrayList<GlanceStatus.PostureData>();
        for (int i = 0; i + 26 <= b.length; i += 26) {
            GlanceStatus.PostureData p = mStatus.new PostureData();
            p.mStartUTCTime = le(b, i, 4) * 1000;
            p.mEndUTCTime = le(b, i + 4, 4) * 1000;
            p.setValue(Arrays.copyOfRange(b, i + 8, i + 24));
            p.mSessionId = ub(b[i + 24]);
            p.mFirstRecordInSession = (b[i + 25] & 1) != 0;
            p.mEndRecordInSession = (b[i + 25] & 2) != 0;
            l.mPostureDataArray.add(p);
        }
        l.postProcessPostureData();
        if (b.length >= 26)
            dev.setAckPostureTimeStamp(stamp(b, 26, 16));
        return l;
    }

    public GlanceStatus.DebugLogData parseReplyGetDebugLogDataPacket(byte[] d, GlanceDeviceList.GlanceDevice dev, int ver) {
        GlanceStatus.DebugLogData l = dev.getDebugLogData();
        l.mMissedSeq = -1;
        l.mRet = check(d, 6);
        if (l.mRet != OK)
            return l;
        l.RawDataArray = store(l.RawDataArray, d);
        l.mCurrentLogIndex = (int) le(d, 2, 2) + 1;
        if (!last(d))
            return null;
        l.mMissedSeq = getMissedSeq(l.RawDataArray);
        if (l.mMissedSeq != -1)
            return l;
        byte[] b = join(l.RawDataArray);
        l.mDebugLogDataArray = new ArrayList<GlanceStatus.DebugData>();
        for (int i = 0; i + 26 <= b.length; i += 26) {
            GlanceStatus.DebugData g = mStatus.new DebugData();
            g.setRcvTimeStamp(System.currentTimeMillis());
            g.setBootupTime((int) le(b, i, 4));
            g.setBuildNumber((int) le(b, i + 4, 2));
            g.setErrorCode((int) le(b, i + 6, 2));
            g.setLineNumber((int) le(b, i + 8, 2));
            g.setFileName(new String(b, i + 10, 16, StandardCharsets.US_ASCII).trim());
            l.mDebugLogDataArray.add(g);
        }
        l.isDone = true;
        return l;
    }

    public GlanceStatus.VoltageLogData parseReplyGetVoltageLog(byte[] d, GlanceDeviceList.GlanceDevice dev) {
        GlanceStatus.VoltageLogData l = dev.getVoltageLogData();
        l.mRet = check(d, 6);
        if (l.mRet == OK) {
            for (int i = 6; i + 7 <= d.length; i += 7) {
                GlanceStatus.VoltageData v = mStatus.new VoltageData();
                v.mMonth = ub(d[i]);
                v.mDay = ub(d[i + 1]);
                v.mHour = ub(d[i + 2]);
                v.mADC = (int) le(d, i + 3, 2);
                v.mMilliVoltage = (int) le(d, i + 5, 2);
                l.mVoltageLogDataArray.add(v);
            }
            if (!last(d))
                return null;
        }
        l.isDone = true;
        dev.resetVoltageLogData();
        return l;
    }

    public GlanceStatus.ProtocolVersionResult parseReplyProtocolVersion(byte[] d, int ver) {
        GlanceStatus.ProtocolVersionResult r = mStatus.new ProtocolVersionResult();
        r.mRet = check(d, 3);
        if (r.mRet == OK)
            r.mProtocolVersion = ub(d[2]);
        return r;
    }

    public GlanceStatus.FirmwareVersionResult parseReplyGetFirmwareVersionPacket(byte[] d, int ver) {
        GlanceStatus.FirmwareVersionResult r = mStatus.new FirmwareVersionResult();
        r.mRet = check(d, 10);
        if (r.mRet == OK) {
            r.mFirmwareVersion = mStatus.new FirmwareVersion();
            r.mFirmwareVersion.setFirmwareMajorVersion(ub(d[2]));
            r.mFirmwareVersion.setFirmwareMinorVersion(ub(d[3]));
            r.mFirmwareVersion.setBuildNumber((int) le(d, 4, 2));
            r.mFirmwareVersion.setAlgorithmMajorNumber(ub(d[6]));
            r.mFirmwareVersion.setAlgorithmMinorNumber(ub(d[7]));
            r.mFirmwareVersion.setBootloaderMajorNumber(ub(d[8]));
            r.mFirmwareVersion.setBootloaderMinorNumber(ub(d[9]));
        }
        return r;
    }

    public GlanceStatus.ByteArrayResult parseReplyGetFirmwareIdPacket(byte[] d, int ver) {
        GlanceStatus.ByteArrayResult r = mStatus.new ByteArrayResult();
        r.mRet = check(d, 2);
        if (r.mRet == OK)
            r.byteArray = Arrays.copyOfRange(d, 2, d.length);
        return r;
    }

    public GlanceStatus.BLEID parseReplyGetBLEID(byte[] d, int ver) {
        GlanceStatus.BLEID r = mStatus.new BLEID();
        r.mRet = check(d, 2);
        if (r.mRet == OK)
            r.bleId = Arrays.copyOfRange(d, 2, d.length);
        return r;
    }

    public GlanceStatus.DeviceName parseReplyGetDeviceNamePacket(byte[] d, int ver) {
        GlanceStatus.DeviceName r = mStatus.new DeviceName();
        r.mRet = check(d, 2);
        if (r.mRet == OK)
            r.deviceName = Arrays.copyOfRange(d, 2, d.length);
        return r;
    }

    public GlanceStatus.CalibrationFaceResult parseReplyCalibrateFaceN(byte[] d, int ver) {
        GlanceStatus.CalibrationFaceResult r = mStatus.new CalibrationFaceResult();
        r.mRet = check(d, 16);
        if (r.mRet == OK) {
            r.mFaceNumber = (short) ub(d[2]);
            r.mOperateResult = (short) ub(d[3]);
            r.mAvgX = (short) le(d, 4, 2);
            r.mAvgY = (short) le(d, 6, 2);
            r.mAvgZ = (short) le(d, 8, 2);
            r.mDeviationX = (short) le(d, 10, 2);
            r.mDeviationY = (short) le(d, 12, 2);
            r.mDeviationZ = (short) le(d, 14, 2);
        }
        return r;
    }

    public GlanceStatus.BatteryResult parseReplyGetBatteryLevel(byte[] d, int ver) {
        GlanceStatus.BatteryResult r = mStatus.new BatteryResult();
        r.mRet = check(d, 4);
        if (r.mRet == OK) {
            r.batteryLevel = ub(d[2]);
            r.batteryStatus = GlanceStatus.BatteryStatus.values()[d[3]];
        }
        return r;
    }

    public GlanceStatus.DateTime parseReplyGetDateTimePacket(byte[] d, int ver) {
        return dateTime(d);
    }

    public GlanceStatus.DateTime parseReplyGetNorFlashTimestamp(byte[] d, int ver) {
        return dateTime(d);
    }

    public GlanceStatus.CalibrationData parseReplyGetLPCalibrationData(byte[] d, int ver) {
        return calibration(d);
    }

    public GlanceStatus.CalibrationData parseReplyGetFIFOCalibrationData(byte[] d, int ver) {
        return calibration(d);
    }

    public GlanceStatus.TimeFormatResult parseReplyGetTimeFormatPacket(byte[] d, int ver) {
        GlanceStatus.TimeFormatResult r = mStatus.new TimeFormatResult();
        r.mRet = check(d, 3);
        if (r.mRet == OK)
            r.mTimeFormat = GlanceStatus.TimeFormat.values()[d[2]];
        return r;
    }

    public GlanceStatus.UnitOfMeasureResult parseReplyGetUnitPacket(byte[] d, int ver) {
        GlanceStatus.UnitOfMeasureResult r = mStatus.new UnitOfMeasureResult();
        r.mRet = check(d, 3);
        if (r.mRet == OK)
            r.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.values()[d[2]];
        return r;
    }

    public GlanceStatus.IntegerArrayResult parseReplyGetPstorageData(byte[] d, int ver) {
        return values(d);
    }

    public GlanceStatus.IntegerArrayResult getPstorageLogInfo(byte[] d, int ver) {
        return values(d);
    }

    public GlanceStatus.IntegerArrayResult parseReplyGetActivityGoalPacket(byte[] d, int ver) {
        GlanceStatus.IntegerArrayResult r = mStatus.new IntegerArrayResult();
        r.mRet = check(d, 5);
        if (r.mRet == OK)
            r.mIntegerArray = new int[] { ub(d[2]), (int) le(d, 3, 2) };
        return r;
    }

    public GlanceStatus.SupportedStreamModeResult parseReplyGetSupportedStreamMode(byte[] d, int ver) {
        GlanceStatus.SupportedStreamModeResult r = mStatus.new SupportedStreamModeResult();
        r.mRet = check(d, 2);
        if (r.mRet == OK)
            for (int i = 2; i < d.length; i++)
                r.mSupportedList.add(GlanceStatus.StreamMode.values()[d[i]]);
        return r;
    }

    public GlanceStatus.MpuConfigResult parseReplyGetMPUConfig(byte[] d, int ver) {
        GlanceStatus.MpuConfigResult r = mStatus.new MpuConfigResult();
        r.mRet = check(d, 10);
        if (r.mRet == OK) {
            r.mIsLowPower = d[2] == 1;
            r.mHasGyro = d[3] == 1;
            r.mFrequency = (int) le(d, 4, 2);
            r.mAccelScale = (int) le(d, 6, 2);
            r.mGyroScale = (int) le(d, 8, 2);
        }
        return r;
    }

    public GlanceStatus.UserData1AlarmResult parseReplyGetUserDataAlarmPacket(byte[] d, int ver) {
        GlanceStatus.UserData1AlarmResult r = mStatus.new UserData1AlarmResult();
        r.mRet = check(d, 18);
        if (r.mRet == OK)
            for (int i = 0; i < 4; i++) {
                GlanceStatus.Alarm a = r.mAlarmResult.mAlarm[i];
                a.mHour = ub(d[2 + 4 * i]);
                a.mMin = ub(d[3 + 4 * i]);
                a.mSecond = ub(d[4 + 4 * i]);
                a.mEnable = ub(d[5 + 4 * i]);
                a.mIndex = i;
            }
        return r;
    }

    public GlanceStatus.UserData2ProfileResult parseReplyGetUserData2ProfilePacket(byte[] d, int ver) {
        GlanceStatus.UserData2ProfileResult r = mStatus.new UserData2ProfileResult();
        r.mRet = check(d, 18);
        if (r.mRet == OK) {
            GlanceStatus.UserData2Profile p = r.mUserData2Profile;
            int s = ub(d[13]);
            p.mWeight = (int) le(d, 2, 2);
            p.mHeight = (int) le(d, 4, 2);
            p.mAge = ub(d[6]);
            p.mMainGoal = (ub(d[12]) >> 6) | ((s & 1) << 2);
            p.mGender = s >> 7;
            p.mUnit = (s >> 6) & 1;
            p.mTimeFormat = (s >> 5) & 1;
            p.mViewWatch = (s >> 4) & 1;
            p.mOledBrightness = (s >> 2) & 3;
            p.mAutoDetectProrun = (s >> 1) & 1;
            p.mCaloriesGoal = (int) le(d, 14, 2);
            p.mStepGoal = (int) le(d, 16, 2);
        }
        return r;
    }

    public GlanceStatus.UserData3GoalResult parseReplyGetUserDataGoalPacket(byte[] d, int ver) {
        GlanceStatus.UserData3GoalResult r = mStatus.new UserData3GoalResult();
        r.mRet = check(d, 10);
        if (r.mRet == OK) {
            r.mUserData3Goal.mWalkDistanceGoal = (int) le(d, 2, 2);
            r.mUserData3Goal.mWalkDurationGoal = (int) le(d, 4, 2);
            r.mUserData3Goal.mRunDistanceGoal = (int) le(d, 6, 2);
            r.mUserData3Goal.mRunDurationGoal = (int) le(d, 8, 2);
        }
        return r;
    }

    // Value replies: one-, two- or four-byte number at [2].

    public GlanceStatus.IntegerResult parseReplyFinishCalibration(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetPowerModePacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplySetConnectInterval(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetConnectInterval(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetAutoWalk(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetBrownOut(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetMPUPacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetGenderPacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetAgePacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetBrightnessPacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetHandArisePacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetPorRunAutoDetectOnPacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetMainGoalPacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetSPIWhoamiPacket(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetPostureMountMode(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetCanReadJedec(byte[] d, int ver) { return integer(d, 1); }
    public GlanceStatus.IntegerResult parseReplyGetColdBootCount(byte[] d, int ver) { return integer(d, 2); }
    public GlanceStatus.IntegerResult parseReplyGetWeightPacket(byte[] d, int ver) { return integer(d, 2); }
    public GlanceStatus.IntegerResult parseReplyGetHeightPacket(byte[] d, int ver) { return integer(d, 2); }
    public GlanceStatus.IntegerResult parseReplyGetStepGoalPacket(byte[] d, int ver) { return integer(d, 2); }
    public GlanceStatus.IntegerResult parseReplyGetCaloriesPacket(byte[] d, int ver) { return integer(d, 2); }
    public GlanceStatus.IntegerResult parseReplyGetExactVoltage(byte[] d, int ver) { return integer(d, 2); }
    public GlanceStatus.IntegerResult parseReplyGetStepCountPacket(byte[] d, int ver) { return integer(d, 4); }
    public GlanceStatus.IntegerResult parseReplyGetNorFlashDataSize(byte[] d, int ver) { return integer(d, 4); }

    public GlanceStatus.IntegerResult parseReplyGetTxPowerPacket(byte[] d, int ver) {
        GlanceStatus.IntegerResult r = integer(d, 1);
        r.mValue = (byte) r.mValue;
        return r;
    }

    public GlanceStatus.IntegerResult parseReplyGetMPUZ_Axis(byte[] d, int ver) {
        GlanceStatus.IntegerResult r = integer(d, 2);
        r.mValue = (short) r.mValue;
        return r;
    }

    // Status-only replies.

    public GlanceStatus.ErrorResponse parseReplyFactoryResetPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyShipmentModePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetPowerModePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyAppConnectionFinishPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyDFUModePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetDateTimePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetAckGetLogDataPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetAckSleepGetLogDataPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetAckProRunGetLogDataPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetSecondaryDisplay(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetAckPostureLogDataPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetBootupMode(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetAutoWalk(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyResetColdBootCold(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetBrownOut(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetIsCaled(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyClearDebugLogDataPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetMPUPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetGenderPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetAgePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetWeightPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetHeightPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetTimeFormatPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetUnitPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetBrightnessPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetStepGoalPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetCaloriesPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetHandArisePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetProRunAutoDetectOnPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetActivityGoalPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetMainGoalPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyGetNorFlashData(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplyResetStationaryCount(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetPostureMountMode(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplysetUserDataAlarmPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetUserData2ProfilePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetUserDataGoalPacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseSendDummyCommand(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetDeviceNamePacket(byte[] d, int ver) { return check(d, 2); }
    public GlanceStatus.ErrorResponse parseReplySetClubHeadSpeed(byte[] d, int ver) { return check(d, 2); }
}
