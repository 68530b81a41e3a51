/*
 * Holds one queued GATT request: a characteristic to read, a characteristic whose notifications
 * are switched on or off, or a command to write. For a write, the buffer's position records how
 * many bytes have already been sent.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

/**
 * Helper class for queueing.
 */
final class GattOperation {

    public final static int TYPE_READ = 0;
    public final static int TYPE_NOTIFICATION = 1;
    public final static int TYPE_WRITE = 2;

    private BluetoothGattCharacteristic characteristic;
    private ByteBuffer buffer;
    private boolean notification = false;
    private byte type;

    public GattOperation(final byte type, final BluetoothGattCharacteristic characteristic) {
        this.type = TYPE_READ;
        this.characteristic = characteristic;
    }

    public GattOperation(final byte type, final BluetoothGattCharacteristic characteristic, final boolean notification) {
        this.type = TYPE_NOTIFICATION;
        this.characteristic = characteristic;
        this.notification = notification;
    }

    /**
     * Wraps the command array without copying it, so later changes to that array show in the
     * buffer; the stored type is set by this overload, not by the argument.
     */
    public GattOperation(final byte type, byte[] command) {
        this.type = TYPE_WRITE;
        this.buffer = ByteBuffer.wrap(command);
    }

    final BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    final ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Moving the position back to 0 makes a retried write send its first chunk again. Read and
     * notification operations have no buffer and are left unchanged.
     */
    final void rewind() {
        if (buffer == null) {
            return;
        }
        buffer.position(0);
    }

    final boolean isNotification() {
        return notification;
    }

    final byte getType() {
        return type;
    }
}
