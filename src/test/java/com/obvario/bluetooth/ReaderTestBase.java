package com.obvario.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.obvario.bluetooth.standin.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Connects to a stand-in reader as an app does: connectGatt with a BluetoothReaderGattCallback,
 * and detectReader once connected. The jobs that every reader layout offers are tested here.
 */
abstract class ReaderTestBase {

    static final byte[] MASTER_KEY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01};
    static final byte[] APDU = {0x00, (byte) 0xB0, 0x00, 0x00, 0x02};
    static final byte[] RESPONSE = {0x00, (byte) 0xB0, 0x00, 0x00, 0x02, (byte) 0x90, 0x00};

    final List<Integer> connectionStates = new ArrayList<>();
    final List<BluetoothReader> detected = new ArrayList<>();
    final List<Object> results = new ArrayList<>();
    StandInReader standIn;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothReader reader;

    abstract StandInReader.Layout layout();

    /**
     * The error code that the reader class gives for an answer that reports a failed command.
     */
    abstract int failedCommandError();

    @Before
    public void setUp() {
        reader = connect(layout(), "00:11:22:33:44:55");
    }

    BluetoothReader connect(StandInReader.Layout layout, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        standIn = new StandInReader(layout, MASTER_KEY);
        standIn.setAtr(ATR);
        standIn.attach(device);
        return connect();
    }

    /**
     * Returns null when detection never reported anything. detected is cleared first so that an
     * earlier detection, such as the one from setUp, is not returned. gatt is stored only once the
     * state is STATE_CONNECTED.
     */
    BluetoothReader connect() {
        BluetoothReaderManager manager = new BluetoothReaderManager();
        BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
        manager.setOnReaderDetectionListener(detected::add);
        callback.setOnConnectionStateChangeListener((connectedGatt, status, newState) -> {
            connectionStates.add(newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = connectedGatt;
                manager.detectReader(connectedGatt, callback);
            }
        });
        detected.clear();
        device.connectGatt(RuntimeEnvironment.getApplication(), false, callback);
        // A single idle runs the connection, service discovery and reader detection, because each
        // posts the next onto the same looper.
        idle();
        return detected.isEmpty() ? null : detected.get(0);
    }

    void enableNotifications() {
        reader.enableNotification(true);
        idle();
    }

    /**
     * Notifications must be on before the card is inserted and powered; without a card, power-on
     * fails instead of giving the ATR.
     */
    void powerOnCard() {
        enableNotifications();
        standIn.insertCard();
        reader.powerOnCard();
        idle();
    }

    void recordAtr() {
        reader.setOnAtrAvailableListener((r, atr, errorCode) -> results.add(result(atr, errorCode)));
    }

    void recordResponseApdu() {
        reader.setOnResponseApduAvailableListener((r, response, errorCode) -> results.add(result(response, errorCode)));
    }

    void recordEscapeResponse() {
        reader.setOnEscapeResponseAvailableListener((r, response, errorCode) -> results.add(result(response, errorCode)));
    }

    /**
     * Arrays.toString(null) gives "null", so a failed power-on records as "null/" followed by the
     * error code.
     */
    static String result(byte[] data, int errorCode) {
        return Arrays.toString(data) + "/" + errorCode;
    }

    /**
     * Runs every task queued on the main looper, including tasks posted while it runs, until the
     * queue is empty.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablesNotifications() {
        reader.setOnEnableNotificationCompleteListener((r, errorCode) -> results.add(errorCode));
        assertTrue(reader.enableNotification(true));
        idle();
        assertEquals(List.of(0), results);
    }

    @Test
    public void failsAuthenticationWithAWrongMasterKey() {
        enableNotifications();
        reader.setOnAuthenticationCompleteListener((r, errorCode) -> results.add(errorCode));
        byte[] wrongKey = MASTER_KEY.clone();
        // Flips the lowest bit of the last byte, from 15 to 14, so exactly one bit of the key
        // differs.
        wrongKey[15] ^= 1;
        reader.authenticate(wrongKey);
        idle();
        assertEquals(List.of(BluetoothReader.ERROR_AUTHENTICATION_FAILED), results);
    }

    @Test
    public void powersTheCardOnAndGivesItsAtr() {
        enableNotifications();
        standIn.insertCard();
        recordAtr();
        assertTrue(reader.powerOnCard());
        idle();
        assertEquals(List.of(result(ATR, 0)), results);
    }

    @Test
    public void reportsTheErrorOfAFailedCommand() {
        // No card is inserted, so power-on fails, and the ATR listener gets null with the layout's
        // failed-command code.
        enableNotifications();
        recordAtr();
        reader.powerOnCard();
        idle();
        assertEquals(List.of(result(null, failedCommandError())), results);
    }

    @Test
    public void ignoresAnAnswerWithAWrongChecksum() {
        enableNotifications();
        standIn.insertCard();
        recordAtr();
        // The spoil affects only the next answer, so the second power-on goes through normally.
        standIn.spoilNextAnswer(StandInReader.Spoil.CHECKSUM);
        reader.powerOnCard();
        idle();
        assertEquals(List.of(), results);
        reader.powerOnCard();
        idle();
        assertEquals(List.of(result(ATR, 0)), results);
    }

    @Test
    public void powersTheCardOff() {
        powerOnCard();
        reader.setOnCardPowerOffCompleteListener((r, errorCode) -> results.add(errorCode));
        assertTrue(reader.powerOffCard());
        idle();
        assertEquals(List.of(0), results);
    }

    @Test
    public void givesTheCardStatus() {
        enableNotifications();
        standIn.insertCard();
        reader.setOnCardStatusAvailableListener((r, status, errorCode) -> results.add(status + "/" + errorCode));
        assertTrue(reader.getCardStatus());
        idle();
        assertEquals(List.of(BluetoothReader.CARD_STATUS_PRESENT + "/0"), results);
    }

    @Test
    public void transmitsAnApdu() {
        powerOnCard();
        recordResponseApdu();
        assertTrue(reader.transmitApdu(APDU));
        idle();
        assertEquals(List.of(result(RESPONSE, 0)), results);
    }

    /**
     * The frames go in many packets, and on the ACR1255U-J1 in blocks of at most 256 bytes.
     */
    @Test
    public void transmitsAnApduAndAnAnswerOver256Bytes() {
        powerOnCard();
        // Bytes run 0, 1, ... 255 and then wrap around to 0. copyOf extends the expected response
        // to 602 bytes with zeros and 0x90 is set at index 600, so the response is the APDU
        // followed by 90 00. On the ACR1255U-J1 that response comes back in blocks of 256, 256 and
        // 90 bytes.
        byte[] apdu = new byte[600];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        byte[] response = Arrays.copyOf(apdu, 602);
        response[600] = (byte) 0x90;
        recordResponseApdu();
        reader.transmitApdu(apdu);
        idle();
        assertEquals(List.of(result(response, 0)), results);
    }

    @Test
    public void transmitsAnEscapeCommand() {
        enableNotifications();
        byte[] command = {(byte) 0xE0, 0x00, 0x00, 0x18, 0x00};
        recordEscapeResponse();
        assertTrue(reader.transmitEscapeCommand(command));
        idle();
        assertEquals(List.of(result(command, 0)), results);
    }

    @Test
    public void notifiesCardInsertionAndRemoval() {
        reader.setOnCardStatusChangeListener((r, status) -> results.add(status));
        standIn.insertCard();
        standIn.removeCard();
        idle();
        assertEquals(List.of(BluetoothReader.CARD_STATUS_PRESENT, BluetoothReader.CARD_STATUS_ABSENT), results);
    }
}
