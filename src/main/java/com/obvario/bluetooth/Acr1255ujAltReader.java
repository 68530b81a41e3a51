package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public class Acr1255ujAltReader extends Acr1255uj1Reader {

    protected final static UUID serviceUuid = UUID
            .fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");
    protected final static UUID writeCharUuid = UUID
            .fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
    protected final static UUID responseCharUuid = UUID
            .fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

    protected final static UUID[][] serviceTable = {
            {Acr1255uj1Reader.deviceInfoServiceUuid,
                    Acr1255uj1Reader.systemIdUuid,
                    Acr1255uj1Reader.modelNumberUuid,
                    Acr1255uj1Reader.serialNumberUuid,
                    Acr1255uj1Reader.firmwareRevisionUuid,
                    Acr1255uj1Reader.hardwareRevisionUuid,
                    Acr1255uj1Reader.manufacturerNameUuid},
            {Acr1255uj1Reader.batteryServiceUuid,
                    Acr1255uj1Reader.batteryLevelUuid},
            {Acr1255ujAltReader.serviceUuid,
                    Acr1255ujAltReader.responseCharUuid,
                    Acr1255ujAltReader.writeCharUuid}};

    public Acr1255ujAltReader() {
        super();
        serviceUuids = serviceTable;
        cardStatusUuid = batteryLevelUuid;
        altResponseUuid = responseCharUuid;

        resetReader();
    }

    public Acr1255ujAltReader(BluetoothGatt gatt,
                              List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);
        serviceUuids = serviceTable;
        cardStatusUuid = batteryLevelUuid;
        altResponseUuid = responseCharUuid;

        resetReader();
    }

    @Override
    public void initServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null || this.gatt == null) {
            return;
        }

        BluetoothGattService serialPortService = gatt
                .getService(Acr1255ujAltReader.serviceUuid);

        if (serialPortService != null) {
            this.writeCharacteristic = serialPortService
                    .getCharacteristic(Acr1255ujAltReader.writeCharUuid);
            this.responseCharacteristic = serialPortService
                    .getCharacteristic(Acr1255ujAltReader.responseCharUuid);
            this.altResponseUuid = Acr1255ujAltReader.responseCharUuid;
        }

        BluetoothGattService batteryService = gatt
                .getService(Acr1255ujAltReader.batteryServiceUuid);
        if (batteryService != null) {
            this.notifyCharacteristic = batteryService
                    .getCharacteristic(Acr1255ujAltReader.batteryLevelUuid);

            this.cardStatusUuid = Acr1255ujAltReader.batteryLevelUuid;
        }

        BluetoothGattService deviceInfoService = gatt
                .getService(Acr1255ujAltReader.deviceInfoServiceUuid);
        if (deviceInfoService != null) {
            this.statusCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.systemIdUuid);
            this.controlCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.modelNumberUuid);
            this.cardEventCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.serialNumberUuid);
            this.batteryCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.firmwareRevisionUuid);
            this.infoCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.hardwareRevisionUuid);
            this.deviceCharacteristic = deviceInfoService
                    .getCharacteristic(Acr1255ujAltReader.manufacturerNameUuid);
        }

        if (this.notifyCharacteristics != null
                && this.notifyCharacteristics.size() == 0) {
            // If the notification characteristic array list is empty,
            // add the notification characteristics into this list.
            if (this.notifyCharacteristic != null) {
                this.notifyCharacteristics.add(this.notifyCharacteristic);
            }

            if (this.responseCharacteristic != null) {
                this.notifyCharacteristics.add(this.responseCharacteristic);
            }

        }
    }
}
