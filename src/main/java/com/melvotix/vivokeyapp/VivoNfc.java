/*
 * Builds VivoNfcTag handles over Android's NfcV link to a real ISO 15693 tag, or over the static
 * chip simulator when the tag is null. The TAM1 authenticate command then goes through whichever
 * transceiver the handle holds. Either way, the UID is kept most significant byte first and is
 * reversed to the air order only when a command is built. Hex helpers convert UIDs and payloads to
 * and from text.
 */
package com.melvotix.vivokeyapp;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;
import java.util.Arrays;

/**
 * Talks to a MelvoTix chip, an ISO 15693 (NfcV) tag that answers TAM1 challenges.
 */
public class VivoNfc {
    /**
     * The only chip type a real tag gets. chipTypeString turns it into "spark2", the same tag
     * MelvoTixTypes checks.
     */
    public static final int CHIP_TYPE_SPARK2 = 1;

    /**
     * Bit 0 of a reply's first byte marks an error.
     */
    private static final byte FLAG_ERROR = 0x01;
    private static final byte FLAG_HIGH_DATA_RATE = 0x02;
    /**
     * Request flag bits: high data rate, and addressed mode, in which the UID follows the command
     * code.
     */
    private static final byte FLAG_ADDRESSED = 0x20;
    private static final byte CMD_AUTHENTICATE = 0x35;
    private static final byte CRYPTO_SUITE_AES = 0x00;
    private static final byte AUTH_METHOD_TAM1 = 0x00;

    /**
     * Answers a tap handed on without a radio tag (a null Tag): the debug menu's simulated tap.
     */
    static ChipSimulator simulatedChip = new ChipSimulator();

    public static class VivoNfcFailed extends Exception {
        VivoNfcFailed(String message) {
            super(message);
        }
    }

    /**
     * Lets a tag handle send commands over the radio link or to the simulator through the same
     * call.
     */
    private interface Transceiver {
        byte[] transceive(byte[] command) throws IOException;
    }

    public static class VivoNfcTag {
        /**
         * Most significant byte first, as printed on the chip (e004...).
         */
        public final byte[] uid;
        private final int chipType;
        private final Transceiver transceiver;

        private VivoNfcTag(byte[] uid, int chipType, Transceiver transceiver) {
            this.uid = uid;
            this.chipType = chipType;
            this.transceiver = transceiver;
        }

        public String uidString() {
            return bytesToHexString(uid);
        }

        public String authTypeString() {
            return "tam1";
        }

        public String chipTypeString() {
            return chipType == CHIP_TYPE_SPARK2 ? "spark2" : Integer.toString(chipType);
        }

        /**
         * Sends the addressed TAM1 AUTHENTICATE command and returns the chip's reply without its
         * flags byte.
         */
        public byte[] doGenuineMelvoTixAuth(int key, byte[] challenge) throws VivoNfcFailed {
            BytesBuilder command = new BytesBuilder();
            // The request is built as flags, command, reversed UID, crypto suite, TAM1 method, key
            // number and then the challenge.
            command.add((byte) (FLAG_HIGH_DATA_RATE | FLAG_ADDRESSED));
            command.add(CMD_AUTHENTICATE);
            // The air interface sends the UID least significant byte first.
            command.addReversed(uid);
            command.add(CRYPTO_SUITE_AES);
            command.add(AUTH_METHOD_TAM1);
            // Only the low 8 bits of key are sent, so key 256 goes out as 0.
            command.add((byte) key);
            command.add(challenge);

            byte[] reply;
            try {
                reply = transceiver.transceive(command.toArray());
            } catch (IOException e) {
                throw new VivoNfcFailed("Lost the chip: " + e.getMessage());
            }
            // A reply of fewer than two bytes carries nothing after its flags, so it counts as a
            // refusal, as does any reply with the error bit set.
            if (reply == null || reply.length < 2 || (reply[0] & FLAG_ERROR) != 0) {
                throw new VivoNfcFailed("The chip refused the TAM1 challenge");
            }
            // Drops the flags byte; a 17-byte reply gives 16 bytes.
            return Arrays.copyOfRange(reply, 1, reply.length);
        }
    }

    public static VivoNfcTag connectToTag(Tag tag) throws VivoNfcFailed {
        if (tag == null) {
            // The simulator is read once here, so replacing simulatedChip later does not affect
            // this tag.
            final ChipSimulator chip = simulatedChip;
            return new VivoNfcTag(chip.getUid(), chip.getChipType(), new Transceiver() {
                @Override
                public byte[] transceive(byte[] command) {
                    return chip.transceive(command);
                }
            });
        }

        final NfcV nfcV = NfcV.get(tag);
        // NfcV.get returns null when the tag lacks that technology.
        if (nfcV == null) {
            throw new VivoNfcFailed("Not an ISO 15693 chip");
        }
        try {
            nfcV.connect();
        } catch (IOException e) {
            throw new VivoNfcFailed("Couldn't connect to the chip: " + e.getMessage());
        }
        // Android gives the UID least significant byte first.
        BytesBuilder uid = new BytesBuilder();
        uid.addReversed(tag.getId());
        return new VivoNfcTag(uid.toArray(), CHIP_TYPE_SPARK2, new Transceiver() {
            @Override
            public byte[] transceive(byte[] command) throws IOException {
                return nfcV.transceive(command);
            }
        });
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps a negative byte to two lowercase digits, so (byte) 0xe0
            // gives "e0".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // Each pair of digits gives one byte, so "e004" gives {0xe0, 0x04}. An odd last digit is
        // dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
