/*
 * Wraps one Bluetooth operation: a characteristic read, a notification toggle on a characteristic,
 * or a write of raw bytes held in a ByteBuffer. The constructor that is chosen fixes the type.
 * Only write commands carry a buffer, which rewind resets so the same bytes can be sent again.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

public class BtCommand {

    public final static byte BT_COMMAND_READ = 0;
    public final static byte BT_COMMAND_NOTIFICATION = 1;
    public final static byte BT_COMMAND_WRITE = 2;

    protected BluetoothGattCharacteristic characteristic;
    protected ByteBuffer buffer;
    protected boolean notifyEnabled;
    protected byte type;

    public BtCommand(byte type, BluetoothGattCharacteristic characteristic) {
        this.type = BT_COMMAND_READ;
        this.characteristic = characteristic;
    }

    public BtCommand(byte type, BluetoothGattCharacteristic characteristic,
                     boolean notify) {
        this.type = BT_COMMAND_NOTIFICATION;
        this.characteristic = characteristic;
        this.notifyEnabled = notify;
    }

    public BtCommand(byte type, byte[] data) {
        this.type = BT_COMMAND_WRITE;
        // wrap shares the caller's array, so later changes to data show up in the buffer.
        this.buffer = ByteBuffer.wrap(data);
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Rewind command
     *
     */
    public void rewind() {
        // Read and notification commands have no buffer, so rewind does nothing for them.
        if (this.buffer == null) {
            return;
        }
        this.buffer.position(0);
    }

    /**
     * @return the notifyEnabled
     */
    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    /**
     * getType
     *
     * @return the type
     */
    public byte getType() {
        return type;
    }

}
