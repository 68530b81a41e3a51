/*
 * Stand-in for a Bluetooth smart-card reader device, for the tests and the example under
 * Robolectric. It is no firmware: it offers one reader layout's GATT services on a Robolectric
 * BluetoothDevice, rebuilds the frames that the library's reader classes write, and answers them
 * as those classes parse them, from the command and from the state its caller sets.
 */
package com.obvario.bluetooth.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.obvario.bluetooth.BluetoothReader;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInReader {

    /**
     * The reader layouts that the stand-in offers.
     */
    public enum Layout {
        ACR3901US1, ACR1255UJ1, ACR1255UJ_ALT
    }

    /**
     * A fault that the next answer carries.
     */
    public enum Spoil {
        CHECKSUM, SEQUENCE
    }

    private static final String SIG_FORMAT = "0000%04X-0000-1000-8000-00805F9B34FB";
    private static final UUID CLIENT_CONFIG = UUID.fromString(String.format(SIG_FORMAT, 0x2902));
    private static final int CARD_ABSENT = BluetoothReader.CARD_STATUS_ABSENT;
    private static final int CARD_PRESENT = BluetoothReader.CARD_STATUS_PRESENT;
    private static final int CARD_POWERED = BluetoothReader.CARD_STATUS_POWERED;

    private final Layout layout;
    private final byte[] masterKey;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic answerCharacteristic;
    private BluetoothGattCharacteristic eventCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private int expectedLength;

    private byte[] atr;
    private int cardStatus = CARD_ABSENT;
    private byte[] readerRandom;
    private byte[] sessionKey;
    private byte[] response;
    private int responseOffset;
    private Spoil spoil;

    /**
     * Builds the services and characteristics of a reader layout.
     *
     * @param layout    the reader layout
     * @param masterKey the 16-byte master key that the reader holds
     */
    public StandInReader(Layout layout, byte[] masterKey) {
        this.layout = layout;
        this.masterKey = masterKey.clone();

        String format = layout == Layout.ACR3901US1 ? "AE44%04X-6E87-DF33-ADB8-51DFD29BE725" : SIG_FORMAT;
        int[] infoIds = layout == Layout.ACR3901US1
                ? new int[] {0x2A24, 0x2A25, 0x2A26, 0x2A29}
                : new int[] {0x2A23, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A29};
        BluetoothGattService service = addService(format, 0x180A);
        for (int id : infoIds) {
            addCharacteristic(service, format, id, BluetoothGattCharacteristic.PROPERTY_READ);
        }
        batteryCharacteristic = addCharacteristic(addService(format, 0x180F), format, 0x2A19,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        if (layout == Layout.ACR3901US1) {
            service = addService(format, 0x8001);
            answerCharacteristic = addCharacteristic(service, format, 0x8002,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            writeCharacteristic = addCharacteristic(service, format, 0x8003,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            eventCharacteristic = addCharacteristic(service, format, 0x8004,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        } else {
            if (layout == Layout.ACR1255UJ_ALT) {
                format = "3C4A%04X-4783-3DE5-A983-D348718EF133";
            }
            service = addService(format, 0xFFF0);
            writeCharacteristic = addCharacteristic(service, format, 0xFFF1,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            answerCharacteristic = addCharacteristic(service, format, 0xFFF2,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            if (layout == Layout.ACR1255UJ1) {
                // This layout writes to the characteristic that it listens on.
                writeCharacteristic = answerCharacteristic;
            }
            eventCharacteristic = answerCharacteristic;
        }
    }

    /**
     * Lets each later connectGatt on the device connect to this reader.
     *
     * @param device the Robolectric Bluetooth device
     */
    public void attach(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public void insertCard() {
        cardStatus = CARD_PRESENT;
        notifySlotChange(0x03);
    }

    public void removeCard() {
        cardStatus = CARD_ABSENT;
        notifySlotChange(0x02);
    }

    public void setBatteryLevel(int level) {
        byte[] value = {(byte) level};
        batteryCharacteristic.setValue(value);
        if (gatt != null) {
            notify(batteryCharacteristic, value);
        }
    }

    /**
     * Sets the value of a device information characteristic.
     *
     * @param infoId the characteristic's 16-bit id, such as 0x2A24
     * @param value  the value
     */
    public void setDeviceInfo(int infoId, String value) {
        characteristics.get(infoId).setValue(value.getBytes(StandardCharsets.UTF_8));
    }

    public void spoilNextAnswer(Spoil spoil) {
        this.spoil = spoil;
    }

    private BluetoothGattService addService(String format, int id) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(String.format(format, id)),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String format, int id,
                                                          int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(String.format(format, id)), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(id, characteristic);
        return characteristic;
    }

    private void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        appCallback = shadow.getGattCallback();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CLIENT_CONFIG) != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadow.setGattCallback(new Relay());
        mainHandler.post(() -> shadow.notifyConnection(newGatt.getDevice().getAddress()));
    }

    /**
     * Sits in front of the app's callback and takes each packet that the app writes.
     */
    private class Relay extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == writeCharacteristic) {
                receive(c.getValue());
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }
    }

    private void receive(byte[] packet) {
        if (received.size() == 0) {
            expectedLength = layout == Layout.ACR3901US1
                    ? 3 + ((packet[1] & 0xFF) | (packet[2] & 0xFF) << 8)
                    : 5 + ((packet[1] & 0xFF) << 8 | (packet[2] & 0xFF));
        }
        received.write(packet, 0, packet.length);
        if (received.size() >= expectedLength) {
            byte[] frame = received.toByteArray();
            received.reset();
            if (layout == Layout.ACR3901US1) {
                answerFrame(frame, false);
            } else {
                answerMessage(frame);
            }
        }
    }

    /**
     * Answers a frame of the ACR3901U-S1: command, 2-byte little-endian length, data, checksum.
     */
    private void answerFrame(byte[] frame, boolean secure) {
        if (checksum(frame, 0, frame.length) != 0) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
        byte[] out = null;
        int code;
        int error = 0;

        switch (frame[0]) {
            case 0x72: // Encrypted frame
                byte[] plain = aes(Cipher.DECRYPT_MODE, sessionKey, data);
                answerFrame(Arrays.copyOf(plain, 3 + ((plain[1] & 0xFF) | (plain[2] & 0xFF) << 8)), true);
                return;
            case 0x62: // Power on
                code = 0x12;
                if (cardStatus == CARD_ABSENT) {
                    error = BluetoothReader.ERROR_CARD_OPERATION;
                } else {
                    cardStatus = CARD_POWERED;
                    out = atr;
                }
                break;
            case 0x63: // Power off
                code = 0x13;
                cardStatus = Math.min(cardStatus, CARD_PRESENT);
                break;
            case 0x65: // Card status
                code = 0x14;
                out = new byte[] {(byte) cardStatus};
                break;
            case 0x6F: // APDU
                code = 0x11;
                if (cardStatus == CARD_POWERED) {
                    out = respond(data);
                } else {
                    error = BluetoothReader.ERROR_CARD_OPERATION;
                }
                break;
            case 0x6B: // Escape
                code = 0x15;
                // In this stub an escape command is echoed back unchanged, whereas a real reader
                // carries it out and answers with its own data.
                out = data;
                break;
            case 0x70: // First authentication step
                code = 0x20;
                out = challenge();
                break;
            case 0x71: // Second authentication step
                code = 0x21;
                byte[] hostRandom = hostRandom(data);
                if (hostRandom == null) {
                    error = BluetoothReader.ERROR_AUTHENTICATION_FAILED;
                } else {
                    out = aes(Cipher.ENCRYPT_MODE, masterKey, hostRandom);
                    sessionKey = concat(readerRandom, 8, Arrays.copyOf(hostRandom, 8));
                }
                break;
            default:
                return;
        }

        if (error != 0) {
            code |= 0x80;
            out = new byte[] {(byte) error};
        }
        byte[] answer = buildFrame(code, out);
        if (secure) {
            answer = buildFrame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, pad(answer, (byte) 0x00)));
        }
        reply(answer);
    }

    /**
     * Answers a frame of the ACR1255U-J1: 0x05, 2-byte length, message, checksum, 0x0A. The message
     * is type, 2-byte length, slot, sequence, parameter, checksum and data.
     */
    private void answerMessage(byte[] frame) {
        if (checksum(frame, 1, frame.length - 1) != 0) {
            return;
        }
        byte[] msg = Arrays.copyOfRange(frame, 3, frame.length - 2);
        if (sessionKey != null) {
            msg = aes(Cipher.DECRYPT_MODE, sessionKey, msg);
        }
        int length = (msg[1] & 0xFF) << 8 | (msg[2] & 0xFF);
        if (checksum(msg, 0, 7 + length) != 0) {
            return;
        }
        byte[] data = Arrays.copyOfRange(msg, 7, 7 + length);
        byte sequence = msg[4];
        int slotStatus = 3 - cardStatus; // 0: powered, 1: present, 2: absent

        switch (msg[0]) {
            case 0x62: // Power on
                if (cardStatus == CARD_ABSENT) {
                    reply(buildMessage(0x80, sequence, 0x40 | slotStatus, null));
                } else {
                    cardStatus = CARD_POWERED;
                    reply(buildMessage(0x80, sequence, 0x00, atr));
                }
                break;
            case 0x63: // Power off
                cardStatus = Math.min(cardStatus, CARD_PRESENT);
                reply(buildMessage(0x81, sequence, 3 - cardStatus, null));
                break;
            case 0x65: // Slot status
                reply(buildMessage(0x81, sequence, slotStatus, null));
                break;
            case 0x6B: // Escape
                byte[] header = {(byte) 0xE1, 0x00, 0x00, data.length > 3 ? data[3] : 0, 0x00};
                if (data[0] == (byte) 0xE0 && header[3] == 0x45) {
                    reply(buildMessage(0x83, sequence, 0x00, concat(header, 5, challenge())));
                } else if (data[0] == (byte) 0xE0 && header[3] == 0x46) {
                    byte[] hostRandom = hostRandom(Arrays.copyOfRange(data, 5, data.length));
                    if (hostRandom == null) {
                        reply(buildMessage(0x83, sequence, 0x40, null));
                    } else {
                        // The answer still goes in plain; the session starts after it.
                        reply(buildMessage(0x83, sequence, 0x00,
                                concat(header, 5, aes(Cipher.ENCRYPT_MODE, masterKey, hostRandom))));
                        sessionKey = concat(readerRandom, 8, Arrays.copyOf(hostRandom, 8));
                    }
                } else {
                    // As in the other layout, any escape command other than the two authentication
                    // steps is echoed back rather than carried out.
                    reply(buildMessage(0x83, sequence, 0x00, data));
                }
                break;
            case 0x6F: // APDU block or request for the next answer block
                transmit(sequence, msg[5], data, slotStatus);
                break;
            default:
                break;
        }
    }

    private void transmit(byte sequence, byte parameter, byte[] data, int slotStatus) {
        if (parameter != 0x10) {
            if (parameter == 0x00 || parameter == 0x01) {
                command.reset();
            }
            command.write(data, 0, data.length);
            if (parameter == 0x01 || parameter == 0x03) {
                reply(buildMessage(0x80, sequence, 0x10, null));
                return;
            }
            if (cardStatus != CARD_POWERED) {
                reply(buildMessage(0x80, sequence, 0x40 | slotStatus, null));
                return;
            }
            response = respond(command.toByteArray());
            responseOffset = 0;
        }
        int length = Math.min(256, response.length - responseOffset);
        boolean more = responseOffset + length < response.length;
        int status = responseOffset == 0 ? (more ? 0x01 : 0x00) : (more ? 0x03 : 0x02);
        reply(buildMessage(0x80, sequence, status, Arrays.copyOfRange(response, responseOffset, responseOffset + length)));
        responseOffset += length;
    }

    /**
     * Starts the mutual authentication: the reader's random, encrypted under the master key.
     */
    private byte[] challenge() {
        readerRandom = new byte[16];
        new SecureRandom().nextBytes(readerRandom);
        return aes(Cipher.ENCRYPT_MODE, masterKey, readerRandom);
    }

    /**
     * Takes the host's answer, the host random and the reader random as the host decrypted them
     * under its master key; returns the host random, or null when the reader random differs.
     */
    private byte[] hostRandom(byte[] answer) {
        byte[] randoms = aes(Cipher.ENCRYPT_MODE, masterKey, answer);
        if (!Arrays.equals(readerRandom, Arrays.copyOfRange(randoms, 16, 32))) {
            return null;
        }
        return Arrays.copyOf(randoms, 16);
    }

    private void notifySlotChange(int status) {
        if (gatt != null) {
            notify(eventCharacteristic, layout == Layout.ACR3901US1
                    ? new byte[] {0x50, (byte) status} : buildMessage(0x50, (byte) 0, status, null));
        }
    }

    private static byte[] buildFrame(int code, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] frame = new byte[length + 4];
        frame[0] = (byte) code;
        frame[1] = (byte) (length + 1);
        frame[2] = (byte) ((length + 1) >> 8);
        if (data != null) {
            System.arraycopy(data, 0, frame, 3, length);
        }
        frame[length + 3] = checksum(frame, 0, length + 3);
        return frame;
    }

    private byte[] buildMessage(int type, byte sequence, int status, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] msg = new byte[length + 7];
        msg[0] = (byte) type;
        msg[1] = (byte) (length >> 8);
        msg[2] = (byte) length;
        msg[4] = (byte) (spoil == Spoil.SEQUENCE ? sequence + 1 : sequence);
        msg[5] = (byte) status;
        if (data != null) {
            System.arraycopy(data, 0, msg, 7, length);
        }
        msg[6] = checksum(msg, 0, msg.length);
        if (sessionKey != null) {
            msg = aes(Cipher.ENCRYPT_MODE, sessionKey, pad(msg, (byte) 0xFF));
        }

        byte[] frame = new byte[msg.length + 5];
        frame[0] = 0x05;
        frame[1] = (byte) (msg.length >> 8);
        frame[2] = (byte) msg.length;
        System.arraycopy(msg, 0, frame, 3, msg.length);
        frame[frame.length - 2] = checksum(frame, 1, frame.length - 2);
        frame[frame.length - 1] = 0x0A;
        return frame;
    }

    private void reply(byte[] frame) {
        if (spoil == Spoil.CHECKSUM) {
            frame[frame.length - (layout == Layout.ACR3901US1 ? 1 : 2)] ^= 0x01;
        }
        spoil = null;
        notify(answerCharacteristic, frame);
    }

    /**
     * Notifies a value in packets of at most 20 bytes, posted to the main looper.
     */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        for (int offset = 0; offset < value.length; offset += 20) {
            byte[] packet = Arrays.copyOfRange(value, offset, Math.min(value.length, offset + 20));
            mainHandler.post(() -> {
                characteristic.setValue(packet);
                // This stub delivers notifications whether or not the app wrote the client
                // characteristic configuration descriptor, while a real BLE device sends them only
                // after that descriptor enables them.
                appCallback.onCharacteristicChanged(gatt, characteristic, packet);
            });
        }
    }

    /**
     * The card's answer to an APDU: its bytes followed by 90 00.
     */
    private static byte[] respond(byte[] apdu) {
        // No card logic runs here: every APDU is answered with its own bytes and 90 00, whereas a
        // real card answers according to the command.
        byte[] out = Arrays.copyOf(apdu, apdu.length + 2);
        out[apdu.length] = (byte) 0x90;
        return out;
    }

    private static byte checksum(byte[] data, int from, int to) {
        byte checksum = 0;
        for (int i = from; i < to; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    private static byte[] concat(byte[] head, int headLength, byte[] tail) {
        byte[] out = Arrays.copyOf(head, headLength + tail.length);
        System.arraycopy(tail, 0, out, headLength, tail.length);
        return out;
    }

    private static byte[] pad(byte[] data, byte fill) {
        byte[] out = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        Arrays.fill(out, data.length, out.length, fill);
        return out;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
