/*
 * Holds the command ID and sequence byte of a CCID command, exposed read-only through two getters.
 */
package com.obvario.bluetooth;

public class CcidCommand {

    protected byte commandId;
    protected byte sequence;

    public CcidCommand(byte commandId, byte slot, byte sequence) {
        this.commandId = commandId;
        this.sequence = sequence;
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte getSequence() {
        return sequence;
    }
}
