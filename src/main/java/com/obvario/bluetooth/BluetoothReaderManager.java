package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The BluetoothReaderManager class provides methods to detect which type of
 * reader is connected.
 */
public class BluetoothReaderManager {

    private static final String TAG = BluetoothReaderManager.class.getSimpleName();
    private List<BluetoothReader> readers;
    private OnReaderDetectionListener readerDetectionListener;
    private BluetoothReaderGattCallback gattCallback;

    /**
     * This listener interface is for getting the reader that connected with the
     * application.
     */
    public interface OnReaderDetectionListener {

        /**
         * Called when an ACS Bluetooth reader detected.
         *
         * @param bluetoothReader the BluetoothReader object
         */
        void onReaderDetection(BluetoothReader bluetoothReader);
    }

    public BluetoothReaderManager() {
        readers = new ArrayList<BluetoothReader>();
        readers.add(new Acr1255ujAltReader());
        readers.add(new Acr1255uj1Reader());
        readers.add(new Acr3901us1Reader());
    }

    /**
     * Detect the reader that connected to Android device over Bluetooth.
     * <p>
     * Each reader has a different set of services and characteristics. This
     * method starts service discovery; once the services are discovered, the
     * uuid of the services and characteristics are checked. A reader is
     * detected once its services and characteristics uuid match.
     *
     * @param gatt     the GATT object of the connected reader
     * @param callback implementation of BluetoothReaderGattCallback class to
     *                 define the callback functions for GATT operations
     * @return always {@code true}
     */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (gatt == null) {
            throw new IllegalArgumentException("gatt is null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null!");
        }

        this.gattCallback = callback;
        this.gattCallback.setReaderManager(this);

        gatt.discoverServices();
        return true;
    }

    /**
     * Set OnReaderDetectionListener object.
     * <p>
     * Once the reader is detected, the result is sent through
     * {@link OnReaderDetectionListener#onReaderDetection(BluetoothReader)} .
     *
     * @param listener the listener
     */
    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        this.readerDetectionListener = listener;
    }

    final void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt == null) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        // Check services and characteristics of each known reader
        List<BluetoothGattService> services = gatt.getServices();
        if (services != null && services.size() > 0) {
            BluetoothReader foundReader = null;
            for (BluetoothReader knownReader : readers) {
                if (serviceAndCharacteristicsMatch(knownReader, services)) {
                    foundReader = knownReader;
                    break;
                }
            }

            BluetoothReader reader = null;
            if (foundReader instanceof Acr3901us1Reader) {
                reader = new Acr3901us1Reader(gatt, services);
            } else if (foundReader instanceof Acr1255ujAltReader) {
                reader = new Acr1255ujAltReader(gatt, services);
            } else if (foundReader instanceof Acr1255uj1Reader) {
                reader = new Acr1255uj1Reader(gatt, services);
            }
            if (this.gattCallback != null) {
                this.gattCallback.setReader(reader);
            }

            if (this.readerDetectionListener != null) {
                this.readerDetectionListener.onReaderDetection(reader);
            }
        }
    }

    private boolean serviceAndCharacteristicsMatch(BluetoothReader reader, List<BluetoothGattService> readerServices) {
        if (reader == null || reader.serviceUuids == null || readerServices == null) {
            return false;
        }

        for (UUID[] service : reader.serviceUuids) {
            UUID servUuid = service[0];

            BluetoothGattService gattService = null;
            if (servUuid != null) {
                for (BluetoothGattService s : readerServices) {
                    if (s.getUuid().equals(servUuid)) {
                        gattService = s;
                        break;
                    }
                }
            }

            if (gattService == null) {
                return false;
            }

            // check characteristics
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            if (characteristics == null) {
                return false;
            }

            for (int iterChars = 1; iterChars < service.length; iterChars++) {
                BluetoothGattCharacteristic characteristic = null;
                if (service[iterChars] != null) {
                    for (BluetoothGattCharacteristic c : characteristics) {
                        if (c.getUuid().equals(service[iterChars])) {
                            characteristic = c;
                            break;
                        }
                    }
                }
                if (characteristic == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
