// Stand-in for an XR transmitter or info board, the hardware this app configures. It lives behind
// Robolectric's Bluetooth shadows: it advertises the XR service under "<model code>-<serial>",
// takes the app's GATT connection, speaks the framing XRDeviceConnection uses (a 5-byte header,
// type and big-endian length, then the payload, in chunks of MTU - 3 bytes), answers "get" from
// its settings, applies "set" after checking each value, keeps a copy on "backup", takes a firmware
// image ("XRFW <version>" on its first line), reboots and comes back with the new version. It can
// be made to answer with an error status, to drop the link or to boot its old firmware again.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class SimulatedXrDevice {
    public static final UUID SERVICE = UUID.fromString("5a3c0001-8e2b-4f6d-9b1a-7c2e4d6f8a10");
    public static final UUID CHARACTERISTIC = UUID.fromString("5a3c0002-8e2b-4f6d-9b1a-7c2e4d6f8a10");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte JSON = 'J';
    private static final byte FIRMWARE = 'F';
    private static final JsonAdapter<Map<String, Object>> JSON_ADAPTER = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

    public final String name;
    public final BluetoothDevice device;
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, Object> backup = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final int maxMtu;
    private int chunkSize = 20;
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private String errorStatus;
    private boolean dropLinkOnRequest;
    private boolean keepFirmware;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    /** A transmitter: model code XRT. */
    public static SimulatedXrDevice transmitter(String address, String serial) {
        SimulatedXrDevice d = new SimulatedXrDevice("XRT-" + serial, address, 185);
        Object[] values = {"modelType", "XRT", "packageFirmwareVersion", "2.3.0", "callSign", "KXR201",
            "macAddress", "0A1B2C3D4E5F", "transmitterType", 2L, "transmitterRfChannel", 5L,
            "repeaterMode", 0L, "repeaterRfChannel", 60L, "powerUpTransmitHours", 4L,
            "transmitScheduleStartHour", 6L, "transmitScheduleStopHour", 20L,
            "transmitScheduleStartMinute", 36L, "transmitScheduleStopMinute", 6L, "dstTimeZoneId", 220L,
            "transmitterDutyCycle", 128L, "transmitterPwmPeriod", 256L, "radioTemperatureC", 31.5,
            "hostTemperatureC", 29.25, "vswrThreshold", 2.5, "vswrCalibrationCycles", 100L,
            "vswrMinimum", 400L, "vswrMaximum", 300L, "scratchpad1", 11L, "scratchpad2", 22L,
            "scratchpad3", 33L, "transmitterPllVcoi", 17L};
        d.put(values);
        return d;
    }

    /** An info board: model code IB1. */
    public static SimulatedXrDevice infoBoard(String address, String serial) {
        SimulatedXrDevice d = new SimulatedXrDevice("IB1-" + serial, address, 64);
        Object[] values = {"modelType", "IB1", "packageFirmwareVersion", "1.4.2", "macAddress", "1A2B3C4D5E6F",
            "radioTemperatureC", 27.5, "hostTemperatureC", 26.0, "dailyCheckinTime", 1781078400L,
            "scratchpad1", 7L, "scratchpad2", 8L, "scratchpad3", 9L};
        d.put(values);
        return d;
    }

    public SimulatedXrDevice(String name, String address, int maxMtu) {
        this.name = name;
        this.maxMtu = maxMtu;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void put(Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            settings.put((String) values[i], values[i + 1]);
        }
    }

    /** Starts advertising: a scan started after this finds the device. */
    public SimulatedXrDevice place() {
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length);
        adv.put(new byte[] {2, 1, 6, 17, 7}).put(uuid).put((byte) (nameBytes.length + 1)).put((byte) 9).put(nameBytes);
        // Every scan result this device gives carries a fixed signal strength of -50 dBm and a
        // timestamp of 0, whereas Android fills in the measured signal strength and the time each
        // advertisement was received.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, 0L);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /** The device's settings, as it holds them. */
    public Map<String, Object> settings() {
        return settings;
    }

    /** The settings it keeps from its last "backup" request. */
    public Map<String, Object> backup() {
        return backup;
    }

    /** Every JSON request it received, oldest first. */
    public List<String> requests() {
        return requests;
    }

    /** Answers every request with this status instead of "ok"; null answers normally again. */
    public void answerWithError(String status) {
        errorStatus = status;
    }

    /** Drops the link instead of answering the next request. */
    public void dropLinkOnNextRequest() {
        dropLinkOnRequest = true;
    }

    /** Takes the next firmware image and reboots, but boots its old firmware again. */
    public void rejectNextImageAtBoot() {
        keepFirmware = true;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        chunkSize = 20;
        incoming = new ByteArrayOutputStream();
        shadow.setGattCallback(new Radio());
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** What the device hears over the air, passed on to the app as the link would. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            int agreed = Math.min(mtu, maxMtu);
            chunkSize = agreed - 3;
            app.onMtuChanged(g, agreed, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            receive(shadowOf(g).getLatestWrittenBytes());
            app.onCharacteristicWrite(g, c, status);
        }
    }

    private synchronized void receive(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] bytes = incoming.toByteArray();
        if (bytes.length < 5) {
            return;
        }
        int length = ByteBuffer.wrap(bytes, 1, 4).getInt();
        if (bytes.length < 5 + length) {
            return;
        }
        incoming = new ByteArrayOutputStream();
        byte[] payload = new byte[length];
        System.arraycopy(bytes, 5, payload, 0, length);
        if (bytes[0] == FIRMWARE) {
            air.post(() -> takeFirmware(payload));
        } else {
            String text = new String(payload, StandardCharsets.UTF_8);
            requests.add(text);
            air.post(() -> answer(text));
        }
    }

    private void answer(String text) {
        if (dropLinkOnRequest) {
            dropLinkOnRequest = false;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            return;
        }
        Map<String, Object> request;
        try {
            request = JSON_ADAPTER.fromJson(text);
        } catch (IOException e) {
            request = null;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        String type = request == null ? null : (String) request.get("messageType");
        reply.put("messageType", type + "Response");
        String status = errorStatus != null ? errorStatus : request == null ? "Unreadable request" : "ok";
        if (status.equals("ok")) {
            if ("get".equals(type)) {
                for (Object key : (List<?>) request.getOrDefault("query", new ArrayList<>())) {
                    if (settings.containsKey(key)) {
                        reply.put((String) key, settings.get(key));
                    }
                }
            } else if ("set".equals(type)) {
                status = apply(request);
            } else if ("backup".equals(type)) {
                backup.clear();
                backup.putAll(settings);
            } else {
                status = "Unknown message type " + type;
            }
        }
        reply.put("status", status);
        send(JSON_ADAPTER.toJson(reply));
    }

    /** Applies a "set" request when every value in it is valid; returns the status. */
    private String apply(Map<String, Object> request) {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : request.entrySet()) {
            String key = entry.getKey();
            if (key.equals("messageType") || key.equals("protocolVersion")) {
                continue;
            }
            Object value = entry.getValue() instanceof Double && isWhole((Double) entry.getValue())
                    ? (Object) ((Double) entry.getValue()).longValue() : entry.getValue();
            if (!Rules.valid(key, value, settings)) {
                return "Invalid value for " + key + ": " + value;
            }
            changes.put(key, value);
        }
        settings.putAll(changes);
        return "ok";
    }

    private static boolean isWhole(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value);
    }

    private void takeFirmware(byte[] image) {
        String version = Firmware.version(image);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("messageType", "firmwareUpdateResponse");
        reply.put("status", version == null ? "Invalid firmware image" : errorStatus != null ? errorStatus : "ok");
        send(JSON_ADAPTER.toJson(reply));
        if ("ok".equals(reply.get("status"))) {
            // Reboots into the new image: the link drops and the device advertises again.
            if (!keepFirmware) {
                settings.put("packageFirmwareVersion", version);
            }
            keepFirmware = false;
            air.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
        }
    }

    private void send(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        byte[] framed = ByteBuffer.allocate(5 + payload.length).put(JSON).putInt(payload.length).put(payload).array();
        for (int start = 0; start < framed.length; start += chunkSize) {
            byte[] chunk = new byte[Math.min(chunkSize, framed.length - start)];
            System.arraycopy(framed, start, chunk, 0, chunk.length);
            characteristic.setValue(chunk);
            app.onCharacteristicChanged(gatt, characteristic, chunk);
        }
    }
}
