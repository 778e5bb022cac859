package com.ralvinor.glance.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Glance wrist band, the BLE device the app pairs with, for runs and tests under
 * Robolectric (test sources only). It plays only the band's side, through Robolectric's Bluetooth
 * shadows; the app's own BluetoothLeService does every scan and GATT call.
 * <ul>
 * <li>{@link #inRange()} turns the phone's Bluetooth on and advertises: a scan result named Glance_XXXX
 * whose manufacturer data carries normal boot mode, the button flag ({@link #pressButton}), protocol
 * version 1 and the band's MAC. Each advert takes the place of the band's earlier one among the
 * scanner's results, where it stays: a scan the app starts later finds the band too, and several bands
 * can be in range at once.</li>
 * <li>A connect gets the UART (C0000001: C0001001 write, C0001002 notify), RSC2 (C0000003: C0001004)
 * and motion stream (C0000002: C0001003) services with their CCCDs.</li>
 * <li>Each command written to C0001001 is answered by notifications on C0001002 in the layout of
 * com.ralvinor.bleframework.GlanceProtocol's class comment; logs go out in packets from the records
 * held and are cleared by the app's ack. With RSC2 notifications on, the running counters are sent
 * on C0001004 (19-byte layout) whenever they move.</li>
 * <li>After answering the DFU-mode command (0D) with enough battery, the band disconnects and
 * advertises as its DFU bootloader: GDFU_XXXX with the DFU service UUID, at the same address, in
 * place of its normal advert.</li>
 * </ul>
 * Its state is what the app wrote (clock, profile, alarms, goals, the engineering screen's settings),
 * its cold boot count, and what the runner gives it: walk, run, sleep, pro-run and posture sessions,
 * debug faults, the battery, the firmware version. A factory reset (03) clears the settings, logs and
 * counters.
 * {@link #commands()} lists every command the app wrote, in order.
 */
public class StandInBand {

    static final UUID UART = uuid("0001"), RX = uuid("1001"), TX = uuid("1002");
    static final UUID MOTION = uuid("0002"), STREAM = uuid("1003"), RSC = uuid("0003"), RSC_DATA = uuid("1004");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String mName;
    private final byte[] mMac = new byte[6];
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private boolean mButton;
    private int mBattery = 80;
    private boolean mCharging;
    // fw major, minor, build; algorithm major, minor; bootloader major, minor. Older than the app's asset.
    private final int[] mFirmware = {1, 1, 110, 1, 0, 1, 0};
    // LP calibration from the factory: offsets X Y Z, scales X Y Z, calibrated.
    private final int[] mCalibration = {0, 0, 0, 1000, 1000, 1000, 1};
    private long mClockOffset;                 // band clock minus wall clock, ms
    // 07 power mode, 21 auto walk, 25 brown out, 2F MPU mode, 58 posture mount mode, 60 62 64: payload as written
    private final Map<Integer, byte[]> mSettings = new HashMap<Integer, byte[]>();
    private final Map<Integer, List<byte[]>> mLogs = new HashMap<Integer, List<byte[]>>(); // 11 13 15 1A 2C: records
    // motion; walk steps, kcal, metres, minutes; run steps, kcal, metres, minutes
    private final int[] mCounters = new int[9];
    private int mColdBoots = 3;
    private int mDropSeq = -1;

    private final List<byte[]> mCommands = new ArrayList<byte[]>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mTx, mRsc;
    private boolean mRscOn;

    public StandInBand(String mac) {
        for (int i = 0; i < 6; i++)
            mMac[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        mName = "Glance_" + mac.substring(12, 14) + mac.substring(15);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** The phone's Bluetooth LE on, the band advertising; each connectGatt to it gets the band's GATT side. */
    public StandInBand inRange() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connected(gatt);
            }
        });
        advertise();
        return this;
    }

    /** Holds the band's button down (or lets it go): the advertisement changes at once. */
    public StandInBand pressButton(boolean pressed) {
        mButton = pressed;
        advertise();
        return this;
    }

    public StandInBand battery(int level, boolean charging) {
        mBattery = level;
        mCharging = charging;
        return this;
    }

    public StandInBand firmware(int major, int minor, int build) {
        mFirmware[0] = major;
        mFirmware[1] = minor;
        mFirmware[2] = build;
        return this;
    }

    /** The commands written to C0001001 so far, oldest first. */
    public List<byte[]> commands() {
        synchronized (mCommands) {
            return new ArrayList<byte[]>(mCommands);
        }
    }

    /** The next log sent leaves out packet seq, once. */
    public StandInBand dropPacketOnce(int seq) {
        mDropSeq = seq;
        return this;
    }

    /** A walk from startSec (UTC seconds): one activity record; the counters move on. */
    public StandInBand walk(long startSec, int minutes, int steps) {
        return activity(0, startSec, minutes, steps);
    }

    public StandInBand run(long startSec, int minutes, int steps) {
        return activity(1, startSec, minutes, steps);
    }

    /** A summary of a period from startSec: one activity record of type 3 with its calories and metres. */
    public StandInBand summary(long startSec, int minutes, int kcal, int metres) {
        log(0x11).add(pack("4412222", startSec, startSec + 60 * minutes, 3, 0, minutes, kcal, metres));
        return this;
    }

    /** A sleep from startSec: one 5-minute record per movement value (RMS; below 8 is restful). */
    public StandInBand sleep(long startSec, int... movement) {
        for (int i = 0; i < movement.length; i++)
            log(0x13).add(pack("44221", startSec + 300 * i, startSec + 300 * (i + 1), movement[i], movement[i],
                    flags(i, movement.length)));
        return this;
    }

    /** A pro-run session from startSec: one record a minute from its steps (below 140 a walk, else a run). */
    public StandInBand proRun(long startSec, int... stepsPerMinute) {
        int session = 0;
        for (byte[] r : log(0x15))
            session += r[20] & 1;
        for (int i = 0; i < stepsPerMinute.length; i++) {
            int s = stepsPerMinute[i];
            // avg valley: the minute's distance in tens of metres (the app reads it x 10 as m/min), stride as in activity()
            int valley = (int) ((long) s * profile(3, 17500) * (s < 140 ? 415 : 650) / 100000000);
            // "cadence": the seconds of data in the minute; sum: the minute's motion intensity, rising with the steps squared
            log(0x15).add(pack("4412222211", startSec + 60 * i, startSec + 60 * (i + 1), s < 140 ? 1 : 2, s, 60, s * s / 5, 0,
                    valley, session, flags(i, stepsPerMinute.length)));
        }
        return this;
    }

    /** A posture session from startSec: one 1-minute record per row of 16 posture second counts. */
    public StandInBand posture(long startSec, int[]... seconds) {
        int session = 0;
        for (byte[] r : log(0x1A))
            session += r[25] & 1;
        for (int i = 0; i < seconds.length; i++) {
            byte[] counts = new byte[16];
            for (int j = 0; j < seconds[i].length; j++)
                counts[j] = (byte) seconds[i][j];
            log(0x1A).add(join(pack("44", startSec + 60 * i, startSec + 60 * (i + 1)), counts,
                    pack("11", session, flags(i, seconds.length))));
        }
        return this;
    }

    /** A fault the firmware logged since bootSec: error code, source line and file (up to 16 chars). */
    public StandInBand debug(long bootSec, int code, int line, String file) {
        log(0x2C).add(join(pack("4222", bootSec, mFirmware[2], code, line),
                Arrays.copyOf(file.getBytes(StandardCharsets.US_ASCII), 16)));
        return this;
    }

    private StandInBand activity(int type, long start, int minutes, int steps) {
        // stride = height x 0.415 walking, x 0.65 running; kcal = kg x km x 0.5 walking, x 1 running
        int metres = (int) ((long) steps * profile(3, 17500) * (type == 0 ? 415 : 650) / 10000000);
        int kcal = (int) ((long) profile(1, 7500) * metres / (type == 0 ? 200000 : 100000));
        log(0x11).add(pack("4412222", start, start + 60 * minutes, type, steps, minutes, kcal, metres));
        int[] add = {steps, kcal, metres, minutes};
        for (int i = 0; i < 4; i++)
            mCounters[1 + 4 * type + i] += add[i];
        mCounters[0] = type == 0 ? 3 : 5;       // MotionState WALKING, RUNNING
        sendRsc();
        return this;
    }

    // Answers one command written to C0001001.
    private void answer(byte[] c) {
        int cmd = c[0] & 0xff;
        switch (cmd) {
            case 0x00: reply(cmd, pack("1", 1)); break;
            case 0x01: reply(cmd, pack("1121111", mFirmware[0], mFirmware[1], mFirmware[2], mFirmware[3], mFirmware[4],
                    mFirmware[5], mFirmware[6])); break;
            case 0x02: reply(cmd, "GL01".getBytes(StandardCharsets.US_ASCII)); break;
            case 0x03:                                                          // factory reset
                mSettings.clear();
                mLogs.clear();
                Arrays.fill(mCounters, 0);
                reply(cmd, new byte[0]);
                break;
            case 0x04: case 0x0C: case 0x20: case 0x52: case 0x55: reply(cmd, new byte[0]); break;
            case 0x05:                                                          // face n up: 1 g on its axis
                int[] g = new int[3];
                g[(c[1] - 1) / 2 % 3] = c[1] % 2 == 1 ? 1000 : -1000;
                reply(cmd, pack("11222222", c[1], 1, g[0], g[1], g[2], 4, 4, 4));
                break;
            case 0x06: case 0x0A: case 0x5C: reply(cmd, pack("1", 1)); break;  // done; low interval; JEDEC readable
            case 0x0D:
                send(pack("11", cmd, mBattery < 30 ? 5 : 0));                   // low battery: no DFU
                if (mBattery >= 30)
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            bootloader();
                        }
                    });
                break;
            case 0x0E: reply(cmd, pack("11", mBattery, mCharging ? (mBattery >= 100 ? 3 : 2) : mBattery < 20 ? 1 : 0)); break;
            case 0x0F:
                Calendar k = utc();
                k.clear();
                k.set(2016 + c[1], c[2] - 1, c[3], c[4], c[5], c[6]);
                mClockOffset = k.getTimeInMillis() - System.currentTimeMillis();
                reply(cmd, new byte[0]);
                break;
            case 0x10: case 0x57:                                               // 57: NOR flash timestamp
                Calendar n = clock();
                reply(cmd, pack("111111", n.get(Calendar.YEAR) - 2016, n.get(Calendar.MONTH) + 1, n.get(Calendar.DAY_OF_MONTH),
                        n.get(Calendar.HOUR_OF_DAY), n.get(Calendar.MINUTE), n.get(Calendar.SECOND)));
                break;
            case 0x17: case 0x19: reply(cmd, pack("2222221", mCalibration[0], mCalibration[1], mCalibration[2], mCalibration[3],
                    mCalibration[4], mCalibration[5], mCalibration[6])); break;
            case 0x11: case 0x13: case 0x15: case 0x1A: case 0x2C: sendLog(cmd, (int) le(c, 1, 2)); break;
            case 0x12: case 0x14: case 0x16: case 0x1B:
                for (Iterator<byte[]> i = log(cmd - 1).iterator(); i.hasNext(); )
                    if (le(i.next(), 0, 4) <= le(c, 1, 4))
                        i.remove();
                reply(cmd, new byte[0]);
                break;
            case 0x23: mColdBoots = 0; reply(cmd, new byte[0]); break;
            case 0x24: reply(cmd, pack("2", mColdBoots)); break;
            case 0x27: reply(cmd, setting(0x62)); break;                        // pstorage: the profile as stored
            case 0x2D: log(0x2C).clear(); reply(cmd, new byte[0]); break;
            case 0x50: reply(cmd, pack("1", 0x70)); break;                      // SPI whoami: MPU-6500
            case 0xFF: reply(cmd, mMac); break;                                 // BLE ID: the band's address
            case 0x51: reply(cmd, pack("4", 65536)); break;                     // NOR flash data size
            case 0x53: reply(cmd, pack("111111", 3, 4, 5, 6, 7, 8)); break;     // the NOR stream modes
            case 0x54: reply(cmd, pack("11222", 1, 1, 32, 4, 2000)); break;     // low power, gyro, 32 Hz, 4 g, 2000 dps
            case 0x5A: reply(cmd, pack("2", 3300 + 9 * mBattery)); break;       // mV, 4200 full
            case 0x5B: reply(cmd, pack("2", 1000)); break;                      // lying face up: 1 g
            case 0x07: case 0x21: case 0x25: case 0x2F: case 0x58: case 0x60: case 0x62: case 0x64:
                mSettings.put(cmd, Arrays.copyOfRange(c, 1, c.length));
                reply(cmd, new byte[0]);
                break;
            case 0x08: case 0x22: case 0x26: case 0x2E: case 0x59: case 0x61: case 0x63: case 0x65:
                reply(cmd, setting(cmd == 0x2E ? 0x2F : cmd - 1));              // as set
                break;
            default: send(pack("11", cmd, 6));                                   // command not supported
        }
    }

    // Sends log cmd from the packet that re-request index idx names (0: all), 14 bytes of records a packet.
    private void sendLog(int cmd, int idx) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] r : log(cmd))
            all.write(r, 0, r.length);
        byte[] b = all.toByteArray();
        int total = (b.length + 13) / 14;
        int from = cmd == 0x1A || cmd == 0x2C ? idx : idx == 0 ? 0 : (idx - 1) * (cmd == 0x15 ? 2 : 4);
        for (int seq = from; seq < Math.max(total, 1); seq++) {
            if (seq == mDropSeq) {
                mDropSeq = -1;
                continue;
            }
            byte[] part = Arrays.copyOfRange(b, Math.min(14 * seq, b.length), Math.min(14 * seq + 14, b.length));
            send(join(pack("1122", cmd, 0, seq, total), part));
        }
    }

    private void sendRsc() {
        if (!mRscOn)
            return;
        final int[] n = mCounters;
        Calendar k = clock();
        // resting: 24 kcal per kg a day, up to now on the band's clock
        int rest = profile(1, 7500) * (k.get(Calendar.HOUR_OF_DAY) * 60 + k.get(Calendar.MINUTE)) / 6000;
        final byte[] v = pack("1222222222", n[0], n[1], n[2], n[3] / 10, n[4], n[5], n[6], n[7] / 10, n[8], n[2] + n[6] + rest);
        notifyApp(mRsc, v);
    }

    private void reply(int cmd, byte[] payload) {
        send(join(pack("11", cmd, 0), payload));
    }

    private void send(byte[] packet) {
        notifyApp(mTx, packet);
    }

    private void notifyApp(final BluetoothGattCharacteristic c, final byte[] v) {
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback app = mApp;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                c.setValue(v);
                app.onCharacteristicChanged(gatt, c, v);
            }
        });
    }

    private void advertise() {
        byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        advertise(join(pack("111", 2, 0x01, 0x06), pack("11", name.length + 1, 0x09), name,
                pack("1121", 10, 0xFF, 0xFFFF, (mButton ? 0x10 : 0) | 1), mMac));
    }

    // After the DFU-mode reply the band drops the link and restarts as its DFU bootloader: at the same
    // address, named GDFU_XXXX, advertising the DFU service UUID (128-bit list, little-endian) and no
    // manufacturer data. The firmware transfer itself is not played.
    private void bootloader() {
        shadowOf(mGatt).notifyDisconnection(device.getAddress());
        byte[] name = ("GDFU" + mName.substring(6)).getBytes(StandardCharsets.US_ASCII);
        shadowOf(device).setName(new String(name, StandardCharsets.US_ASCII));
        UUID dfu = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
        advertise(join(pack("111", 2, 0x01, 0x06), pack("11", name.length + 1, 0x09), name,
                pack("1188", 17, 0x07, dfu.getLeastSignificantBits(), dfu.getMostSignificantBits())));
    }

    private void advertise(byte[] record) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        Set<ScanResult> held = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
        for (Iterator<ScanResult> i = held.iterator(); i.hasNext(); )
            if (i.next().getDevice().equals(device))
                i.remove();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback c : shadowOf(scanner).getScanCallbacks())
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    // A new connection: the band's GATT table, writes seen through a wrapped callback, then connected.
    private void connected(final BluetoothGatt gatt) {
        mGatt = gatt;
        mApp = shadowOf(gatt).getGattCallback();
        mRscOn = false;
        mTx = service(gatt, UART, RX, TX).getCharacteristic(TX);
        mRsc = service(gatt, RSC, RSC_DATA).getCharacteristic(RSC_DATA);
        service(gatt, MOTION, STREAM);
        shadowOf(gatt).setGattCallback(new Link());
        mMain.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
    }

    private BluetoothGattService service(BluetoothGatt gatt, UUID uuid, UUID... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : chars) {
            boolean rx = u.equals(RX);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
                    rx ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    rx ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
            if (!rx) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
            s.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(s);
        return s;
    }

    // Stands between the shadow and the app's callback, passing on the events the app's service uses;
    // writes to C0001001 and the RSC2 CCCD are seen on the way and answered on the main looper.
    private class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            mApp.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mApp.onServicesDiscovered(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            mApp.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            mApp.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(RX)) {
                final byte[] cmd = c.getValue().clone();
                synchronized (mCommands) {
                    mCommands.add(cmd);
                }
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        answer(cmd);
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            mApp.onDescriptorWrite(g, d, status);
            if (d.getCharacteristic().getUuid().equals(RSC_DATA)) {
                mRscOn = d.getValue()[0] != 0;
                sendRsc();
            }
        }
    }

    private List<byte[]> log(int cmd) {
        if (!mLogs.containsKey(cmd))
            mLogs.put(cmd, new ArrayList<byte[]>());
        return mLogs.get(cmd);
    }

    private byte[] setting(int cmd) {
        byte[] s = mSettings.get(cmd);
        return s != null ? s : new byte[cmd == 0x64 ? 8 : cmd < 0x60 ? 1 : 16];
    }

    // A profile field as the app wrote it (1 weight, 3 height, in 0.01 kg / 0.01 cm), or its default.
    private int profile(int at, int dflt) {
        byte[] p = mSettings.get(0x62);
        return p != null ? (int) le(p, at - 1, 2) : dflt;
    }

    private Calendar clock() {
        Calendar k = utc();
        k.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
        return k;
    }

    private static Calendar utc() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    private static int flags(int i, int n) {
        return (i == 0 ? 1 : 0) | (i == n - 1 ? 2 : 0);
    }

    // Little-endian fields; sizes holds each field's byte count, e.g. "142" = 1, 4 and 2 bytes.
    private static byte[] pack(String sizes, long... v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < sizes.length(); f++)
            for (int i = 0; i < sizes.charAt(f) - '0'; i++)
                out.write((int) (v[f] >> (8 * i)));
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }

    private static UUID uuid(String n) {
        return UUID.fromString("C000" + n + "-8997-4B19-AF71-000000000000");
    }
}
