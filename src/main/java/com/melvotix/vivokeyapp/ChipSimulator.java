/*
 * Answers chip commands in memory instead of over NFC. transceive finds where the payload starts
 * from the flags byte and sends command 0x35 to tam1_auth, while getUid and getChipType report a
 * fixed identity.
 */
package com.melvotix.vivokeyapp;

import android.util.Log;

import java.util.Arrays;

public class ChipSimulator {

    private byte[] uid;

    public ChipSimulator() {
        // Default UID.
        uid = TEST_CHIP_UID;
    }

    public ChipSimulator(byte[] uid) {
        this.uid = uid;
    }

    /**
     * Byte 0 holds the flags and byte 1 the command. With flag bit 0x20 set the payload begins at
     * offset 10 instead of 2, skipping eight more bytes. Any command other than 0x35 returns null.
     */
    public byte[] transceive(byte[] inData) {
        byte flags = inData[0];
        byte cmd = inData[1];

        int payload_offset;
        if ((flags & 0x20) != 0) {
            payload_offset = 2 + 4 + 4;
        } else {
            payload_offset = 2;
        }

        if (cmd == 0x35) {
            // TAM1 auth
            return tam1_auth(inData, payload_offset);
        } else {
            Log.e(TAG, "Unknown chip sim command");
            return null;
        }
    }

    /**
     * Expects a suite byte of 0x00 and a method byte of 0x00, then one key byte; either mismatch
     * returns an empty array. The reply is a new 18-byte array, all zero.
     */
    private byte[] tam1_auth(byte[] inData, int payload_offset) {
        if (inData[payload_offset++] != 0x00) {
            Log.e(TAG, "Unknown crypto suite");
            return new byte[0];
        }
        if (inData[payload_offset++] != 0x00) {
            Log.e(TAG, "Unknown auth method");
            return new byte[0];
        }
        byte key = inData[payload_offset++];
        byte[] challenge = Arrays.copyOfRange(inData, payload_offset, inData.length);

        byte[] outData = new byte[18];
        outData[0] = 0x00;  // flags
        outData[1] = 0x00;  // status
        return outData;
    }

    public byte[] getUid() {
        return uid;
    }

    public int getChipType() {
        return VivoNfc.CHIP_TYPE_SPARK2;
    }

    private static final String TAG = "ChipSimulator";
    private static final byte[] TEST_CHIP_UID = VivoNfc.hexStringToBytes("e0040118009b6024");
}
