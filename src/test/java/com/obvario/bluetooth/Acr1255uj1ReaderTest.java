package com.obvario.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvario.bluetooth.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Acr1255uj1ReaderTest extends ReaderTestBase {

    @Override
    StandInReader.Layout layout() {
        return StandInReader.Layout.ACR1255UJ1;
    }

    @Override
    int failedCommandError() {
        // In this layout a failed power-on answer carries the error bit in its status byte (0x40
        // combined with the slot status), and the reader class reports that case with this code.
        return BluetoothReader.ERROR_COMMAND_FAILED; // the command status of the answer
    }

    @Test
    public void detectsTheReaderLayout() {
        assertEquals(Acr1255uj1Reader.class, reader.getClass());
    }

    @Test
    public void detectsTheAlternateLayoutAndWorksThroughItsCharacteristics() {
        reader = connect(StandInReader.Layout.ACR1255UJ_ALT, "00:11:22:33:44:66");
        assertEquals(Acr1255ujAltReader.class, reader.getClass());
        recordAtr();
        powerOnCard();
        assertEquals(List.of(result(ATR, 0)), results);
    }

    @Test
    public void authenticatesThenSendsAndReceivesEncryptedMessages() {
        powerOnCard();
        reader.setOnAuthenticationCompleteListener((r, errorCode) -> results.add(errorCode));
        recordResponseApdu();
        assertTrue(reader.authenticate(MASTER_KEY));
        idle();
        reader.transmitApdu(APDU);
        idle();
        // The 0 is the authentication result, followed by the response of the encrypted exchange.
        assertEquals(List.of(0, result(RESPONSE, 0)), results);
    }

    @Test
    public void authenticatesAfterAnAttemptBeforeNotificationsWereEnabled() {
        reader.setOnAuthenticationCompleteListener((r, errorCode) -> results.add(errorCode));
        // Before notifications are enabled, authenticate returns false and never calls the
        // listener, which is why the list ends with a single 0.
        assertFalse(reader.authenticate(MASTER_KEY));
        enableNotifications();
        assertTrue(reader.authenticate(MASTER_KEY));
        idle();
        assertEquals(List.of(0), results);
    }

    @Test
    public void transmitsAnEscapeCommandWithAThreeByteAnswerBeforeAuthentication() {
        enableNotifications();
        byte[] command = {(byte) 0xE1, 0x00, 0x00};
        recordEscapeResponse();
        reader.transmitEscapeCommand(command);
        idle();
        assertEquals(List.of(result(command, 0)), results);
    }

    @Test
    public void ignoresAnAnswerWithAWrongSequence() {
        enableNotifications();
        standIn.insertCard();
        recordAtr();
        // The next answer carries a sequence number one higher than the one sent, and the reader
        // must drop it without calling the ATR listener.
        standIn.spoilNextAnswer(StandInReader.Spoil.SEQUENCE);
        reader.powerOnCard();
        idle();
        assertEquals(List.of(), results);
    }

    @Test
    public void givesDeviceInformation() {
        enableNotifications();
        // 0x2A23 and 0x2A26 are the Bluetooth SIG ids for System ID and Firmware Revision String.
        // The system ID is delivered as raw bytes, [73, 68] for "ID", and the revision as a
        // string.
        standIn.setDeviceInfo(0x2A23, "ID");
        standIn.setDeviceInfo(0x2A26, "1.0");
        reader.setOnDeviceInfoAvailableListener((r, id, info, errorCode) -> results.add(
                id + "/" + (info instanceof byte[] ? Arrays.toString((byte[]) info) : info) + "/" + errorCode));
        assertTrue(reader.getDeviceInfo(BluetoothReader.DEVICE_INFO_SYSTEM_ID));
        assertTrue(reader.getDeviceInfo(BluetoothReader.DEVICE_INFO_FIRMWARE_REVISION_STRING));
        idle();
        assertEquals(List.of(BluetoothReader.DEVICE_INFO_SYSTEM_ID + "/[73, 68]/0",
                BluetoothReader.DEVICE_INFO_FIRMWARE_REVISION_STRING + "/1.0/0"), results);
    }

    @Test
    public void givesTheBatteryLevelAndItsChanges() {
        Acr1255uj1Reader acr1255 = (Acr1255uj1Reader) reader;
        enableNotifications();
        standIn.setBatteryLevel(80);
        // The first level is set and delivered before the listeners are registered, so its
        // notification is not recorded. Only the later change to 79 reaches the change listener.
        idle();
        acr1255.setOnBatteryLevelAvailableListener((r, level, errorCode) -> results.add(level + "/" + errorCode));
        acr1255.setOnBatteryLevelChangeListener((r, level) -> results.add(level));
        assertTrue(acr1255.getBatteryLevel());
        standIn.setBatteryLevel(79);
        idle();
        // "80/0" comes from the explicit read, and 79 from the change notification.
        assertEquals(List.of("80/0", 79), results);
    }
}
