/*
 * Runs the tests shared in ReaderTestBase against the ACR3901US1 layout and adds checks specific
 * to its frame protocol and GATT services. Tests start from the reader connected in setUp, call
 * the reader, idle the main looper and compare the listener outputs gathered in results. Some
 * tests look at what went over GATT through the Robolectric shadow of the stored gatt, such as the
 * first written byte or the last value read. The no-match test swaps in a device offering only a
 * battery service, with its own interceptor, to show detection yielding null.
 */
package com.obvario.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.obvario.bluetooth.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class Acr3901us1ReaderTest extends ReaderTestBase {

    @Override
    StandInReader.Layout layout() {
        return StandInReader.Layout.ACR3901US1;
    }

    @Override
    int failedCommandError() {
        // In this layout a failed command comes back as a frame whose code has 0x80 set and whose
        // single data byte is the error, and the reader class gives this code.
        return BluetoothReader.ERROR_CARD_OPERATION; // the answer's error flag and code
    }

    @Test
    public void detectsTheReaderLayout() {
        assertEquals(Acr3901us1Reader.class, reader.getClass());
    }

    @Test
    public void relaysConnectionStateChanges() {
        // Only STATE_CONNECTED is recorded, from the connection made in setUp.
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), connectionStates);
    }

    @Test
    public void detectsNoReaderWhenNoLayoutMatches() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setGattConnectionInterceptor(other -> {
            shadowOf(other).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), 0));
            shadowOf(other).notifyConnection(device.getAddress());
        });
        connect();
        // connect clears detected first, so this one entry is the detection of this device, and it
        // is null.
        assertEquals(1, detected.size());
        assertNull(detected.get(0));
    }

    @Test
    public void disablesNotificationsAndEnablesThemAgain() {
        enableNotifications();
        reader.setOnEnableNotificationCompleteListener((r, errorCode) -> results.add(errorCode));
        // Enabling notifications when they are already on returns false without calling the
        // listener. The two zeros at the end therefore come from disabling and from re-enabling.
        assertFalse(reader.enableNotification(true)); // already on
        assertTrue(reader.enableNotification(false));
        idle();
        // Every descriptor 0x2902, the client characteristic configuration, must hold the disable
        // value after notifications are turned off.
        for (BluetoothGattCharacteristic characteristic : reader.notifiableCharacteristics) {
            assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
                    characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")).getValue());
        }
        // getCardStatus gives false while notifications are off and true again once they are
        // re-enabled.
        assertFalse(reader.getCardStatus());
        assertTrue(reader.enableNotification(true));
        idle();
        assertEquals(List.of(0, 0), results);
        assertTrue(reader.getCardStatus());
    }

    @Test
    public void authenticatesThenSendsAndReceivesEncryptedFrames() {
        enableNotifications();
        reader.setOnAuthenticationCompleteListener((r, errorCode) -> results.add(errorCode));
        recordAtr();
        assertTrue(reader.authenticate(MASTER_KEY));
        idle();
        standIn.insertCard();
        reader.powerOnCard();
        // The packet is checked before idle because it is already recorded when powerOnCard
        // returns. After authentication it starts with 0x72, the code of an encrypted frame, so
        // the command went out wrapped.
        assertEquals(0x72, shadowOf(gatt).getLatestWrittenBytes()[0]);
        idle();
        // 0 is the authentication result, then the ATR that arrived through the encrypted
        // exchange.
        assertEquals(List.of(0, result(ATR, 0)), results);
    }

    @Test
    public void givesDeviceInformation() {
        enableNotifications();
        // This layout has no System ID characteristic, so asking for it returns false and produces
        // no listener call; only the model number string is recorded.
        standIn.setDeviceInfo(0x2A24, "Model 1");
        reader.setOnDeviceInfoAvailableListener((r, id, info, errorCode) -> results.add(id + "/" + info + "/" + errorCode));
        assertTrue(reader.getDeviceInfo(BluetoothReader.DEVICE_INFO_MODEL_NUMBER_STRING));
        assertFalse(reader.getDeviceInfo(BluetoothReader.DEVICE_INFO_SYSTEM_ID));
        idle();
        assertEquals(List.of(BluetoothReader.DEVICE_INFO_MODEL_NUMBER_STRING + "/Model 1/0"), results);
    }

    @Test
    public void givesTheBatteryStatusAndItsChanges() {
        Acr3901us1Reader acr3901 = (Acr3901us1Reader) reader;
        enableNotifications();
        // For this layout the battery characteristic carries the BATTERY_STATUS constants
        // directly, so setting the level sends a status.
        standIn.setBatteryLevel(BluetoothReader.BATTERY_STATUS_FULL);
        idle();
        acr3901.setOnBatteryStatusAvailableListener((r, status, errorCode) -> results.add(status + "/" + errorCode));
        acr3901.setOnBatteryStatusChangeListener((r, status) -> results.add(status));
        assertTrue(acr3901.getBatteryStatus());
        standIn.setBatteryLevel(BluetoothReader.BATTERY_STATUS_USB_PLUGGED);
        idle();
        assertEquals(List.of(BluetoothReader.BATTERY_STATUS_FULL + "/0", BluetoothReader.BATTERY_STATUS_USB_PLUGGED),
                results);
    }

    @Test
    public void bondingReadsTheBondingCharacteristicAndEnablesNotificationsAgain() {
        enableNotifications();
        // A recognisable value is put on characteristic 0x2A29 so that the read performed during
        // bonding can be matched by its bytes.
        standIn.setDeviceInfo(0x2A29, "bonding");
        reader.setOnEnableNotificationCompleteListener((r, errorCode) -> results.add(errorCode));
        ((Acr3901us1Reader) reader).startBonding();
        idle();
        assertArrayEquals("bonding".getBytes(), shadowOf(gatt).getLatestReadBytes());
        // Bonding ends by enabling notifications again, which gives one listener call with 0 and
        // makes getCardStatus work.
        assertEquals(List.of(0), results);
        assertTrue(reader.getCardStatus());
    }
}
