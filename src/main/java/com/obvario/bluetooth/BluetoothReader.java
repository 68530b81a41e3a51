package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract class to define the Bluetooth Reader.
 */
public abstract class BluetoothReader {

    private static final String TAG = BluetoothReader.class.getSimpleName();

    /* Custom error codes */
    /*     Response error    */
    /**
     * Success
     */
    public static final int ERROR_SUCCESS = 0;
    /**
     * Invalid checksum
     */
    public static final int ERROR_INVALID_CHECKSUM = 1;
    /**
     * Invalid data length
     */
    public static final int ERROR_INVALID_DATA_LENGTH = 2;
    /**
     * Invalid command
     */
    public static final int ERROR_INVALID_COMMAND = 3;
    /**
     * Unknown command ID
     */
    public static final int ERROR_UNKNOWN_COMMAND_ID = 4;
    /**
     * Card operation failed
     */
    public static final int ERROR_CARD_OPERATION = 5;
    /**
     * Authentication required
     */
    public static final int ERROR_AUTHENTICATION_REQUIRED = 6;
    /**
     * Low battery
     */
    public static final int ERROR_LOW_BATTERY = 7;
    /**
     * Authentication failed
     */
    public static final int ERROR_AUTHENTICATION_FAILED = 8;

    /*    GATT error    */
    /**
     * Characteristic not found
     */
    public static final int ERROR_CHARACTERISTIC_NOT_FOUND = 1000;
    /**
     * Write data failed
     */
    public static final int ERROR_WRITE_DATA = 1001;
    /**
     * Timeout
     */
    public static final int ERROR_TIMEOUT = 1002;
    /**
     * Set notification failed
     */
    public static final int ERROR_SET_NOTIFCIATION_FAILED = 1003;
    /**
     * Read characteristic failed
     */
    public static final int ERROR_READ_CHARACTERISTIC_FAILED = 1004;
    /**
     * Undefined error
     */
    public static final int ERROR_UNDEFINED = 1005;
    /**
     * Corrupt data
     */
    public static final int ERROR_INVALID_DATA = 1006;
    /**
     * Command failed
     */
    public static final int ERROR_COMMAND_FAILED = 1007;

    /* Battery status */
    /**
     * Battery: No status
     */
    public static final int BATTERY_STATUS_NONE = 0x00;
    /**
     * Battery: Full
     */
    public static final int BATTERY_STATUS_FULL = 0xFE;
    /**
     * Battery: USB plugged in
     */
    public static final int BATTERY_STATUS_USB_PLUGGED = 0xFF;

    /* Card status */
    /**
     * Unknown card status
     */
    public static final int CARD_STATUS_UNKNOWN = 0x00;
    /**
     * ICC absent
     */
    public static final int CARD_STATUS_ABSENT = 0x01;
    /**
     * ICC present but not powered on
     */
    public static final int CARD_STATUS_PRESENT = 0x02;
    /**
     * ICC present and powered on
     */
    public static final int CARD_STATUS_POWERED = 0x03;
    /**
     * Card power saving mode
     */
    public static final int CARD_STATUS_POWER_SAVING_MODE = 0xFF;

    /* Connection profile states */
    /**
     * The profile is disconnected
     */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * The profile is disconnecting
     */
    public static final int STATE_DISCONNECTING = 3;
    /**
     * The profile is connecting
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * The profile is connected
     */
    public static final int STATE_CONNECTED = 2;

    /* Device information */
    /**
     * System ID
     */
    public static final int DEVICE_INFO_SYSTEM_ID = 0x2A23;
    /**
     * Model Number String
     */
    public static final int DEVICE_INFO_MODEL_NUMBER_STRING = 0x2A24;
    /**
     * Serial Number string
     */
    public static final int DEVICE_INFO_SERIAL_NUMBER_STRING = 0x2A25;
    /**
     * Firmware Revision String
     */
    public static final int DEVICE_INFO_FIRMWARE_REVISION_STRING = 0x2A26;
    /**
     * Hardware Revision String
     */
    public static final int DEVICE_INFO_HARDWARE_REVISION_STRING = 0x2A27;
    /**
     * Software Revision String
     */
    public static final int DEVICE_INFO_SOFTWARE_REVISION_STRING = 0x2A28;
    /**
     * Manufacturer Name String
     */
    public static final int DEVICE_INFO_MANUFACTURER_NAME_STRING = 0x2A29;

    /* Define variables */

    /**
     * Queue of pending CCID commands
     */
    protected final Queue<CcidCommand> mCcidQueue = new ConcurrentLinkedQueue<>();

    /**
     * Whether a GATT operation is in progress
     */
    protected boolean mReaderBusy;

    /**
     * Queue of pending GATT operations
     */
    protected final Queue<GattOperation> mBtQueue = new ConcurrentLinkedQueue<>();

    /* UUID of the client characteristic configuration descriptor */
    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    boolean descriptorsWritten, notificationsEnabled = false;
    int descriptorWriteCount = 0;
    int state;
    boolean authenticated;

    private int retryCount;

    // For secure communication
    byte[] readerRandom = new byte[16];
    byte[] hostRandom = new byte[16];
    byte[] masterKey = new byte[16];
    byte[] sessionKey = new byte[16];

    /* UUID definition */

    // UUIDs for Services and Characteristics
    UUID cardStatusUuid;
    UUID dataUuid;
    UUID authUuid;

    UUID[][] serviceUuids;

    /* Define characteristics */

    BluetoothGattCharacteristic atrCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic cardStatusCharacteristic;
    BluetoothGattCharacteristic escapeCharacteristic;
    BluetoothGattCharacteristic systemIdCharacteristic;
    BluetoothGattCharacteristic modelNumberCharacteristic;
    BluetoothGattCharacteristic serialNumberCharacteristic;
    BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    BluetoothGattCharacteristic manufacturerNameCharacteristic;

    BluetoothGatt gatt;
    List<BluetoothGattCharacteristic> notifiableCharacteristics = new ArrayList<>();

    /*
     * Listener for card status changes
     */
    OnCardStatusChangeListener cardStatusChangeListener;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
    }

    /**
     * Interface used when getting the power on response for ATR
     */
    OnAtrAvailableListener atrListener;

    /**
     * This listener interface is for getting the power on response for
     * Answer-to-Reset (ATR).
     */
    public interface OnAtrAvailableListener {

        /**
         * Called when Answer-to-Reset (ATR) is available.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param atr             the ATR data
         * @param errorCode       the error code
         */
        void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);
    }

    /**
     * Interface used when getting the authentication response
     */
    OnAuthenticationCompleteListener authenticationListener;

    /**
     * This listener interface is for getting the authentication response.
     */
    public interface OnAuthenticationCompleteListener {

        /**
         * Called when the authentication response completed.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param errorCode       the error code
         */
        void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    /**
     * Interface used when getting the power off response
     */
    OnCardPowerOffCompleteListener powerOffListener;

    /**
     * This listener interface is for getting the power off response.
     */
    public interface OnCardPowerOffCompleteListener {

        /**
         * Called when the the power off response completed.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param errorCode       the error code
         */
        void onCardPowerOffComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    /**
     * Interface used when getting the card status response
     */
    OnCardStatusAvailableListener cardStatusListener;

    /**
     * This listener interface is for getting the card status response.
     */
    public interface OnCardStatusAvailableListener {

        /**
         * Called when the card status response available.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param cardStatus      the card status byte data
         * @param errorCode       the error code
         */
        void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode);
    }

    /**
     * Interface used when getting the device information response
     */
    OnDeviceInfoAvailableListener deviceInfoListener;

    /**
     * This listener interface is for getting the device information response.
     */
    public interface OnDeviceInfoAvailableListener {

        /**
         * Called when the device information response available.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param infoId          the device information ID
         * @param value           the device information value
         * @param errorCode       the error code
         */
        void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId, Object value, int errorCode);
    }

    /**
     * Interface used when getting the notification response
     */
    OnEnableNotificationCompleteListener enableNotificationListener;

    /**
     * This listener interface is for getting the notification response.
     */
    public interface OnEnableNotificationCompleteListener {

        /**
         * Called when the notification response completed.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param errorCode       the error code
         */
        void onEnableNotificationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    /**
     * Interface used when getting the
     * {@link #transmitEscapeCommand(byte[] command)} response
     */
    OnEscapeResponseAvailableListener escapeResponseListener;

    /**
     * This listener interface is for getting the response of escape command.
     */
    public interface OnEscapeResponseAvailableListener {

        /**
         * Called when the response of escape command available.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param response        the response
         * @param errorCode       the error code
         */
        void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response, int errorCode);
    }

    /**
     * Interface used when getting the response APDU
     */
    OnResponseApduAvailableListener responseApduListener;

    /**
     * This listener interface is for getting the response APDU.
     */
    public interface OnResponseApduAvailableListener {

        /**
         * Called when the response APDU available.
         *
         * @param bluetoothReader the BluetoothReader object
         * @param response        the response APDU
         * @param errorCode       the error code
         */
        void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] response, int errorCode);
    }

    public BluetoothReader() {
    }

    BluetoothReader(BluetoothGatt bluetoothGatt, List<BluetoothGattService> gattServices) {
        gatt = bluetoothGatt;
        initCharacteristics(gattServices);
        descriptorWriteCount = 0;

    }

    /**
     * This function is called when a gatt operation is completed.
     * It removes the current gatt operation from the queue, and then
     * proceeds the next queue operation.
     */
    private void finishCurrentOperation() {
        // Finish current operation and execute the next operation
        synchronized (this) {
            mReaderBusy = false;
        }
        if (mBtQueue.size() > 0) {
            mBtQueue.remove();
        }
        retryCount = 0;
        processQueue();
    }

    /**
     * This function gets called when a gatt operation needs to be retried
     */
    private void retryCurrentOperation() {
        if (retryCount < 5) {
            retryCount++;
            synchronized (this) {
                mReaderBusy = false;
            }
            final GattOperation operation = mBtQueue.peek();
            if (operation == null) {
                return;
            }
            operation.rewind();
            processQueue();
        } else {
            finishCurrentOperation();
        }
    }

    /**
     * Query device information.
     * <p>
     * This method starts an asynchronous query to read the device information.
     * Once this method completes, the result is sent through
     * {@link OnDeviceInfoAvailableListener#onDeviceInfoAvailable(BluetoothReader, int, Object, int)}
     * .
     *
     * @param deviceInfoId the information to be queried
     * @return {@code true} if the query to read the device information is
     * successfully started, {@code false} otherwise
     */
    public abstract boolean getDeviceInfo(int deviceInfoId);

    final void processQueue() {
        if (gatt == null) {
            return;
        }
        final GattOperation operation = mBtQueue.peek();
        if (operation == null) {
            return;
        }
        switch (operation.getType()) {
            case GattOperation.TYPE_READ:
                synchronized (this) {
                    if (mReaderBusy) {
                        return;
                    }
                    mReaderBusy = true;
                    if (operation.getCharacteristic() != null) {
                        // Read requested characteristic if supported
                        if (!gatt.readCharacteristic(operation.getCharacteristic())) {
                            // Request the next operation
                            if (deviceInfoListener != null) {
                                deviceInfoListener.onDeviceInfoAvailable(this,
                                        toDeviceInfoType(operation.getCharacteristic().getUuid()),
                                        "", ERROR_READ_CHARACTERISTIC_FAILED);
                            }
                            finishCurrentOperation();
                        }
                    }
                }
                break;

            case GattOperation.TYPE_NOTIFICATION:
                synchronized (this) {
                    if (mReaderBusy) {
                        return;
                    }
                    mReaderBusy = true;
                    if (operation.getCharacteristic() != null) {
                        if (!gatt.setCharacteristicNotification(
                                operation.getCharacteristic(), operation.isNotification())) {

                            if (enableNotificationListener != null) {
                                enableNotificationListener.onEnableNotificationComplete(this,
                                        ERROR_SET_NOTIFCIATION_FAILED);
                            }
                            finishCurrentOperation();
                        } else {
                            BluetoothGattDescriptor descriptor = operation.getCharacteristic()
                                    .getDescriptor(clientConfigUuid);
                            if (descriptor == null) {
                                if (enableNotificationListener != null) {
                                    enableNotificationListener.onEnableNotificationComplete(this,
                                            ERROR_CHARACTERISTIC_NOT_FOUND);
                                }
                                finishCurrentOperation();
                                return;
                            }

                            // Set notification type
                            if (operation.isNotification()) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }

                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
                break;

            case GattOperation.TYPE_WRITE:
                // Further chunks of a write are sent while the reader is busy
                synchronized (this) {
                    if (!mReaderBusy) {
                        mReaderBusy = true;
                    }
                }

                ByteBuffer buffer = operation.getBuffer();
                if (buffer == null || buffer.remaining() <= 0 || gatt == null || writeCharacteristic == null) {
                    return;
                }

                final int length = buffer.remaining() > 20 ? 20 : buffer.remaining();
                final byte[] chunk = new byte[length];
                buffer.get(chunk, 0, chunk.length);
                writeCharacteristic.setValue(chunk);
                gatt.writeCharacteristic(writeCharacteristic);
                break;
        }
    }

    final void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();

        final UUID uuid = characteristic.getUuid();

        if (cardStatusUuid != null && uuid.compareTo(cardStatusUuid) == 0) {
            handleCardStatus(value[0] & 0xFF);
        } else if (dataUuid != null && uuid.compareTo(dataUuid) == 0) {
            handleResponseData(value);
        } else if (authUuid != null && uuid.compareTo(authUuid) == 0) {
            if (handleAuthResponse(value)) {
                finishCurrentOperation();
                return;
            }
        }
    }

    final void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == null) {
            return;
        }

        if (status != 0) {
            retryCurrentOperation();
            return;
        }

        if (!notificationsEnabled) {
            descriptorsWritten = false;

            // Enable notification on GATT characteristic
            enableNotification(true);
        } else {
            onCharacteristicResult(characteristic, status);
            finishCurrentOperation();
        }
    }

    final void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == null) {
            return;
        }

        if (status != 0) {
            retryCurrentOperation();
            return;
        }

        // Process command queue
        processQueue();
    }

    final boolean onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (status != 0) {
            descriptorWriteCount = 0;
            notificationsEnabled = false;
        } else {
            final byte[] value;

            value = descriptor.getValue();
            if (value == null || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                descriptorWriteCount++;

                notificationsEnabled = descriptorWriteCount == notifiableCharacteristics.size();

                if (notificationsEnabled) {
                    descriptorsWritten = false;

                }
            } else {
                // A disabled descriptor turns notifications off; once every one is written,
                // enableNotification may run again.
                notificationsEnabled = false;
                descriptorsWritten = ++descriptorWriteCount < notifiableCharacteristics.size();
            }
        }

        onDescriptorsComplete();
        finishCurrentOperation();
        return notificationsEnabled;
    }

    static byte calculateChecksum(byte[] data, int offset, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= data[offset + i];
        }
        return checksum;
    }

    final void enqueueCommand(final byte[] command) {
        mBtQueue.add(new GattOperation((byte) GattOperation.TYPE_WRITE, command));
        processQueue();
    }

    static int decryptAes(final byte[] sessionKey, final byte[] input, final int inputOffset,
                          final int inputLength, final byte[] output,
                          final int outputOffset) throws GeneralSecurityException {
        final SecretKeySpec secretKey;
        final Cipher cipher;
        int numBytesDecrypted;

        secretKey = new SecretKeySpec(sessionKey, "AES");
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        numBytesDecrypted = cipher.doFinal(input, inputOffset, inputLength, output, outputOffset);

        return numBytesDecrypted;
    }

    final byte[] encryptAes(final byte[] sessionKey, final byte[] plaintext)
            throws GeneralSecurityException {
        final SecretKeySpec secretKey;
        final Cipher cipher;
        byte[] ciphertext;
        int cipherTextLength;

        cipherTextLength = (plaintext.length + 15) / 16 << 4;
        final byte[] inputBuf = new byte[cipherTextLength];
        ciphertext = new byte[cipherTextLength];
        System.arraycopy(plaintext, 0, inputBuf, 0, plaintext.length);

        secretKey = new SecretKeySpec(sessionKey, "AES");
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        cipher.doFinal(inputBuf, 0, cipherTextLength, ciphertext, 0);

        return ciphertext;
    }


    /**
     * Activate the remote PICC (Contactless) or Answer-to-Reset (ATR) data for
     * contact smart card.
     * <p>
     * This method starts an asynchronous activation process for the smart card.
     * Once the smart card is activated, the result is sent through
     * {@link OnAtrAvailableListener#onAtrAvailable(BluetoothReader, byte[], int)}
     * .
     *
     * @return {@code true} if the activation process is successfully started,
     * {@code false} otherwise
     */
    public abstract boolean powerOnCard();

    /**
     * Send an APDU command to the smart card.
     * <p>
     * This method starts an asynchronous transmission of an APDU command to the
     * smart card. Once the response APDU is available, the result is sent
     * through
     * {@link OnResponseApduAvailableListener#onResponseApduAvailable(BluetoothReader, byte[], int)}
     * .
     *
     * @param apdu           The APDU command
     * @return {@code true} if the sending process is successfully started,
     * {@code false} otherwise
     */
    public abstract boolean transmitApdu(byte[] apdu);

    /**
     * Send an escape command.
     * <p>
     * This method starts an asynchronous process to send an escape command.
     * Once the response of escape command available, the result is sent through
     * {@link OnEscapeResponseAvailableListener#onEscapeResponseAvailable(BluetoothReader, byte[], int)}
     * .
     *
     * @param command        The command
     * @return {@code true} if the sending process is successfully started,
     * {@code false} otherwise
     */
    public abstract boolean transmitEscapeCommand(byte[] command);

    /**
     * Set notification for card status.
     * <p>
     * This method starts an asynchronous process for enabling or disabling the
     * notification for the card status. Once the notification setup completes,
     * the result is sent through
     * {@link OnEnableNotificationCompleteListener#onEnableNotificationComplete(BluetoothReader, int)}
     * .
     *
     * @param isEnabled is {@code true} if enable the notification,
     *                  {@code false} otherwise
     * @return {@code true} if the notification setup process is successfully
     * started, {@code false} otherwise
     */
    public abstract boolean enableNotification(boolean isEnabled);

    /**
     * Send a Power Off command.
     * <p>
     * This method starts an asynchronous process to power off the remote PICC
     * (Contactless) or Contact (contact smart card).
     * <p>
     * Once the smart card is powered off, the result is sent through
     * {@link OnCardPowerOffCompleteListener#onCardPowerOffComplete(BluetoothReader, int)}
     * .
     *
     * @return {@code true} if the sending process is successfully started,
     * {@code false} otherwise
     */
    public abstract boolean powerOffCard();

    /**
     * Authenticate the reader.
     * <p>
     * This method starts an asynchronous authentication process on the
     * reader. Once the authentication completes, the result is sent through
     * {@link OnAuthenticationCompleteListener#onAuthenticationComplete(BluetoothReader, int)}
     * .
     *
     * @param masterKey the master key
     * @return {@code true} if the authentication process is successfully
     * started, {@code false} otherwise
     */
    public abstract boolean authenticate(byte[] masterKey);

    /**
     * Query the card status.
     *
     * @return {@code true} if querying the card status is successfully started,
     * {@code false} otherwise
     */
    public abstract boolean getCardStatus();


    /**
     * Set OnCardStatusChangeListener object.
     * <p>
     * The listener receives card status changes through
     * {@link OnCardStatusChangeListener#onCardStatusChange(BluetoothReader, int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnCardStatusChangeListener(final OnCardStatusChangeListener listener) {
        this.cardStatusChangeListener = listener;
    }

    /**
     * Set OnAtrAvailableListener object.
     * <p>
     * The listener receives the smart card activation result through
     * {@link OnAtrAvailableListener#onAtrAvailable(BluetoothReader, byte[], int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnAtrAvailableListener(final OnAtrAvailableListener listener) {
        this.atrListener = listener;
    }

    /**
     * Set OnAuthenticationCompleteListener object.
     * <p>
     * The listener receives the reader authentication result through
     * {@link OnAuthenticationCompleteListener#onAuthenticationComplete(BluetoothReader, int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnAuthenticationCompleteListener(final OnAuthenticationCompleteListener listener) {
        this.authenticationListener = listener;
    }

    /**
     * Set OnCardPowerOffCompleteListener object.
     * <p>
     * The listener receives the smart card power off result through
     * {@link OnCardPowerOffCompleteListener#onCardPowerOffComplete(BluetoothReader, int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnCardPowerOffCompleteListener(final OnCardPowerOffCompleteListener listener) {
        this.powerOffListener = listener;
    }

    /**
     * Set OnCardStatusAvailableListener object.
     * <p>
     * The listener receives the card status query result through
     * {@link OnCardStatusAvailableListener#onCardStatusAvailable(BluetoothReader, int, int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnCardStatusAvailableListener(final OnCardStatusAvailableListener listener) {
        this.cardStatusListener = listener;
    }

    /**
     * Set OnDeviceInfoAvailableListener object.
     * <p>
     * The listener receives the device information query result through
     * {@link OnDeviceInfoAvailableListener#onDeviceInfoAvailable(BluetoothReader, int, Object, int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnDeviceInfoAvailableListener(final OnDeviceInfoAvailableListener listener) {
        this.deviceInfoListener = listener;
    }

    /**
     * Set OnEnableNotificationCompleteListener object.
     * <p>
     * The listener receives the card status notification setup result through
     * {@link OnEnableNotificationCompleteListener#onEnableNotificationComplete(BluetoothReader, int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnEnableNotificationCompleteListener(final OnEnableNotificationCompleteListener listener) {
        this.enableNotificationListener = listener;
    }

    /**
     * Set OnEscapeResponseAvailableListener object.
     * <p>
     * The listener receives the escape command response through
     * {@link OnEscapeResponseAvailableListener#onEscapeResponseAvailable(BluetoothReader, byte[], int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnEscapeResponseAvailableListener(final OnEscapeResponseAvailableListener listener) {
        this.escapeResponseListener = listener;
    }

    /**
     * Set OnResponseApduAvailableListener object.
     * <p>
     * The listener receives the response APDU through
     * {@link OnResponseApduAvailableListener#onResponseApduAvailable(BluetoothReader, byte[], int)}
     * .
     *
     * @param listener the listener
     */
    public void setOnResponseApduAvailableListener(final OnResponseApduAvailableListener listener) {
        this.responseApduListener = listener;
    }

    abstract void onCharacteristicResult(BluetoothGattCharacteristic characteristic, int status);

    abstract void onDescriptorsComplete();

    abstract boolean handleAuthResponse(final byte[] apduData);

    abstract void handleCardStatus(final int status);

    abstract void handleResponseData(final byte[] apduData);

    abstract void onReaderReady();

    abstract int toDeviceInfoType(UUID uuid);

    abstract boolean deliverResponseApdu(byte[] responseApdu, int errorCode);

    abstract boolean deliverEscapeResponse(byte[] response, int errorCode);

    abstract void initCharacteristics(List<BluetoothGattService> gattServices);
}
