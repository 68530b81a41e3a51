/*
 * Drives a Bluetooth LE smart card reader over GATT. Each command is wrapped as a CCID-style
 * message (command byte, big-endian data length, specific byte, sequence, parameter, XOR checksum,
 * data). That message is framed with a 0x05 start byte, two length bytes, a checksum and a 0x0A
 * end byte, AES-encrypted with the session key once authenticated, and queued as a characteristic
 * write. Replies reach handleAuthResponse in packets of at most 20 bytes; they are reassembled,
 * checked, decrypted and matched by sequence number against the queue of pending commands, and the
 * matched command's id picks the listener that gets the result. A two-message handshake over
 * escape commands, tracked in the shared state field, turns a 16-byte master key plus two randoms
 * into the session key. Long APDUs go out in 256-byte chunks and long responses are pulled block
 * by block through transmitState, while battery level and device information come from plain
 * characteristic reads.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Acr1255uj1Reader extends BluetoothReader {

    private final static String TAG = Acr1255uj1Reader.class.getSimpleName();

    static UUID deviceInfoService = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    static UUID systemIdChar = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    static UUID modelNumberChar = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static UUID serialNumberChar = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    static UUID firmwareRevisionChar = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static UUID hardwareRevisionChar = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    static UUID manufacturerNameChar = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    static UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static UUID batteryLevelChar = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * The vendor service carries the CCID traffic: initCharacteristics stores characteristic 1 as
     * the ATR characteristic and characteristic 2 as the write characteristic, which is also the
     * authentication UUID.
     */
    private static UUID vendorService = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static UUID vendorCharacteristic1 = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID vendorCharacteristic2 = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    /**
     * The available listener receives results of explicit reads started by getBatteryLevel,
     * through onCharacteristicResult; the change listener is fed by handleCardStatus.
     */
    private OnBatteryLevelChangeListener batteryLevelChangeListener;
    private OnBatteryLevelAvailableListener batteryLevelAvailableListener;

    /**
     * Each row starts with a service UUID followed by the characteristics looked up in it; both
     * constructors hand this table to the base class as serviceUuids.
     */
    private static final UUID[][] serviceTable = {
            {deviceInfoService, systemIdChar, modelNumberChar, serialNumberChar, firmwareRevisionChar, hardwareRevisionChar, manufacturerNameChar},
            {batteryService, batteryLevelChar},
            {vendorService, vendorCharacteristic2, vendorCharacteristic1}
    };

    /**
     * Phase of a TRANSMIT_APDU exchange: INIT is idle, SEND means command chunks are still to go,
     * RECEIVE means the whole command is out and response blocks are being gathered.
     */
    private TransmitState transmitState = TransmitState.INIT;
    /**
     * Bytes of transmitData not yet sent; after the first chunk of a 600-byte APDU this is 344 and
     * transmitOffset is 256.
     */
    private int remainingLength;
    private int transmitOffset;
    /**
     * Copy of the APDU being sent, so later chunks cut by processTransmitState do not depend on
     * the caller's array.
     */
    private byte[] transmitData;
    /**
     * Collects the data of every response block of one APDU exchange; reset at the start of each
     * transmitApdu.
     */
    private ByteArrayOutputStream responseApduBuffer = new ByteArrayOutputStream();

    /**
     * Holds the packets of the transport frame being reassembled; reset whenever a new first
     * packet arrives.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    /**
     * Sequence of the latest CCID message, incremented before each send; onReaderReady sets -1 so
     * the first command uses 0, and as a byte it wraps from 127 to -128.
     */
    private byte ccidSequence;
    /**
     * Expected size of the final packet of the frame in progress (1 to 20), paired with
     * frameCount, the packets still awaited; frameCount 0 means the next packet starts a new
     * frame.
     */
    private int lastFrameLength;
    private int frameCount;

    /**
     * Escape payloads for the two handshake steps; replies are recognised by 0xE1 at index 0 and
     * 0x45 or 0x46 at index 3, and the header arrays serve only for their lengths in the
     * minimum-size checks.
     */
    private static final byte[] authRequestCommand = {(byte) 0xE0, 0x00, 0x00, 0x45, 0x00};
    private static final byte[] authRequestHeader = {(byte) 0xE1, 0x00, 0x00, 0x45, 0x00};
    private static final byte[] authResponseCommand = {(byte) 0xE0, 0x00, 0x00, 0x46, 0x00};
    private static final byte[] authResponseHeader = {(byte) 0xE1, 0x00, 0x00, 0x46};

    /**
     * Constructor
     */
    public Acr1255uj1Reader() {
        super();

        // cardStatusUuid is the battery level characteristic, which is why handleCardStatus treats
        // its argument as a battery level; onReaderReady then clears the queues and resets the
        // sequence.
        this.serviceUuids = serviceTable;
        this.cardStatusUuid = batteryLevelChar;
        this.authUuid = vendorCharacteristic2;

        onReaderReady();
    }

    /**
     * Constructor
     *
     * @param gatt          the BluetoothGatt.
     * @param gattServices  the list of supported GATT services on the Bluetooth reader.
     */
    Acr1255uj1Reader(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);

        // Same setup as the no-argument constructor, done after the base class has received the
        // GATT connection and its services.
        this.serviceUuids = serviceTable;
        this.cardStatusUuid = batteryLevelChar;
        this.authUuid = vendorCharacteristic2;

        onReaderReady();
    }

    /**
     * The callback method when a characteristic's value has been successfully read/write.
     */
    @Override
    final void onCharacteristicResult(BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();

        // Results with no UUID or an empty value are dropped without any callback.
        if (uuid == null || value == null || value.length <= 0) {
            return;
        }

        // The battery level is the first byte read as unsigned, so 0xFF arrives as 255 rather than
        // -1.
        if (uuid.compareTo(batteryLevelChar) == 0) {
            if (batteryLevelAvailableListener != null) {
                batteryLevelAvailableListener.onBatteryLevelAvailable(
                        this, value[0] & 0xFF, status);
            }

        } else if (uuid.compareTo(systemIdChar) == 0) {
            if (deviceInfoListener != null) {
                deviceInfoListener.onDeviceInfoAvailable(this, DEVICE_INFO_SYSTEM_ID, value, status);
            }

        } else {
            String text = "";

            // Get device information string.
            try {
                text = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Keep the empty string.
            }

            // toDeviceInfoType returns 0 for UUIDs outside the device-information set, such as the
            // vendor characteristics, so those results produce no callback.
            int type = toDeviceInfoType(uuid);
            if (type != 0) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.onDeviceInfoAvailable(
                            this, type, text, status);
                }
            }

        }
    }

    /**
     * This method will be called when the descriptors have been written.
     */
    @Override
    final void onDescriptorsComplete() {
        // Reports success when notifications are already on, when no descriptor writes were
        // started, or once the GATT queue has drained; while operations remain queued it does
        // nothing and waits for a later call.
        if (notificationsEnabled || !descriptorsWritten || mBtQueue.size() == 0) {
            if (enableNotificationListener != null) {
                enableNotificationListener.onEnableNotificationComplete(
                        this,
                        BluetoothGatt.GATT_SUCCESS);
            }
            return;
        }
    }

    /**
     * This method will be called when a response APDU has been received.
     */
    @Override
    final boolean handleAuthResponse(byte[] response) {
        // Empty packets are ignored; every other packet goes through CCID frame reassembly.
        if (response == null || response.length == 0) {
            return false;
        }

        // Returns false while a frame is still incomplete and true once a complete frame has been
        // consumed, even if that frame was then rejected.
        return handleCcidResponse(response);
    }

    /**
     * This method will be called when the battery level has been changed.
     */
    @Override
    final void handleCardStatus(int batteryLevel) {
        // This callback will be invoked when battery level changed.
        if (batteryLevelChangeListener != null) {
            batteryLevelChangeListener.onBatteryLevelChange(this, batteryLevel);
        }
    }

    /**
     * This method will be called when the response data has been received.
     */
    @Override
    final void handleResponseData(byte[] data) {
        // Do nothing!
    }

    /**
     * Authenticates the ACR1255U-J1 reader.
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        // The key must be exactly 16 bytes, the AES-128 key size; it is copied into the masterKey
        // buffer, so later changes to the caller's array do not affect the handshake.
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        }

        // A nonzero state means a handshake has already been started, so this call returns false
        // instead of restarting it.
        synchronized (this) {
            if (state != 0) {
                return false;
            }
        }

        System.arraycopy(masterKey, 0, this.masterKey, 0, 16);
        // Only the first escape message is sent here; the reader's replies drive the rest through
        // deliverEscapeResponse.
        return startAuthentication();
    }

    /**
     * Enables or disables the notifications.
     */
    @Override
    public boolean enableNotification(boolean enabled) {
        // Once descriptor writes have been queued this returns true without doing anything,
        // whether asked to enable or to disable.
        if (descriptorsWritten) {
            return true;
        }

        // Asking for the state notifications are already in returns false.
        if (notificationsEnabled == enabled) {
            return false;
        }

        // Drops every pending GATT operation and CCID command and resets the sequence before the
        // descriptor writes are queued.
        onReaderReady();

        descriptorWriteCount = 0;
        if (gatt == null) {
            return false;
        }

        // Set before queueing, so onDescriptorsComplete holds back its callback until the queue
        // has drained.
        descriptorsWritten = true;

        int counter = 0;
        // Queues one notification operation for each characteristic collected in
        // initCharacteristics (battery level and vendor write characteristic); processQueue starts
        // running them.
        for (BluetoothGattCharacteristic c : notifiableCharacteristics) {
            GattOperation operation = new GattOperation((byte) GattOperation.TYPE_NOTIFICATION, c, enabled);
            mBtQueue.add(operation);
            counter++;
        }
        // Process the queue.
        processQueue();
        return counter == notifiableCharacteristics.size();
    }

    /**
     * This method will be called to get the device battery level.
     */
    public boolean getBatteryLevel() {
        // The value arrives later through onCharacteristicResult and the battery level available
        // listener; true only means the read was queued.
        if (!notificationsEnabled) {
            return false;
        }

        // This will activate the BATTERY LEVEL value callback.
        GattOperation operation = new GattOperation(
                (byte) GattOperation.TYPE_READ, cardStatusCharacteristic);
        mBtQueue.add(operation);
        processQueue();

        return true;
    }

    /**
     * Gets the card status.
     */
    @Override
    public boolean getCardStatus() {
        if (!notificationsEnabled) {
            return false;
        }

        // Every CCID command keeps the same order: bump the sequence, queue a pending entry with
        // that sequence, then build and send. With sequence 0 this sends the seven bytes 0x65, 0,
        // 0, 0, 0, 0 and their checksum, with no data.
        ccidSequence++;

        // Perform get card status.
        CcidCommand msg = new CcidCommand((byte) 0x65, (byte) 0x81, ccidSequence);
        // The pending entry has to be queued before the send, because a reply whose sequence finds
        // no pending entry is discarded.
        mCcidQueue.add(msg);

        // Construct get slot status message.
        byte[] command = buildCommand(
                (byte) 0x65, (byte) 0x00, ccidSequence, (byte) 0x00, null);

        // Send the characteristic.
        return sendPacket(command);
    }

    /**
     * This method will be called to get device information.
     */
    @Override
    public boolean getDeviceInfo(int infoId) {
        // Only the manufacturer name may be read before notifications are enabled; other IDs
        // return false until then.
        if (!notificationsEnabled && infoId != DEVICE_INFO_MANUFACTURER_NAME_STRING) {
            return false;
        }

        // get the device information characteristic.
        BluetoothGattCharacteristic characteristic = null;

        if (infoId == DEVICE_INFO_SYSTEM_ID) {
            characteristic = systemIdCharacteristic;

        } else if (infoId == DEVICE_INFO_MODEL_NUMBER_STRING) {
            characteristic = modelNumberCharacteristic;

        } else if (infoId == DEVICE_INFO_SERIAL_NUMBER_STRING) {
            characteristic = serialNumberCharacteristic;

        } else if (infoId == DEVICE_INFO_FIRMWARE_REVISION_STRING) {
            characteristic = firmwareRevisionCharacteristic;

        } else if (infoId == DEVICE_INFO_HARDWARE_REVISION_STRING) {
            characteristic = hardwareRevisionCharacteristic;

        } else if (infoId == DEVICE_INFO_MANUFACTURER_NAME_STRING) {
            characteristic = manufacturerNameCharacteristic;

        }

        // Unknown IDs, and characteristics that getCharacteristic left null in
        // initCharacteristics, both return false.
        if (characteristic == null) {
            return false;
        }

        // Add to the queue and process the queue.
        GattOperation operation = new GattOperation((byte) GattOperation.TYPE_READ, characteristic);

        // The value arrives later through onCharacteristicResult and the device info listener.
        mBtQueue.add(operation);
        processQueue();
        return true;
    }

    /**
     * This method will be called to power off the card.
     */
    @Override
    public boolean powerOffCard() {
        if (!notificationsEnabled) {
            return false;
        }

        // The reply is matched on this sequence and routed by command id 0x63 to the power-off
        // listener with its error code.
        ccidSequence++;

        // Power off the card.
        CcidCommand msg = new CcidCommand((byte) 0x63, (byte) 0x81, ccidSequence);
        mCcidQueue.add(msg);

        // Construct IccPowerOff message.
        byte[] command = buildCommand(
                (byte) 0x63, (byte) 0x00, ccidSequence, (byte) 0x00, null);

        // Send the characteristic.
        return sendPacket(command);
    }

    /**
     * This method will be called to power on the card.
     */
    @Override
    public boolean powerOnCard() {
        if (!notificationsEnabled) {
            return false;
        }

        // The reply's data field, if complete, goes to the ATR listener through the 0x62 case in
        // handleCcidResponse.
        ccidSequence++;

        // Power on the card; the reader answers with the ATR data.
        CcidCommand msg = new CcidCommand((byte) 0x62, (byte) 0x80, ccidSequence);
        mCcidQueue.add(msg);

        // Construct IccPowerOn message.
        byte[] command = buildCommand(
                (byte) 0x62, (byte) 0x00, ccidSequence, (byte) 0x00, null);

        // Send the characteristic.
        return sendPacket(command);
    }

    /**
     * Sets an OnBatteryLevelAvailableListener object.
     *
     * @param listener the OnBatteryLevelAvailableListener object to receive and handle events.
     */
    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        this.batteryLevelAvailableListener = listener;
    }

    /**
     * Sets an OnBatteryLevelChangeListener object.
     *
     * @param listener the OnBatteryLevelChangeListener object to receive and handle events.
     */
    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        this.batteryLevelChangeListener = listener;
    }

    /**
     * This method will be called to transmit APDU commands.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }

        if (apdu.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }

        if (!notificationsEnabled) {
            return false;
        }

        // Sequence and pending entry first, as for every CCID command; later chunks and block
        // requests each take their own sequence in processTransmitState.
        ccidSequence++;

        // Transmit APDU.
        CcidCommand msg = new CcidCommand((byte) 0x6F, (byte) 0x80, ccidSequence);
        mCcidQueue.add(msg);

        // Construct transmit APDU message.
        transmitData = apdu.clone();

        remainingLength = apdu.length;
        transmitOffset = 0;
        // Clears data left from an earlier exchange before the first response block can arrive.
        responseApduBuffer.reset();

        int dataLength = 0;
        byte flag = (byte) 0x00;
        // Commands over 256 bytes go out in 256-byte chunks: the first one carries parameter 0x01
        // and moves to SEND. A command of up to 256 bytes goes out whole with parameter 0x00 and
        // moves straight to RECEIVE. For example, a 600-byte APDU sends 256 bytes here, then 256
        // and 88 from processTransmitState.
        if (remainingLength > 256) {
            dataLength = 256;
            flag = (byte) 0x01;
            transmitState = TransmitState.SEND;
        } else {
            dataLength = remainingLength;
            transmitState = TransmitState.RECEIVE;
        }
        // Sends only apdu[0..dataLength) and puts flag in the parameter byte of the message.
        byte[] command = buildCommandFrame((byte) 0x6F, (byte) 0x00, ccidSequence, flag, apdu, 0, dataLength);

        boolean ret = sendPacket(command);

        // Advanced past the chunk just sent; processTransmitState reads these values when the
        // reader asks for the next chunk.
        remainingLength -= dataLength;
        transmitOffset += dataLength;

        return ret;
    }

    /**
     * This method will be called to transmit escape commands.
     */
    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        if (escapeCommand == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }

        if (escapeCommand.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        }

        if (!notificationsEnabled) {
            return false;
        }

        // Replies go to deliverEscapeResponse, which while unauthenticated first checks them for
        // handshake replies.
        ccidSequence++;

        // Transmit escape command.
        CcidCommand msg = new CcidCommand((byte) 0x6B, (byte) 0x83, ccidSequence);
        mCcidQueue.add(msg);

        // Construct escape message.
        byte[] command = buildCommand((byte) 0x6B, (byte) 0x00, ccidSequence, (byte) 0x00, escapeCommand);

        // The handshake also sends through here, before any session key exists, so those frames go
        // out unencrypted.
        return sendPacket(command);
    }

    /**
     * Callback to be invoked when the battery level has been changed.
     */
    public interface OnBatteryLevelChangeListener {
        /**
         * Called when the battery level of the reader has been changed.
         *
         * @param reader       the reader instance.
         * @param batteryLevel the battery level of the reader.
         */
        void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    /**
     * Callback to be invoked when the battery level of the reader is available.
     */
    public interface OnBatteryLevelAvailableListener {
        /**
         * Called when the battery level of the reader is available.
         *
         * @param reader       the reader instance.
         * @param batteryLevel the battery level of the reader.
         * @param status       the status of the operation.
         */
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int status);
    }

    /**
     * Releases the busy flag, empties both queues and sets the sequence to -1 so the next command
     * uses 0; the null checks let the constructors call it whether or not the queues exist yet.
     */
    @Override
    final void onReaderReady() {
        synchronized (this) {
            mReaderBusy = false;
        }

        if (mCcidQueue != null) {
            mCcidQueue.clear();
        }

        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        ccidSequence = -1;
    }

    /**
     * Maps a device information UUID to its DEVICE_INFO constant, or to 0 for anything else;
     * compareTo returning 0 means the UUIDs are equal.
     */
    @Override
    final int toDeviceInfoType(UUID uuid) {
        // Check the UUID.
        if (uuid.compareTo(systemIdChar) == 0) {
            return DEVICE_INFO_SYSTEM_ID;

        } else if (uuid.compareTo(modelNumberChar) == 0) {
            return DEVICE_INFO_MODEL_NUMBER_STRING;

        } else if (uuid.compareTo(serialNumberChar) == 0) {
            return DEVICE_INFO_SERIAL_NUMBER_STRING;

        } else if (uuid.compareTo(firmwareRevisionChar) == 0) {
            return DEVICE_INFO_FIRMWARE_REVISION_STRING;

        } else if (uuid.compareTo(hardwareRevisionChar) == 0) {
            return DEVICE_INFO_HARDWARE_REVISION_STRING;

        } else if (uuid.compareTo(manufacturerNameChar) == 0) {
            return DEVICE_INFO_MANUFACTURER_NAME_STRING;

        }

        return 0;
    }

    /**
     * Returns true only if a listener was there to receive the bytes.
     */
    @Override
    final boolean deliverResponseApdu(byte[] bytes, int status) {
        if (responseApduListener != null) {
            responseApduListener.onResponseApduAvailable(this, bytes, status);
            return true;
        }
        return false;
    }

    @Override
    final boolean deliverEscapeResponse(byte[] bytes, int status) {
        // Before authentication every escape reply is screened for the handshake. A reply that is
        // null or shorter than 3 bytes resets state to 0 and reports a failure to the
        // authentication listener.
        if (!authenticated) {
            // Not authenticated yet: handle the authentication responses.
            if (bytes == null || bytes.length < 3) {
                synchronized (this) {
                    state = 0;
                }
                if (authenticationListener != null) {
                    authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
                }
                return false;
            }

            // A reply starting 0xE1 with 0x45 at index 3 answers the first handshake step, and
            // 0x46 the second; these are consumed here and never reach the escape listener.
            if (bytes[0] == (byte) 0xE1 && bytes.length > 3 && bytes[3] == (byte) 0x45) {
                return onReceiveAuthRequestResult(bytes);
            } else if (bytes[0] == (byte) 0xE1 && bytes.length > 3 && bytes[3] == (byte) 0x46) {
                return onReceiveAuthResponseResult(bytes);
            }
        }

        // Other replies, and every reply once authenticated, go to the escape response listener.
        if (escapeResponseListener != null) {
            escapeResponseListener.onEscapeResponseAvailable(this, bytes, status);
            return true;
        }
        return false;
    }

    @Override
    void initCharacteristics(List<BluetoothGattService> gattServiceList) {
        // Services are looked up through gatt; the passed list is only checked for null.
        if (gattServiceList == null || gatt == null) {
            return;
        }

        BluetoothGattService gattService = null;

        // Get Vendor service
        gattService = gatt.getService(vendorService);
        if (gattService != null) {
            // Characteristic
            atrCharacteristic = gattService.getCharacteristic(vendorCharacteristic1);
            writeCharacteristic = gattService.getCharacteristic(vendorCharacteristic2);
            authUuid = vendorCharacteristic2;
        }

        // Get Battery service
        gattService = gatt.getService(batteryService);
        if (gattService != null) {
            cardStatusCharacteristic = gattService.getCharacteristic(batteryLevelChar);
            cardStatusUuid = batteryLevelChar;
        }

        gattService = gatt.getService(deviceInfoService);
        if (gattService != null) {
            systemIdCharacteristic = gattService.getCharacteristic(systemIdChar);
            modelNumberCharacteristic = gattService.getCharacteristic(modelNumberChar);
            serialNumberCharacteristic = gattService.getCharacteristic(serialNumberChar);
            firmwareRevisionCharacteristic = gattService.getCharacteristic(firmwareRevisionChar);
            hardwareRevisionCharacteristic = gattService.getCharacteristic(hardwareRevisionChar);
            manufacturerNameCharacteristic = gattService.getCharacteristic(manufacturerNameChar);
        }

        // Add the notifiable characteristics to the array list.
        if (notifiableCharacteristics != null && notifiableCharacteristics.size() == 0) {
            if (cardStatusCharacteristic != null) {
                notifiableCharacteristics.add(cardStatusCharacteristic);
            }
            if (writeCharacteristic != null) {
                notifiableCharacteristics.add(writeCharacteristic);
            }
        }
    }

    /**
     * Builds a specific CCID command.
     */
    private byte[] buildCommand(
            byte command, byte specific, byte sequence, byte parameter, byte[] data) {
        // Frames the whole data array, or no data when it is null, with zero specific and
        // parameter bytes.
        return buildCommandFrame(
                command, (byte) 0x00, sequence, (byte) 0x00, data, 0, data == null ? 0 : data.length);
    }

    /**
     * Builds a specific CCID command frame.
     */
    private byte[] buildCommandFrame(
            byte command, byte specific, byte sequence, byte parameter, byte[] data,
            int dataOffset, int dataLength) {

        // Layout: command, 16-bit big-endian data length, specific, sequence, parameter, checksum,
        // then the data; a 256-byte chunk gives length bytes 0x01 0x00 and 263 bytes in all.
        int msgLength = 7;
        if (data != null && dataLength > 0) {
            msgLength = dataLength + 7;
        }

        byte[] msg = new byte[msgLength];
        msg[0] = command;
        msg[1] = (byte) (dataLength >> 8);
        msg[2] = (byte) dataLength;
        msg[3] = specific;
        msg[4] = sequence;
        msg[5] = parameter;
        // The checksum byte covers the six header bytes and, when data is present, is XORed with
        // the checksum of the data slice; handleCcidResponse verifies replies by the same rule.
        msg[6] = calculateChecksum(msg, 0, 6);

        if (data != null && dataLength > 0) {
            msg[6] ^= calculateChecksum(data, dataOffset, dataLength);
            System.arraycopy(data, dataOffset, msg, 7, dataLength);
        }

        return msg;
    }

    /**
     * Encrypts and sends a specified data.
     */
    private boolean sendPacket(byte[] data) {
        // Frames the message, encrypting it when authenticated, and queues one write; true means
        // queued, not delivered.
        if (data == null || data.length <= 0) {
            return false;
        }

        // Build the dataFrame and check its length.
        byte[] msg = buildDataFrame(data, authenticated);
        if (msg == null || msg.length == 0) {
            return false;
        }

        GattOperation operation = new GattOperation((byte) GattOperation.TYPE_WRITE, msg);
        mBtQueue.add(operation);
        processQueue();

        return true;
    }

    /**
     * Construct a data frame for the specified data.
     */
    private byte[] buildDataFrame(byte[] msg, boolean authenticated) {
        if (msg == null || msg.length <= 0) {
            return null;
        }

        int msgLength = msg.length;
        // Encrypt only if the ACR1255U-J1 is authenticated.
        byte[] data = msg;

        // After authentication the message is padded with 0xFF to a multiple of 16 and encrypted
        // with AES-CBC under the session key and an all-zero IV; a 7-byte command becomes 16
        // bytes, nine of them 0xFF.
        if (authenticated) {
            try {
                // Pad the data with 0xFF.
                int remainder = msg.length % 16;
                if (remainder != 0) {
                    msgLength += 16 - remainder;
                    data = new byte[msgLength];
                    Arrays.fill(data, (byte) 0xFF);
                    System.arraycopy(msg, 0, data, 0, msg.length);
                } else {
                    data = msg;
                }

                // Encrypt the data.
                SecretKeySpec aesKey = new SecretKeySpec(sessionKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
                data = cipher.doFinal(data);

            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }

        // The length field carries the padded length, which equals the length of the payload
        // actually sent in both branches.
        byte LL = (byte) (msgLength >> 8);
        byte LC = (byte) msgLength;

        // Construct the transmit-frame.
        byte[] dataFrame = new byte[data.length + 6 - 1];
        // Frame layout is 0x05, length high, length low, payload, checksum, 0x0A, so payload plus
        // 5 bytes; an unencrypted 7-byte command gives a 12-byte frame and an encrypted one 21.
        dataFrame[0] = (byte) 0x05; // STX
        dataFrame[1] = LL;
        dataFrame[2] = LC;

        System.arraycopy(data, 0, dataFrame, 3, data.length);

        // XOR of the bytes at index 1 through 2 + data.length, that is both length bytes and the
        // payload, leaving out the start byte.
        byte checksum = computeChecksum(dataFrame, 1, 2 + data.length);
        dataFrame[dataFrame.length - 2] = checksum;
        dataFrame[dataFrame.length - 1] = (byte) 0x0A; // ETX

        return dataFrame;
    }

    /**
     * Perform a mutual authentication.
     */
    private boolean startAuthentication() {
        // The check and the move to state 1 happen under one lock, so two callers cannot both send
        // the request; if a handshake is already running this reports true without sending.
        synchronized (this) {
            if (state != 0) {
                return true;
            }

            state = 1;
            if (!transmitEscapeCommand(authRequestCommand)) {
                // Back to 0 when the request cannot be sent, so authenticate may be called again.
                state = 0;
                return false;
            }
            return true;
        }
    }

    /**
     * Response to the session key from the ACR1255U-J1 reader.
     */
    private boolean sendAuthResponse() {
        // Builds the second handshake message: the 5-byte command followed by 32 bytes from
        // AES-CBC decryption under the master key (zero IV) of hostRandom followed by
        // readerRandom.
        SecureRandom random = new SecureRandom();
        byte[] sendBuff = new byte[authResponseCommand.length + 32];
        byte[] randoms = new byte[32];

        // A fresh host random is drawn on every attempt; onReceiveAuthResponseResult later
        // compares the reader's answer with it.
        random.nextBytes(hostRandom);

        System.arraycopy(authResponseCommand, 0, sendBuff, 0, authResponseCommand.length);
        System.arraycopy(hostRandom, 0, randoms, 0, hostRandom.length);
        System.arraycopy(readerRandom, 0, randoms, hostRandom.length, readerRandom.length);

        byte[] enData;
        try {
            // A crypto failure ends the handshake: state goes to 0 and the authentication listener
            // gets a failure.
            enData = aesDecrypt(masterKey, randoms);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            authenticated = false;
            synchronized (this) {
                state = 0;
            }
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
            }

            return false;
        }
        System.arraycopy(enData, 0, sendBuff, authResponseCommand.length, enData.length);

        // State moves to 2 before the send, so the reader's 0x46 reply is accepted by
        // onReceiveAuthResponseResult.
        synchronized (this) {
            state = 2;
            return transmitEscapeCommand(sendBuff);
        }
    }

    /**
     * This method will be called to decrypt the data
     * with the specified encryption key.
     */
    private static byte[] aesDecrypt(byte[] encryptionKey, byte[] input)
            throws GeneralSecurityException {
        // Raw AES-CBC decryption with an all-zero IV and no padding, so the input length must be a
        // multiple of 16; it serves both the handshake and the unwrapping of encrypted frames.
        SecretKeySpec aesKey = new SecretKeySpec(encryptionKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input);
    }

    /**
     * Computes the block check character (BCC) for the specified data.
     */
    private static byte computeChecksum(byte[] data, int offset, int length) {
        // XORs data[1] through data[length] inclusive; buildDataFrame passes 2 + payload length so
        // the span covers the length bytes and the payload.
        byte checksum = 0;
        // X-OR the bytes to obtain the checksum.
        for (int index = 1; index < length + 1; index++) {
            checksum ^= data[index];
        }
        return checksum;
    }

    /**
     * This method will be called to check the incoming message sequence.
     */
    private boolean matchPendingCommand(byte[] msg) {
        // Drops pending commands from the head until one carries the reply's sequence (byte 4) and
        // leaves that one at the head for handleCcidResponse to read. If nothing matches, the
        // queue ends up empty and the reply is rejected. For example, with sequences 3, 4 and 5
        // pending, a reply for 4 discards 3 and returns true. A matched entry stays queued until a
        // later reply with another sequence removes it.
        int queueCount = mCcidQueue.size();

        if (msg == null || msg.length < 4) {
            return false;
        }

        byte bSequence = msg[4]; // Sequence
        for (int i = 0; i < queueCount; i++) {
            CcidCommand pendingMsg = mCcidQueue.peek();
            if (pendingMsg == null) {
                return false;
            } else if (pendingMsg.getSequence() == bSequence) {
                // onReceiveBulkMessage() in order.
                return true;
            } else {
                // onReceiveBulkMessage() out of order.
                mCcidQueue.poll();
            }
        }
        return false;
    }

    /**
     * Reassembles the received packets of at most 20 bytes into a complete
     * data frame. Returns true when the frame is complete.
     */
    private boolean reassembleFrame(byte[] response) {
        boolean completed = false;

        if (frameCount == 0) { // The first frame
            // A first packet of 2 bytes or fewer is ignored and reassembly stays idle.
            if (response.length > 2) { // Reassemble the frame if the length is greater than 2
                // Bytes 1 and 2 give the payload length; adding the start byte, two length bytes,
                // checksum and end byte gives the frame size, which is split into 20-byte packets.
                // Payload 16 gives 21 bytes, so two packets with a 1-byte last one; payload 7
                // gives 12 bytes in one packet.
                int length = ((response[1] & 0xFF) << 8) | (response[2] & 0xFF);

                int msgLen = length + 3;        // 3: STX and length bytes
                msgLen += 2;                    // 2: checksum and ETX

                lastFrameLength = msgLen % 20;
                if (lastFrameLength == 0) {
                    lastFrameLength = 20;
                }

                frameCount = msgLen / 20;       // Complete frame number
                if (lastFrameLength != 20) {
                    frameCount++;
                }

                // Initial the receiver holder and counter, then save the new data to holder
                responseBuffer.reset();
                try {
                    // ByteArrayOutputStream does not throw here; the catch only satisfies the
                    // checked exception declared by write.
                    responseBuffer.write(response);
                } catch (IOException e) {
                }

                // frameCount now counts the packets still awaited after this one, so a one-packet
                // frame completes at once.
                if (frameCount == 1) {
                    frameCount = 0;
                    completed = true;
                } else if (frameCount > 1) {
                    frameCount--;
                }
            }
        } else { // Not the first frame, then append the rest of the data to holder
            // The last packet must be exactly lastFrameLength bytes; either way reassembly
            // restarts, and a last packet of the wrong size discards the frame.
            if (frameCount == 1) {
                // The last frame
                frameCount = 0;
                if (response.length == lastFrameLength) {
                    try {
                        responseBuffer.write(response);
                    } catch (IOException e) {
                    }
                    completed = true;
                }
            } else if (frameCount > 1) {
                // Not the last frame
                if (response.length == 20) {
                    // A full 20-byte middle packet is appended and one fewer packet is awaited.
                    --frameCount;
                    try {
                        responseBuffer.write(response);
                    } catch (IOException e) {
                    }
                } else {
                    // A short middle packet abandons the frame, so the next packet is read as a
                    // new first packet.
                    frameCount = 0;
                }
            }
        }

        return completed;
    }

    /**
     * This method will be called when a complete response data has been received.
     */
    private boolean handleCcidResponse(byte[] response) {
        boolean reassembled = reassembleFrame(response);
        if (!reassembled) {
            return false;
        }

        byte[] msg = responseBuffer.toByteArray();

        // Verify the frame checksum.
        byte checksum = 0;
        boolean checksumValid = false;

        // More than 5 bytes are needed so at least one payload byte sits between the 3-byte head
        // and the 2-byte tail.
        if (msg != null && msg.length > 5) {
            // calculateChecksum from index 1 over msg.length - 3 bytes, that is the length bytes
            // and payload, must equal the byte before the end byte; bad frames are dropped but
            // still count as consumed.
            checksum = calculateChecksum(msg, 1, msg.length - 3);
            if (checksum == msg[msg.length - 2]) {
                checksumValid = true;
            }
        }

        if (!checksumValid) {
            // Invalid response checksum.
            return true;
        }

        // Get the dataFrame from the received message.
        int dataFrameLength = msg.length - 5;
        byte[] ccidResponse;
        // An encrypted payload is decrypted whole with the session key; the 0xFF padding stays at
        // the end and is skipped because the CCID length field bounds the data.
        if (authenticated) {
            // Ignore the beginning Host-To-Reader Interface block (i.e. 0x05).
            // Ignore the ending Host-To-Reader Interface block (i.e. checksum and 0x0A).
            byte[] encMsg = new byte[dataFrameLength];
            System.arraycopy(msg, 3, encMsg, 0, dataFrameLength);

            try {
                ccidResponse = aesDecrypt(sessionKey, encMsg);

            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                // Decryption error.
                return true;
            }
        } else {
            // Ignore the beginning Host-To-Reader Interface block (i.e. 0x05).
            // Ignore the ending Host-To-Reader Interface block (i.e. checksum and 0x0A).
            ccidResponse = new byte[dataFrameLength];
            System.arraycopy(msg, 3, ccidResponse, 0, dataFrameLength);
        }

        // Seven bytes form the CCID header: type, two length bytes, a byte not read here,
        // sequence, status and checksum.
        if (ccidResponse == null || ccidResponse.length < 7) {
            // Invalid message length.
            return true;
        }

        int length = ((ccidResponse[1] & 0xFF) << 8) + (ccidResponse[2] & 0xFF);
        byte[] responseData = null;

        // Get response data.
        byte type = ccidResponse[0];
        byte status = ccidResponse[5];

        int errorCode = 0;
        int cardStatus = 0;
        int commandFailed = 0x01;

        // Type 0x81 maps status 0, 1 and 2 to powered, present and absent; types 0x50 and 0x52
        // report presence or power-saving mode without a pending command.
        if (type == (byte) 0x81) {
            if (status == 0x00) {
                cardStatus = CARD_STATUS_POWERED;
            } else if (status == 0x01) {
                cardStatus = CARD_STATUS_PRESENT;
            } else if (status == 0x02) {
                cardStatus = CARD_STATUS_ABSENT;
            }
        } else if (type == 0x50) {
            if (status == 0x02) {
                cardStatus = CARD_STATUS_ABSENT;
            } else if (status == 0x03) {
                cardStatus = CARD_STATUS_PRESENT;
            }
        } else if (type == 0x52) {
            cardStatus = CARD_STATUS_POWER_SAVING_MODE;
        }

        // Only replies to commands are checksum-checked and matched by sequence; 0x50 and 0x52
        // skip both and go straight to the card status change listener.
        if (type != 0x50 &&
                type != 0x52) {
            // Verify the checksum of the CCID message.
            boolean verified = false;
            // The declared length is clamped to the bytes actually present; a length of 10 with 12
            // bytes received checks only 5 data bytes.
            int dataLength = ((ccidResponse[1] & 0xFF) << 8) | (ccidResponse[2] & 0xFF);
            if (dataLength > ccidResponse.length - 7) {
                dataLength = ccidResponse.length - 7;
            }
            byte messageChecksum = calculateChecksum(ccidResponse, 0, 6);
            if (dataLength > 0) {
                messageChecksum ^= calculateChecksum(ccidResponse, 7, dataLength);
            }
            if (messageChecksum == ccidResponse[6]) {
                verified = true;
            }

            if (!verified) {
                // Data checksum error.
                return true;
            }

            // A reply with no pending command of the same sequence is dropped; a match leaves that
            // command at the head of mCcidQueue for the dispatch below.
            if (!matchPendingCommand(ccidResponse)) {
                return true;
            }

            // Get response data.
            if (length > 0 &&
                    ccidResponse != null &&
                    ccidResponse.length >= 7 + length) {
                // Data is copied only when the full declared length is present; otherwise
                // responseData stays null.
                responseData = new byte[length];
                System.arraycopy(ccidResponse, 7, responseData, 0, length);
            }

            // Check the command status.
            if (type == 0x51) {
                // Type 0x51 carries an error code in the status byte: 0x01 to 0x06 map to specific
                // errors and any other value to a general command failure.
                switch (status) {
                    case 0x01:
                        errorCode = ERROR_INVALID_CHECKSUM;
                        break;
                    case 0x02:
                        errorCode = ERROR_TIMEOUT;
                        break;
                    case 0x03:
                        errorCode = ERROR_INVALID_COMMAND;
                        break;
                    case 0x04:
                        errorCode = ERROR_AUTHENTICATION_REQUIRED;
                        break;
                    case 0x05:
                        errorCode = ERROR_UNDEFINED;
                        break;
                    case 0x06:
                        errorCode = ERROR_INVALID_DATA;
                        break;
                    default:
                        errorCode = ERROR_COMMAND_FAILED;
                        break;
                }
            } else {
                // Otherwise bits 7 and 6 of status give the result, and 01 means failure. For
                // example, 0x40 gives 1 (failed), while 0x80, sign-extended to -128, gives -2 & 3
                // = 2 (not failed).
                int commandStatus = (status >> 6) & 0x03;
                if (commandStatus == commandFailed) {
                    // Command failed error.
                    errorCode = ERROR_COMMAND_FAILED;
                }
            }

            // The id of the matched pending command, not the reply type, decides which listener
            // receives the result.
            CcidCommand pendingMsg = mCcidQueue.peek();
            if (pendingMsg != null) {
                switch (pendingMsg.getCommandId()) {
                    // Operation: POWER_ON_CARD.
                    case 0x62:
                        if (atrListener != null) {
                            atrListener.onAtrAvailable(this, responseData, errorCode);
                        }
                        break;

                    // Operation: POWER_OFF_CARD.
                    case 0x63:
                        if (powerOffListener != null) {
                            powerOffListener.onCardPowerOffComplete(this, errorCode);
                        }
                        break;

                    // Operation: GET_CARD_STATUS.
                    case 0x65:
                        if (cardStatusListener != null) {
                            cardStatusListener.onCardStatusAvailable(this, cardStatus, errorCode);
                        }
                        break;

                    // Operation: ESCAPE.
                    case 0x6B:
                        // Escape replies, handshake replies among them, all pass through
                        // deliverEscapeResponse.
                        deliverEscapeResponse(responseData, errorCode);
                        break;

                    // Operation: TRANSMIT_APDU.
                    case 0x6F:
                        // A failed status ends any chunked exchange and reports the error together
                        // with whatever data came back.
                        if (errorCode != 0) {
                            transmitState = TransmitState.INIT;
                            deliverResponseApdu(responseData, errorCode);
                            break;
                        }

                        // Carries data once the response is complete, a nonzero status on failure,
                        // and neither while chunks or blocks are still moving, in which case
                        // nothing is delivered.
                        ApduResult ret = processTransmitState(responseData, status);

                        if (ret.data != null) {
                            deliverResponseApdu(ret.data, ret.status);
                        } else {
                            if (ret.status != 0) {
                                deliverResponseApdu(ret.data, ret.status);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            if (cardStatusChangeListener != null) {
                cardStatusChangeListener.onCardStatusChange(this, cardStatus);
            }
        }

        // True for every complete frame, whether or not it was accepted.
        return true;
    }

    /**
     * This method will be called to process TRANSMIT_APDU operation
     * based on the flag for transmit-stateS.
     */
    private ApduResult processTransmitState(byte[] responseData, byte status) {
        ApduResult ret = new ApduResult();

        switch (transmitState) {
            case INIT:
                break;

            // In SEND the reader must answer 0x10 to ask for the next chunk; any other status
            // aborts the exchange with a general failure.
            case SEND: {
                if (status != 0x10) {
                    ret.status = ERROR_COMMAND_FAILED;
                    transmitState = TransmitState.INIT;
                    break;
                }

                ccidSequence++;

                // Transmit APDU.
                CcidCommand msg = new CcidCommand((byte) 0x6F, (byte) 0x80, ccidSequence);
                mCcidQueue.add(msg);

                int dataLength = 0;
                byte flag = (byte) 0x00;
                // Middle chunks carry parameter 0x03 and the last chunk 0x02, after which the
                // state becomes RECEIVE; after the first 256 bytes of a 600-byte APDU this sends
                // 256 with 0x03, then 88 with 0x02.
                if (remainingLength > 256) {
                    dataLength = 256;
                    flag = (byte) 0x03;
                } else {
                    dataLength = remainingLength;
                    transmitState = TransmitState.RECEIVE;
                    flag = (byte) 0x02;
                }

                byte[] command = buildCommandFrame((byte) 0x6F, (byte) 0x00, ccidSequence, flag,
                        transmitData, transmitOffset, dataLength);

                sendPacket(command);

                remainingLength -= dataLength;
                transmitOffset += dataLength;

                break;
            }

            case RECEIVE:

                // Each block's data is appended before the status is read, so the final block is
                // part of the result.
                if (responseData != null && responseData.length > 0) {
                    try {
                        responseApduBuffer.write(responseData);
                    } catch (IOException e) {
                    }
                }

                // Statuses 0x00 and 0x02 end the exchange and return everything gathered; 0x01,
                // 0x03 and 0x10 request another block with an empty message whose parameter is
                // 0x10.
                switch (status) {
                    case 0x00: {
                        ret.data = responseApduBuffer.toByteArray();
                        transmitState = TransmitState.INIT;
                        return ret;
                    }

                    case 0x01: {
                        ccidSequence++;

                        // Request the next data block.
                        CcidCommand msg = new CcidCommand((byte) 0x6F, (byte) 0x80, ccidSequence);
                        mCcidQueue.add(msg);

                        byte[] command = buildCommandFrame((byte) 0x6F, (byte) 0x00,
                                ccidSequence, (byte) 0x10, null, 0, 0);

                        sendPacket(command);

                        return ret;
                    }

                    case 0x02: {
                        ret.data = responseApduBuffer.toByteArray();
                        transmitState = TransmitState.INIT;
                        return ret;
                    }

                    case 0x03: {
                        ccidSequence++;

                        // Request the next data block.
                        CcidCommand msg = new CcidCommand((byte) 0x6F, (byte) 0x80, ccidSequence);
                        mCcidQueue.add(msg);

                        byte[] command = buildCommandFrame((byte) 0x6F, (byte) 0x00, ccidSequence,
                                (byte) 0x10, null, 0, 0);

                        sendPacket(command);

                        return ret;
                    }

                    case 0x10: {
                        ccidSequence++;

                        // Request the next data block.
                        CcidCommand msg = new CcidCommand((byte) 0x6F, (byte) 0x80, ccidSequence);
                        mCcidQueue.add(msg);

                        byte[] command = buildCommandFrame((byte) 0x6F, (byte) 0x00, ccidSequence,
                                (byte) 0x10, null, 0, 0);

                        sendPacket(command);

                        return ret;
                    }

                    // Any other status resets to INIT and reports a general failure with no data.
                    default:
                        ret.status = ERROR_COMMAND_FAILED;
                        transmitState = TransmitState.INIT;
                        return ret;
                }

            default:
                break;
        }

        return ret;
    }

    /**
     * Idle, still sending command chunks, or collecting response blocks; transmitApdu and
     * processTransmitState move between them.
     */
    enum TransmitState {
        INIT,
        SEND,
        RECEIVE
    }

    /**
     * data is set only when the response is complete and status only on failure; null and 0
     * together mean the exchange is still running.
     */
    class ApduResult {
        public byte[] data;
        public int status;
    }

    /**
     * Handles the reply to the first handshake step. It is accepted only in state 1; it decrypts
     * the reader's encrypted random with the master key into readerRandom and then sends the
     * second step.
     */
    private boolean onReceiveAuthRequestResult(byte[] data) {
        byte[] encrypted = new byte[16];
        synchronized (this) {
            if (state != 1) {
                return false;
            }
        }
        // authRequestHeader is 5 bytes, so a reply needs at least 21 bytes; a shorter one resets
        // state to 0 and reports a failure.
        if (data == null || data.length < authRequestHeader.length + 16) {
            authenticated = false;
            synchronized (this) {
                state = 0;
            }
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
            }

            return false;
        }
        // Bytes 5 to 20 hold the reader's 16-byte encrypted random, after the 5-byte header.
        System.arraycopy(data, 5, encrypted, 0, 16);

        try {
            readerRandom = aesDecrypt(masterKey, encrypted);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            authenticated = false;
            synchronized (this) {
                state = 0;
            }
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
            }

            return false;
        }

        sendAuthResponse();
        // Returns false even when the next step was sent, so deliverEscapeResponse reports the
        // reply as not delivered to a listener.
        return false;
    }

    /**
     * Handles the reply to the second step. It is accepted only in state 2 and succeeds only if
     * decrypting bytes 5 to 20 with the master key gives back hostRandom.
     */
    private boolean onReceiveAuthResponseResult(byte[] data) {
        byte[] encrypted = new byte[16];
        byte[] receivedHash;
        synchronized (this) {
            if (state != 2) {
                return false;
            }
        }
        if (data == null || data.length < authResponseHeader.length + 16) {
            authenticated = false;
            synchronized (this) {
                state = 0;
            }
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
            }

            return false;
        }

        System.arraycopy(data, 5, encrypted, 0, 16);

        try {
            receivedHash = aesDecrypt(masterKey, encrypted);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            authenticated = false;
            synchronized (this) {
                state = 0;
            }
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
            }

            return false;
        }

        // Verify the hash.
        authenticated = Arrays.equals(hostRandom, receivedHash);
        if (!authenticated) {
            // Invalid authentication.

            synchronized (this) {
                state = 0;
            }
        } else {
            // Create the session key.
            System.arraycopy(readerRandom, 0, sessionKey, 0, 8);
            System.arraycopy(hostRandom, 0, sessionKey, 8, 8);
        }

        // The listener hears the outcome either way: GATT_SUCCESS on a match,
        // ERROR_AUTHENTICATION_FAILED otherwise.
        if (authenticationListener != null) {
            authenticationListener.onAuthenticationComplete(
                    this, authenticated ? BluetoothGatt.GATT_SUCCESS : ERROR_AUTHENTICATION_FAILED);
        }
        return false;
    }
}
