/*
 * Collects bytes in a growable list, singly or from arrays in forward or reverse order, and copies
 * them out as a byte array. The contents stay after toArray until clear is called.
 */
package com.melvotix.vivokeyapp;

import java.util.ArrayList;

public class BytesBuilder {
    ArrayList<Byte> values;

    public BytesBuilder() {
        values = new ArrayList<>();
    }

    public void add(byte b) {
        values.add(b);
    }

    /**
     * Appends from the last element back, so {1, 2, 3} is added as 3, 2, 1.
     */
    public void addReversed(byte[] bs) {
        for (int i = bs.length - 1; i >= 0; i--) {
            values.add(bs[i]);
        }
    }

    public void add(byte[] bs) {
        for (int i = 0; i < bs.length; i++) {
            values.add(bs[i]);
        }
    }

    public byte[] toArray() {
        byte[] result = new byte[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public void clear() {
        values.clear();
    }
}
