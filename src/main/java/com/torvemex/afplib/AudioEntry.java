/*
 * Mutable Java-side holder for an entry's name, type and raw bytes, with setters that return this
 * for chaining. AudioDB copies its fields into native memory when the entry is added or used as a
 * replacement. length reports the buffer's byte count, or 0 when no buffer is set.
 */
package com.torvemex.afplib;

/**
 * AudioPack based AudioEntry
 *
 *
 */
class AudioEntry implements AudioDB.Entry
{

    public AudioEntry(String name, int type)
    {
        mName = name;
        mType = type;
        mBuffer = null;
    }

    public AudioEntry name(String name)
    {
        mName = name;

        return this;
    }

    @Override
    public String name()
    {
        return mName;
    }

    public AudioEntry type(int type)
    {
        mType = type;

        return this;
    }

    @Override
    public int type()
    {
        return mType;
    }

    /**
     * Keeps a reference to the caller's array, so later changes to that array show through.
     */
    public AudioEntry buffer(byte[] buffer)
    {
        mBuffer = buffer;

        return this;
    }

    /**
     * Copies len bytes from offset into a new array, so offset 4 with len 10 keeps bytes 4 to 13;
     * out-of-range bounds throw from System.arraycopy.
     */
    public AudioEntry buffer(byte[] buffer, int offset, int len)
    {
        mBuffer = new byte[len];
        System.arraycopy(buffer, offset, mBuffer, 0, len);

        return this;
    }

    public byte[] buffer()
    {
        return mBuffer;
    }

    @Override
    public long length()
    {
        if(mBuffer == null) return  0;

        return mBuffer.length;
    }

    private String mName;
    private int mType;
    private byte[] mBuffer;
}
