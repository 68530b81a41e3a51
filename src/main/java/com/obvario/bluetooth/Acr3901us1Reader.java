/*
 * Drives a Bluetooth LE smart card reader over GATT. It maps the reader's services to
 * characteristics, wraps commands in length-prefixed, checksummed frames, and routes the notified
 * replies to listeners. Commands are built by buildFrame and queued through enqueueCommand. Once a
 * two-step handshake has produced a session key, each command frame is encrypted and wrapped in an
 * outer frame. Incoming packets of up to 20 bytes are joined by reassembleFrame, passed to the
 * handshake while authState is not INITIAL, then checked, decrypted if needed and dispatched by
 * response code. Battery level and device information reads are queued as GATT operations and
 * answered in onCharacteristicResult. Most commands return false until notifications are enabled.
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

/**
 * Manages ACR3901U-S1 Bluetooth readers.
 *
 */
public class Acr3901us1Reader extends BluetoothReader {

    /**
     * Callback interface used to deliver battery status.
     */
    public interface OnBatteryStatusAvailableListener {
        /**
         * Called when the battery status is available.
         *
         * @param reader
         *            the reader.
         * @param batteryStatus
         *            the battery status.
         * @param errorCode
         *            the battery status error code.
         */
        public void onBatteryStatusAvailable(BluetoothReader reader,
                int batteryStatus, int errorCode);
    }

    /**
     * Callback interface used to deliver the change of battery status.
     */
    public interface OnBatteryStatusChangeListener {
        /**
         * Called when the battery status is changed.
         *
         * @param reader
         *            the reader.
         * @param batteryStatus
         *            the battery status.
         */
        public void onBatteryStatusChange(BluetoothReader reader,
                int batteryStatus);
    }

    /** States of the authentication handshake. */
    enum AuthState {
        /**
         * No handshake is running; handleAuthResponse only calls handleAuthFrame when the state is
         * not this one.
         */
        INITIAL,
        /**
         * Set by authenticate after the first handshake frame is queued; a frame with command byte
         * 32 is expected next.
         */
        WAITING_AUTH_RESPONSE1,
        /**
         * Set after the host's answer has been queued; a frame with command byte 33 is expected
         * next, and the state returns to INITIAL whatever that frame holds.
         */
        WAITING_AUTH_RESPONSE2
    }

    /** The battery status available listener. */
    private OnBatteryStatusAvailableListener batteryStatusAvailableListener;

    /** The battery status change listener. */
    private OnBatteryStatusChangeListener batteryStatusChangeListener;

    private static final UUID DEVICE_INFO_SERVICE_UUID = UUID
            .fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID MODEL_NUMBER_UUID = UUID
            .fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID SERIAL_NUMBER_UUID = UUID
            .fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID FIRMWARE_REVISION_UUID = UUID
            .fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID BONDING_INFO_UUID = UUID
            .fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID BATTERY_SERVICE_UUID = UUID
            .fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID BATTERY_LEVEL_UUID = UUID
            .fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID CARD_SERVICE_UUID = UUID
            .fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID CARD_NOTIFY_UUID = UUID
            .fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID CARD_WRITE_UUID = UUID
            .fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID CARD_READ_UUID = UUID
            .fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Each row lists a service UUID first and then the characteristic UUIDs under it: four for
     * device information, one for battery and three for the card service.
     */
    private static final UUID[][] SERVICE_UUIDS = {
        { DEVICE_INFO_SERVICE_UUID, MODEL_NUMBER_UUID, SERIAL_NUMBER_UUID,
                FIRMWARE_REVISION_UUID, BONDING_INFO_UUID },
        { BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID },
        { CARD_SERVICE_UUID, CARD_NOTIFY_UUID, CARD_WRITE_UUID, CARD_READ_UUID } };

    private static final String LOG_TAG = Acr3901us1Reader.class.getSimpleName();
    /**
     * Notified status frames are matched whole by Arrays.equals in handleResponseData, so a frame
     * with extra bytes matches none of these.
     */
    private static final byte[] CARD_ABSENT_FRAME = new byte[] { 0x50, 0x02 };
    private static final byte[] CARD_PRESENT_FRAME = new byte[] { 0x50, 0x03 };
    private static final byte[] CARD_UNKNOWN_FRAME = new byte[] { 0x50, 0x04 };
    /**
     * Ten 0xff bytes; a serial number read that equals this exactly is reported as a fixed text
     * instead of being decoded as UTF-8.
     */
    private static final byte[] UNASSIGNED_SERIAL = new byte[] {
        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
    };

    /** Set while a bonding request is pending. */
    private boolean bondingInProgress;

    /** Set when the card state became unknown. */
    private boolean cardRemoved;

    /** Buffer for reassembling response frames from packets. */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /** Number of packets still expected for the current frame. */
    private int remainingPackets;

    /** Expected length of the last packet of the current frame. */
    private int lastPacketLength;

    /**
     * Decides whether reassembled frames also go through handleAuthFrame; it must be set before
     * the first handshake frame is sent so that the reply is routed there.
     */
    private AuthState authState = AuthState.INITIAL;
    /**
     * Once true, getCardStatus, transmitApdu, transmitEscapeCommand, powerOnCard and powerOffCard
     * encrypt their frames with sessionKey, and frames with command byte 0x22 are decrypted
     * instead of dropped.
     */
    private boolean secureChannelEstablished;

    /**
     * Instantiates a new ACR3901U-S1 reader.
     */
    public Acr3901us1Reader() {
        // Sets the same UUID fields as the GATT constructor, but without a gatt or service list,
        // and then clears the busy flag, queue and local flags through onReaderReady.
        serviceUuids = SERVICE_UUIDS;
        cardStatusUuid = BATTERY_LEVEL_UUID;
        dataUuid = CARD_READ_UUID;
        authUuid = CARD_NOTIFY_UUID;
        onReaderReady();
    }

    /**
     * Instantiates a new ACR3901U-S1 reader.
     *
     * @param gatt
     *            the Bluetooth GATT.
     * @param services
     *            the discovered services.
     */
    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) {
        super(gatt, services);
        // The status and auth UUIDs point at the battery level and card notify characteristics, so
        // battery notifications and handshake frames are told apart by UUID.
        serviceUuids = SERVICE_UUIDS;
        cardStatusUuid = BATTERY_LEVEL_UUID;
        dataUuid = CARD_READ_UUID;
        authUuid = CARD_NOTIFY_UUID;
        onReaderReady();
    }

    @Override
    final void initCharacteristics(List<BluetoothGattService> services) {
        // Characteristics are looked up through gatt.getService, so the services list is only
        // checked for null and is not read.
        if (services == null || gatt == null) {
            return;
        }

        BluetoothGattService service;

        // Smart card service.
        service = gatt.getService(CARD_SERVICE_UUID);
        if (service != null) {
            // The write characteristic carries outgoing frames, the notify characteristic is
            // stored as the card status characteristic, and the read characteristic is stored as
            // the escape characteristic.
            writeCharacteristic = service.getCharacteristic(CARD_WRITE_UUID);
            cardStatusCharacteristic = service
                    .getCharacteristic(CARD_NOTIFY_UUID);
            escapeCharacteristic = service.getCharacteristic(CARD_READ_UUID);

            // For authentication and bonding.
            authUuid = CARD_NOTIFY_UUID;
        }

        // Battery service.
        service = gatt.getService(BATTERY_SERVICE_UUID);
        if (service != null) {
            // The battery level characteristic is kept in atrCharacteristic; getBatteryStatus
            // reads it, and it is the first entry in the notifiable list.
            atrCharacteristic = service.getCharacteristic(BATTERY_LEVEL_UUID);
            cardStatusUuid = BATTERY_LEVEL_UUID;
        }

        // Device information service.
        service = gatt.getService(DEVICE_INFO_SERVICE_UUID);
        if (service != null) {
            modelNumberCharacteristic = service
                    .getCharacteristic(MODEL_NUMBER_UUID);
            serialNumberCharacteristic = service.getCharacteristic(SERIAL_NUMBER_UUID);
            firmwareRevisionCharacteristic = service
                    .getCharacteristic(FIRMWARE_REVISION_UUID);
            // The bonding information characteristic fills the manufacturer name slot, so
            // getDeviceInfo(DEVICE_INFO_MANUFACTURER_NAME_STRING) and startBonding read it.
            manufacturerNameCharacteristic = service
                    .getCharacteristic(BONDING_INFO_UUID);
        }

        // Add user-allowed notifiable characteristics.
        if (notifiableCharacteristics != null
                && notifiableCharacteristics.size() == 0) {

            // The list is filled only while empty, so characteristics already placed there are
            // kept and nothing is added twice on a repeated call. Order is battery level, card
            // notify, card read, and missing ones are skipped.
            if (atrCharacteristic != null) {
                notifiableCharacteristics.add(atrCharacteristic);
            }

            if (cardStatusCharacteristic != null) {
                notifiableCharacteristics.add(cardStatusCharacteristic);
            }

            if (escapeCharacteristic != null) {
                notifiableCharacteristics.add(escapeCharacteristic);
            }
        }
    }

    @Override
    final void handleCardStatus(int cardStatus) {
        // The int passed in goes unchanged to the battery status change listener, not to any card
        // status listener; with no listener set it is dropped.
        if (batteryStatusChangeListener != null) {
            batteryStatusChangeListener.onBatteryStatusChange(this,
                    cardStatus);
        }
    }

    @Override
    final void handleResponseData(byte[] value) {
        // GATT status.
        if (value == null || value.length <= 0) {
            return;
        }

        // Only the three exact two-byte frames are handled; anything else, such as a longer frame,
        // is ignored with no callback.
        if (Arrays.equals(CARD_ABSENT_FRAME, value)) {

            // Reset card removed flag.
            cardRemoved = false;

            if (cardStatusChangeListener != null) {
                // Clearing cardRemoved on absent or present lets transmitApdu send again after a
                // power saving report.
                cardStatusChangeListener.onCardStatusChange(this, CARD_STATUS_ABSENT);
            }

        } else if (Arrays.equals(CARD_PRESENT_FRAME, value)) {

            // Reset card removed flag.
            cardRemoved = false;

            if (cardStatusChangeListener != null) {
                cardStatusChangeListener.onCardStatusChange(this, CARD_STATUS_PRESENT);
            }

        } else if (Arrays.equals(CARD_UNKNOWN_FRAME, value)) {

            // Set card removed flag.
            cardRemoved = true;

            // While this flag is set, transmitApdu returns false before it even checks its
            // argument.
            if (cardStatusChangeListener != null) {
                cardStatusChangeListener.onCardStatusChange(this, CARD_STATUS_POWER_SAVING_MODE);
            }
        }
    }

    @Override
    final boolean handleAuthResponse(byte[] value) {
        byte[] frame;
        // Returns true only when the packet completes a frame; partial packets return false and
        // leave the bytes buffered.
        boolean status = reassembleFrame(value);

        if (status) {
            // Get the reassembled frame.
            frame = responseBuffer.toByteArray();

            // Response frame.
            byte response;

            // Response length.
            int responseLength;

            // Response data.
            byte[] responseData = null;

            // Error flag.
            boolean errorFlag;

            // Error code.
            int errorCode = 0x00;

            // Check frame state.
            if (authState != AuthState.INITIAL) {
                // Handle auth frame.
                handleAuthFrame(frame);
            }

            // Invalid frames are ignored.
            if (isFrameValid(frame)) {

                // Check if response frame is encrypted.
                if (frame[0] == (byte) 0x22) {

                    // Check if secure channel is established.
                    if (!secureChannelEstablished) {
                        return status;
                    }

                    // Decrypt frame.
                    frame = decryptFrame(frame);

                    // Frames that cannot be decrypted are ignored.
                    if (frame == null || frame.length < 4) {
                        // A decrypted frame needs at least three header bytes and one trailing
                        // byte for the offsets below to be in range.
                        return status;
                    }
                }

                // Get response.
                response = (byte) (frame[0] & (byte) 0x7f);

                // Get response data length (3-byte header, 1-byte checksum).
                responseLength = frame.length - 3 - 1;

                if (responseLength == 0) {

                    responseData = null;

                } else {

                    responseData = new byte[responseLength];

                    System.arraycopy(frame, 3, responseData, 0, responseLength);
                }

                // Get error flag.
                errorFlag = (frame[0] & (byte) 0x80) != 0x00;

                // On error the first data byte becomes errorCode and the listeners for codes 17,
                // 18 and 21 get null data; with no data bytes errorCode stays 0.
                if (errorFlag) {

                    if (responseLength > 0) {
                        errorCode = responseData[0] & 0xff;
                    }
                }

                // Check response.
                switch (response) {

                // Transmit APDU response.
                case 17:

                    if (responseApduListener != null) {
                        responseApduListener.onResponseApduAvailable(
                                this,
                                errorFlag ? null : responseData, errorCode);
                    }

                    break;

                // Power on card response.
                case 18:

                    if (atrListener != null) {
                        atrListener.onAtrAvailable(this,
                                errorFlag ? null : responseData, errorCode);
                    }

                    break;

                // Power off card response.
                case 19:

                    if (powerOffListener != null) {
                        powerOffListener.onCardPowerOffComplete(this, errorCode);
                    }

                    break;

                // Get card status response.
                case 20:

                    if (cardStatusListener != null) {

                        int cardStatus = 0;

                        // The card status is taken from the first data byte only when there is no
                        // error; otherwise 0 is reported with the error code.
                        if (!errorFlag && responseLength > 0) {
                            cardStatus = responseData[0] & 0xff;
                        }

                        cardStatusListener
                                .onCardStatusAvailable(this,
                                        cardStatus, errorCode);
                    }

                    break;

                // Transmit escape command response.
                case 21:

                    if (escapeResponseListener != null) {
                        escapeResponseListener.onEscapeResponseAvailable(
                                this,
                                errorFlag ? null : responseData, errorCode);
                    }

                    break;

                // First authentication response.
                case 32:
                    break;

                // Second authentication response.
                case 33:
                    break;

                // Encrypted frame response.
                case 34:
                    break;

                default:
                    break;
                }
            }
        }

        // Return status.
        return status;
    }

    @Override
    final void onCharacteristicResult(BluetoothGattCharacteristic characteristic, int status) {
        // UUID.
        UUID uuid = characteristic.getUuid();

        // Value.
        byte[] value = characteristic.getValue();

        // Any characteristic result ends a pending bonding request, even one whose value is empty
        // and is ignored below.
        if (bondingInProgress) {
            bondingInProgress = false;
        }

        if (uuid == null || value == null || value.length <= 0) {
            return;
        }

        // Battery level reads report the first byte as an unsigned level, 0 to 255, with the GATT
        // status as the error code.
        if (uuid.compareTo(BATTERY_LEVEL_UUID) == 0) {

            if (batteryStatusAvailableListener != null) {
                batteryStatusAvailableListener.onBatteryStatusAvailable(
                        this,
                        // Battery status.
                        value[0] & 0xff,
                        // Error code.
                        status);
            }

        } else if (deviceInfoListener != null) {

            // The catch only keeps the empty string; UTF-8 is a charset every Java platform must
            // support.
            String info = "";
            try {
                info = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                info = "";
            }

            if (toDeviceInfoType(uuid) == DEVICE_INFO_SERIAL_NUMBER_STRING) {

                // Check if serial number is unassigned.
                if (Arrays.equals(UNASSIGNED_SERIAL, value)) {
                    // The raw bytes are compared, not the decoded text, so only a value of ten
                    // 0xff bytes is replaced.
                    info = "No SN assigned";
                }
            }

            // UUIDs that toDeviceInfoType does not know map to 0 and give no callback.
            if (toDeviceInfoType(uuid) != 0) {
                deviceInfoListener
                        .onDeviceInfoAvailable(this,
                                // Device information type.
                                toDeviceInfoType(uuid),
                                // Information.
                                info,
                                // Error code.
                                status);
            }
        }
    }

    @Override
    final void onDescriptorsComplete() {
        // Completion is reported once notifications are on, once they are all off, or once the
        // queue has drained.
        if (notificationsEnabled || !descriptorsWritten || mBtQueue.size() == 0) {

            if (enableNotificationListener != null) {
                // The error code reported here is always 0.
                enableNotificationListener.onEnableNotificationComplete(this, 0);
            }
        }
    }

    @Override
    final void onReaderReady() {
        // Reset busy flag.
        synchronized (this) {
            mReaderBusy = false;
        }

        // Clear queue.
        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        bondingInProgress = false;
        cardRemoved = false;
    }

    @Override
    final int toDeviceInfoType(UUID uuid) {
        // Find match UUID.
        if (uuid.compareTo(MODEL_NUMBER_UUID) == 0) {
            return DEVICE_INFO_MODEL_NUMBER_STRING;
        } else if (uuid.compareTo(SERIAL_NUMBER_UUID) == 0) {
            return DEVICE_INFO_SERIAL_NUMBER_STRING;
        } else if (uuid.compareTo(FIRMWARE_REVISION_UUID) == 0) {
            return DEVICE_INFO_FIRMWARE_REVISION_STRING;
        } else if (uuid.compareTo(BONDING_INFO_UUID) == 0) {
            return DEVICE_INFO_MANUFACTURER_NAME_STRING;
        } else {
            return 0;
        }
    }

    @Override
    final boolean deliverResponseApdu(byte[] responseApdu, int errorCode) {
        // The return value tells the caller whether a listener received the APDU; nothing is
        // stored when none is set.
        if (responseApduListener != null) {
            responseApduListener.onResponseApduAvailable(this, responseApdu, errorCode);
            return true;
        }
        return false;
    }

    @Override
    final boolean deliverEscapeResponse(byte[] response, int errorCode) {
        if (escapeResponseListener != null) {
            escapeResponseListener.onEscapeResponseAvailable(this, response, errorCode);
            return true;
        }
        return false;
    }

    public boolean getBatteryStatus() {
        if (!notificationsEnabled) {
            return false;
        }

        // Read battery level.
        GattOperation operation = new GattOperation((byte) GattOperation.TYPE_READ, atrCharacteristic);
        mBtQueue.add(operation);
        processQueue();

        return true;
    }

    @Override
    public boolean getCardStatus() {
        if (!notificationsEnabled) {
            return false;
        }

        // Sends command byte 101 with no data, giving a 4-byte frame: 101, length 1, 0, checksum.
        // With a session key the whole frame is encrypted and becomes the data of a frame with
        // command 114.
        byte[] frame = buildFrame((byte) 101, null);

        if (secureChannelEstablished) {
            // Encrypt the frame.
            try {
                frame = encryptAes(sessionKey, frame);
            } catch (GeneralSecurityException e) {
                // On an encryption failure nothing is queued and false is returned.
                return false;
            }

            // Build encrypted frame.
            frame = buildFrame((byte) 114, frame);
        }

        enqueueCommand(frame);

        return true;
    }

    @Override
    public boolean getDeviceInfo(int infoId) {
        // Check if notifications are enabled or not.
        if (notificationsEnabled || infoId == DEVICE_INFO_MANUFACTURER_NAME_STRING) {

            // Characteristic.
            BluetoothGattCharacteristic characteristic = null;

            // Get characteristic.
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

            // Covers an unrecognized infoId as well as a characteristic that the reader does not
            // offer.
            if (characteristic == null) {
                return false;
            }

            // Read device information.
            GattOperation operation = new GattOperation((byte) GattOperation.TYPE_READ, characteristic);
            mBtQueue.add(operation);

            processQueue();

            return true;

        } else {
            return false;
        }
    }

    @Override
    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        // The key is copied into this.masterKey and used to decrypt the first handshake frame and
        // to form the host's reply.
        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16.");
        }

        if (!notificationsEnabled) {
            return false;
        }

        System.arraycopy(masterKey, 0, this.masterKey, 0, masterKey.length);

        // Set before queuing so that the reader's reply, which may arrive at once, is routed to
        // handleAuthFrame. The handshake request itself is never encrypted.
        authState = AuthState.WAITING_AUTH_RESPONSE1;

        byte[] frame = buildFrame((byte) 112, null);
        enqueueCommand(frame);

        return true;
    }

    @Override
    public boolean transmitApdu(byte[] apdu) {
        // Check if card is removed.
        if (cardRemoved) {
            // Checked before the argument, so while the card is flagged as removed even a null
            // APDU returns false rather than throwing.
            return false;
        }
        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        } else if (apdu.length == 0) {
            throw new IllegalArgumentException(
                    "The APDU length is equal to zero.");
        }

        if (!notificationsEnabled) {
            return false;
        }

        // Command byte 111 carries the APDU as data; the reply arrives as response code 17 in
        // handleAuthResponse.
        byte[] frame = buildFrame((byte) 111, apdu);

        if (secureChannelEstablished) {
            // Encrypt the frame.
            try {
                frame = encryptAes(sessionKey, frame);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Build encrypted frame.
            frame = buildFrame((byte) 114, frame);
        }

        enqueueCommand(frame);

        return true;
    }

    @Override
    public boolean transmitEscapeCommand(byte[] escapeCommand) {
        if (escapeCommand == null) {
            throw new IllegalArgumentException("The escape command is null.");
        } else if (escapeCommand.length == 0) {
            throw new IllegalArgumentException(
                    "The escape command length is equal to zero.");
        }

        if (!notificationsEnabled) {
            return false;
        }

        // Command byte 107 carries the escape command; its reply arrives as response code 21.
        byte[] frame = buildFrame((byte) 107, escapeCommand);

        if (secureChannelEstablished) {
            // Encrypt the frame.
            try {
                frame = encryptAes(sessionKey, frame);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Build encrypted frame.
            frame = buildFrame((byte) 114, frame);
        }

        enqueueCommand(frame);

        return true;
    }

    @Override
    public boolean enableNotification(boolean enabled) {
        // Descriptor counter.
        int counter = 0;

        // While descriptors are being written, later calls return true without doing anything,
        // whatever the argument.
        if (descriptorsWritten) {
            return true;
        }

        // Asking for the current state does nothing and returns false.
        if (notificationsEnabled == enabled) {
            return false;
        }

        // Re-initialize.
        onReaderReady();

        // Reset descriptor write count.
        descriptorWriteCount = 0;

        if (gatt == null) {
            return false;
        }

        // Set descriptor written flag.
        descriptorsWritten = true;

        // Enable or disable notifications for all notifiable characteristics.
        for (BluetoothGattCharacteristic characteristic : notifiableCharacteristics) {

            // Enable or disable notification.
            GattOperation operation = new GattOperation(
                    (byte) GattOperation.TYPE_NOTIFICATION, characteristic, enabled);
            mBtQueue.add(operation);
            // One operation is queued per notifiable characteristic, and the count is compared
            // with the list size to give the result.
            counter++;

        }

        processQueue();

        if (counter == notifiableCharacteristics.size()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean powerOnCard() {
        if (!notificationsEnabled) {
            return false;
        }

        // Command byte 98 with no data; the ATR comes back as response code 18.
        byte[] frame = buildFrame((byte) 98, null);

        if (secureChannelEstablished) {
            // Encrypt the frame.
            try {
                frame = encryptAes(sessionKey, frame);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Build encrypted frame.
            frame = buildFrame((byte) 114, frame);
        }

        enqueueCommand(frame);

        return true;
    }

    @Override
    public boolean powerOffCard() {
        if (!notificationsEnabled) {
            return false;
        }

        // Command byte 99 with no data; completion comes back as response code 19 with only an
        // error code.
        byte[] frame = buildFrame((byte) 99, null);

        if (secureChannelEstablished) {
            // Encrypt the frame.
            try {
                frame = encryptAes(sessionKey, frame);
            } catch (GeneralSecurityException e) {
                return false;
            }

            // Build encrypted frame.
            frame = buildFrame((byte) 114, frame);
        }

        enqueueCommand(frame);

        return true;
    }

    /**
     * Sets the listener for being notified when the battery status is
     * available.
     *
     * @param listener
     *            the listener to be set.
     *
     * @see OnBatteryStatusAvailableListener
     */
    public void setOnBatteryStatusAvailableListener(
            OnBatteryStatusAvailableListener listener) {
        batteryStatusAvailableListener = listener;
    }

    /**
     * Sets the listener for being notified when the battery status is changed.
     *
     * @param listener
     *            the listener to be set.
     *
     * @see OnBatteryStatusChangeListener
     */
    public void setOnBatteryStatusChangeListener(
            OnBatteryStatusChangeListener listener) {
        batteryStatusChangeListener = listener;
    }

    /**
     * Starts the bonding with connected Bluetooth device.
     *
     */
    public void startBonding() {
        // Check if bonding is in progress.
        if (bondingInProgress) {
            return;
        }

        bondingInProgress = true;

        // Check bluetooth gatt.
        if (gatt != null) {
            // Turning notificationsEnabled off makes the other commands return false; only the
            // manufacturer name read below gets past getDeviceInfo's check.
            notificationsEnabled = false;

            getDeviceInfo(DEVICE_INFO_MANUFACTURER_NAME_STRING);
        }
    }

    /**
     * Builds a command frame: command byte, 2-byte little-endian length,
     * data and checksum.
     *
     * @param command
     *            the command.
     * @param data
     *            the data, may be null.
     * @return the frame.
     */
    private byte[] buildFrame(byte command, byte[] data) {
        // With no data the length field is 1 and the frame is 4 bytes. With 5 data bytes, length
        // is 6 and frameLength is 9: bytes 0x06, 0x00 at offsets 1 and 2, data at 3 to 7, checksum
        // at 8.
        int length = 1;
        int frameLength = 4;

        if (data != null && data.length > 0) {
            length = 1 + data.length;
            frameLength = 4 + data.length;
        }

        byte[] frame = new byte[frameLength];
        frame[0] = command;
        frame[1] = (byte) length;
        // The length is stored little-endian and cut to 16 bits by the byte casts.
        frame[2] = (byte) (length >> 8);

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, frame, 3, data.length);
        }

        // The checksum covers every byte before it, header included; isFrameValid recomputes it
        // the same way.
        frame[frameLength - 1] = calculateChecksum(frame, 0, frameLength - 1);

        return frame;
    }

    /**
     * Checks the length and the checksum of a frame.
     *
     * @param frame
     *            the frame.
     * @return true if the frame is valid.
     */
    private boolean isFrameValid(byte[] frame) {
        // Four bytes is the smallest frame: three header bytes and the checksum. Shorter or null
        // frames are invalid.
        if (frame != null && frame.length >= 4) {
            byte checksum = calculateChecksum(frame, 0, frame.length - 1);
            if (checksum == frame[frame.length - 1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Appends a 20-byte packet to the response buffer.
     *
     * @param packet
     *            the packet.
     * @return true if a whole frame has been reassembled.
     */
    private boolean reassembleFrame(byte[] packet) {
        boolean complete = false;

        // A new frame starts only when no packets are outstanding; its total length is the 16-bit
        // length field plus 3 header bytes.
        if (remainingPackets == 0) {
            if (packet.length > 2) {
                // For example, a length field of 42 gives frameLength 45, lastPacketLength 5 and
                // remainingPackets 3. The first packet leaves 2: one more 20-byte packet, then a
                // 5-byte one completes the frame.
                int frameLength = ((packet[1] & 0xff) | (packet[2] & 0xff) << 8) + 3;

                lastPacketLength = frameLength % 20;
                // A length that is a multiple of 20 ends with a full packet. A length field of 17
                // gives 20 bytes, one packet, and the frame is complete at once.
                if (lastPacketLength == 0) {
                    lastPacketLength = 20;
                }

                remainingPackets = frameLength / 20;
                if (lastPacketLength != 20) {
                    remainingPackets++;
                }

                // The buffer is reset only at a first packet, so the previous frame's bytes stay
                // until the next frame starts.
                responseBuffer.reset();
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {

                }

                if (remainingPackets == 1) {
                    remainingPackets = 0;
                    complete = true;
                } else if (remainingPackets > 1) {
                    remainingPackets--;
                }
            }
        } else if (remainingPackets == 1) {
            remainingPackets = 0;
            // A last packet of the wrong size is dropped and the frame is abandoned;
            // remainingPackets is already 0, so the next packet starts a new frame.
            if (packet.length == lastPacketLength) {
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {

                }
                complete = true;
            }
        } else if (remainingPackets > 1) {
            // Every middle packet must be exactly 20 bytes; any other size abandons the frame and
            // the next packet is read as a new header.
            if (packet.length == 20) {
                remainingPackets--;
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {

                }
            } else {
                remainingPackets = 0;
            }
        }

        return complete;
    }

    /**
     * Handles a frame of the authentication handshake.
     *
     * @param frame
     *            the frame.
     */
    private void handleAuthFrame(byte[] frame) {
        // The randoms, response and returnedRandom buffers are local; readerRandom, hostRandom and
        // sessionKey persist between the two handshake steps.
        SecureRandom random = new SecureRandom();
        byte[] randoms = new byte[32];
        byte[] response = new byte[32];
        byte[] returnedRandom = new byte[16];
        boolean failed = false;
        int errorCode = 0;

        switch (authState) {
        case WAITING_AUTH_RESPONSE1:
            // Needs at least 20 bytes: three header bytes, a 16-byte block from offset 3, and the
            // checksum.
            if (isFrameValid(frame) && frame.length >= 20 && frame[0] == 32) {
                try {
                    decryptAes(masterKey, frame, 3, 16, readerRandom, 0);

                    // A fresh host random is drawn for each attempt. The 32-byte block is host
                    // random then reader random, passed through decryptAes with the master key to
                    // form the reply.
                    random.nextBytes(hostRandom);
                    System.arraycopy(hostRandom, 0, randoms, 0, hostRandom.length);
                    System.arraycopy(readerRandom, 0, randoms, hostRandom.length,
                            readerRandom.length);

                    decryptAes(masterKey, randoms, 0, 32, response, 0);

                    authState = AuthState.WAITING_AUTH_RESPONSE2;
                    // The reply goes out as command 113, never encrypted, and the state is
                    // switched before it is queued so the reader's answer is handled as step two.
                    enqueueCommand(buildFrame((byte) 113, response));
                    return;
                } catch (GeneralSecurityException e) {

                }
            }

            // Any invalid frame, wrong command byte or crypto failure ends the handshake here and
            // reports ERROR_AUTHENTICATION_FAILED; with no listener the failure is silent.
            authState = AuthState.INITIAL;
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
                return;
            }
            break;

        case WAITING_AUTH_RESPONSE2:
            if (isFrameValid(frame) && frame.length >= 20 && frame[0] == 33) {
                try {
                    decryptAes(masterKey, frame, 3, 16, returnedRandom, 0);
                } catch (GeneralSecurityException e) {
                    failed = true;
                }

                // The reader proves it holds the master key by returning the host random.
                if (!failed && Arrays.equals(returnedRandom, hostRandom)) {
                    // Session key from both randoms.
                    System.arraycopy(readerRandom, 0, sessionKey, 0, 8);
                    System.arraycopy(hostRandom, 0, sessionKey, 8, 8);
                    secureChannelEstablished = true;
                } else {
                    failed = true;
                }
            } else {
                failed = true;
            }

            // Always returns to INITIAL after step two, so a later frame is not treated as part of
            // the handshake; success is reported with error code 0.
            authState = AuthState.INITIAL;
            if (authenticationListener != null) {
                if (failed) {
                    errorCode = ERROR_AUTHENTICATION_FAILED;
                }
                authenticationListener.onAuthenticationComplete(this, errorCode);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Decrypts an encrypted response frame.
     *
     * @param frame
     *            the encrypted frame.
     * @return the decrypted frame, or null if it cannot be decrypted.
     */
    private byte[] decryptFrame(byte[] frame) {
        // The encrypted data is everything between the three header bytes and the checksum. For
        // example, a 20-byte frame gives 16 bytes to decrypt.
        int length = frame.length - 3 - 1;
        byte[] decrypted = new byte[length];

        try {
            decryptAes(sessionKey, frame, 3, length, decrypted, 0);
        } catch (GeneralSecurityException e) {
            return null;
        }

        // The decrypted data must hold its own command byte and two length bytes.
        if (length < 3) {
            return null;
        }

        int dataLength = (decrypted[1] & 0xff) | (decrypted[2] & 0xff) << 8;
        // Trailing bytes beyond the inner length plus three are dropped. For example, with 16
        // decrypted bytes and an inner length of 5, the first 8 bytes are kept. An inner length
        // that claims more than is present leaves the length unchanged.
        if (dataLength + 3 < length) {
            length = dataLength + 3;
        }

        byte[] result = new byte[length];
        System.arraycopy(decrypted, 0, result, 0, length);

        return result;
    }

}
