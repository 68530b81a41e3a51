/*
 * Sets up a reader variant that talks over a vendor GATT service and reuses the parent reader's
 * device-information and battery characteristic UUIDs. Both constructors swap in this class's
 * three-row service table. They also point the card-status and auth UUIDs at the battery-level and
 * response characteristics, and only then call onReaderReady. initCharacteristics resolves each
 * characteristic from the connected gatt, service by service, and registers battery level and
 * response for notifications.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public class Acr1255ujAltReader extends Acr1255uj1Reader {

    /**
     * Service, write and response UUIDs share one base and differ only in the last digit of the
     * first group.
     */
    protected final static UUID serviceUuid = UUID
            .fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");
    protected final static UUID writeCharUuid = UUID
            .fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
    protected final static UUID responseCharUuid = UUID
            .fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

    /**
     * Each row lists a service UUID first, followed by its characteristics: device information,
     * then battery, then the vendor service with response before write.
     */
    protected final static UUID[][] serviceTable = {
            {Acr1255uj1Reader.deviceInfoService,
                    Acr1255uj1Reader.systemIdChar,
                    Acr1255uj1Reader.modelNumberChar,
                    Acr1255uj1Reader.serialNumberChar,
                    Acr1255uj1Reader.firmwareRevisionChar,
                    Acr1255uj1Reader.hardwareRevisionChar,
                    Acr1255uj1Reader.manufacturerNameChar},
            {Acr1255uj1Reader.batteryService,
                    Acr1255uj1Reader.batteryLevelChar},
            {Acr1255ujAltReader.serviceUuid,
                    Acr1255ujAltReader.responseCharUuid,
                    Acr1255ujAltReader.writeCharUuid}};

    /**
     * Stays null when the vendor service or its response characteristic is absent, and is then
     * left out of the notification list.
     */
    BluetoothGattCharacteristic responseCharacteristic;

    public Acr1255ujAltReader() {
        super();
        // These are assigned after super() so they replace whatever the parent constructor set,
        // and before onReaderReady is called.
        serviceUuids = serviceTable;
        cardStatusUuid = batteryLevelChar;
        authUuid = responseCharUuid;

        onReaderReady();
    }

    public Acr1255ujAltReader(BluetoothGatt gatt,
                              List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);
        serviceUuids = serviceTable;
        cardStatusUuid = batteryLevelChar;
        authUuid = responseCharUuid;

        onReaderReady();
    }

    @Override
    public void initCharacteristics(List<BluetoothGattService> gattServices) {
        // Lookups below go only through gatt, and gattServices is merely null-checked, so a null
        // list skips all of them.
        if (gattServices == null || this.gatt == null) {
            return;
        }

        BluetoothGattService serialPortService = gatt
                .getService(Acr1255ujAltReader.serviceUuid);

        // A missing vendor service leaves the write and response characteristics at their previous
        // values rather than clearing them.
        if (serialPortService != null) {
            this.writeCharacteristic = serialPortService
                    .getCharacteristic(Acr1255ujAltReader.writeCharUuid);
            this.responseCharacteristic = serialPortService
                    .getCharacteristic(Acr1255ujAltReader.responseCharUuid);
            this.authUuid = Acr1255ujAltReader.responseCharUuid;
        }

        BluetoothGattService batteryService = gatt
                .getService(Acr1255ujAltReader.batteryService);
        if (batteryService != null) {
            this.cardStatusCharacteristic = batteryService
                    .getCharacteristic(Acr1255ujAltReader.batteryLevelChar);

            this.cardStatusUuid = Acr1255ujAltReader.batteryLevelChar;
        }

        BluetoothGattService deviceInfoService = gatt
                .getService(Acr1255ujAltReader.deviceInfoService);
        if (deviceInfoService != null) {
            this.systemIdCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.systemIdChar);
            this.modelNumberCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.modelNumberChar);
            this.serialNumberCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.serialNumberChar);
            this.firmwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.firmwareRevisionChar);
            this.hardwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.hardwareRevisionChar);
            this.manufacturerNameCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.manufacturerNameChar);
        }

        // The list is filled only while empty, so repeated calls never add a characteristic twice,
        // and a null list is left alone. With both present, the order is battery level, then
        // response.
        if (this.notifiableCharacteristics != null
                && this.notifiableCharacteristics.size() == 0) {
            // If the notification characteristic array list is empty,
            // add the notification characteristics into this list.
            if (this.cardStatusCharacteristic != null) {
                this.notifiableCharacteristics.add(this.cardStatusCharacteristic);
            }

            if (this.responseCharacteristic != null) {
                this.notifiableCharacteristics.add(this.responseCharacteristic);
            }

        }
    }
}
