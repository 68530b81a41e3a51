package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * GATT callback class to define the callback functions for GATT operations.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    private BluetoothReader reader;
    private BluetoothReaderManager readerManager;
    private OnConnectionStateChangeListener mStateChangeListener;

    /**
     * This listener interface is for getting the Bluetooth Gatt connection
     * state change event.
     */
    public interface OnConnectionStateChangeListener {

        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         *
         * @param gatt the gatt object
         * @param status the status
         * @param newState the new state
         */
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * Constructor.
     */
    public BluetoothReaderGattCallback() {
        super();
    }

    /**
     * Constructor
     *
     * @param manager BluetoothReaderManager object
     */
    public BluetoothReaderGattCallback(BluetoothReaderManager manager) {
        super();
        this.readerManager = manager;
    }

    final void setReaderManager(BluetoothReaderManager readerManager) {
        this.readerManager = readerManager;
    }

    final void setReader(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mStateChangeListener != null) {
            mStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (readerManager != null) {
            readerManager.handleServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        if (reader != null) {
            reader.onCharacteristicRead(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        if (reader != null) {
            reader.onCharacteristicWrite(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        if (reader != null) {
            reader.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
            int status) {
        if (reader != null) {
            reader.onDescriptorWrite(descriptor, status);
        }
    }

    /**
     * Set OnConnectionStateChangeListener object.
     * <p>
     * The listener receives the Bluetooth Gatt connection state changes.
     *
     * @param listener the listener
     */
    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        this.mStateChangeListener = listener;
    }
}
