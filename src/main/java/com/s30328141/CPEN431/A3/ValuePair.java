/*
 * Holds one stored value together with its version number, and reports how many bytes the pair
 * counts for in the store's space accounting.
 */
package com.s30328141.CPEN431.A3;

import com.google.protobuf.ByteString;

/**
 * Value and version stored under one key of the KV Store.
 */
public class ValuePair
{
    private ByteString value;
    private int version;

    /**
     * Creates a pair without a version.
     *
     * @param value Stored value.
     */
    public ValuePair(ByteString value)
    {
        // A pair made without a version gets version 0, which is what a GET returns for a PUT that
        // set none.
        this(value, 0);
    }

    /**
     * Creates a pair with a version.
     *
     * @param value   Stored value.
     * @param version Version of the value.
     */
    public ValuePair(ByteString value, int version)
    {
        this.value = value;
        this.version = version;
    }

    /**
     * @return Stored value.
     */
    public ByteString getValue()
    {
        return value;
    }

    /**
     * @return Version of the value.
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * @return Bytes this pair takes in the store: the value and its version.
     */
    public int size()
    {
        // Adds four bytes for the int version, so a 16-byte value counts as 20.
        return value.size() + Integer.BYTES;
    }
}
