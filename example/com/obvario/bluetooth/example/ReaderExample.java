/*
 * The library's example: an app's part, run under Robolectric against the stand-in reader in
 * stubs/. It connects, detects the reader, enables notifications, authenticates, powers the card
 * on, sends an APDU and powers the card off, printing each listener's result.
 *
 * mvn -q test -Dtest=ReaderExample [-Dreader=ACR3901US1|ACR1255UJ1|ACR1255UJ_ALT] [-Dkey=<32 hex digits>] [-Dapdu=<hex>]
 */
package com.obvario.bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.BluetoothReaderManager;
import com.obvario.bluetooth.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * The master key that the example's stand-in reader holds.
     */
    private static final String READER_KEY = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void run() {
        // valueOf throws IllegalArgumentException for any name other than the three layouts, so a
        // mistyped -Dreader fails the run before anything connects.
        StandInReader.Layout layout = StandInReader.Layout.valueOf(System.getProperty("reader", "ACR3901US1"));
        byte[] masterKey = fromHex(System.getProperty("key", READER_KEY));
        byte[] apdu = fromHex(System.getProperty("apdu", "00A4040000"));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        StandInReader standIn = new StandInReader(layout, fromHex(READER_KEY));
        // The card is inserted while the reader has no GATT connection, so no insertion event is
        // sent; the card is simply present when power-on is asked for.
        standIn.setAtr(fromHex("3B8F8001804F0CA000000306030001000000006A"));
        standIn.insertCard();
        // attach must come before connectGatt, because it installs the interceptor through which
        // the connection reaches this reader.
        standIn.attach(device);

        BluetoothReaderManager manager = new BluetoothReaderManager();
        BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
        // Each listener starts the next step, so the steps run in a fixed order: connect, detect,
        // enable notifications, authenticate, power on, send the APDU, power off. Authentication
        // waits for notifications because the reader's answers arrive as notifications.
        callback.setOnConnectionStateChangeListener((gatt, status, newState) -> {
            System.out.println("Connection state: " + newState + " (status " + status + ")");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                manager.detectReader(gatt, callback);
            }
        });
        manager.setOnReaderDetectionListener(reader -> {
            System.out.println("Reader detected: " + (reader == null ? "none" : reader.getClass().getSimpleName()));
            if (reader == null) {
                return;
            }
            reader.setOnEnableNotificationCompleteListener((r, errorCode) -> {
                System.out.println("Notifications enabled: error " + errorCode);
                // authenticate is called whatever errorCode says.
                r.authenticate(masterKey);
            });
            reader.setOnAuthenticationCompleteListener((r, errorCode) -> {
                System.out.println("Authentication: error " + errorCode);
                if (errorCode == 0) {
                    r.powerOnCard();
                }
            });
            reader.setOnAtrAvailableListener((r, atr, errorCode) -> {
                System.out.println("ATR: " + toHex(atr) + " error " + errorCode);
                if (errorCode == 0) {
                    r.transmitApdu(apdu);
                }
            });
            reader.setOnResponseApduAvailableListener((r, response, errorCode) -> {
                System.out.println("Response APDU: " + toHex(response) + " error " + errorCode);
                // The card is powered off even when the response reports an error.
                r.powerOffCard();
            });
            reader.setOnCardPowerOffCompleteListener((r, errorCode) ->
                    System.out.println("Card powered off: error " + errorCode));
            reader.enableNotification(true);
        });

        device.connectGatt(RuntimeEnvironment.getApplication(), false, callback);
        // connectGatt only posts work to the main looper. idle runs every posted task, including
        // those that the listeners post in turn, so the whole chain finishes before run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two hex digits make one byte; for example "3B8F" gives {0x3B, 0x8F}. An odd trailing digit
     * is dropped, and a non-hex digit throws NumberFormatException.
     */
    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A null array, which a failed power-on can give for the ATR, prints as an empty string.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02X", b));
            }
        }
        return hex.toString();
    }
}
