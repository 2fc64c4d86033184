/*
 * Wraps a native audio fingerprint database held behind the ByteBuffer handle mNativeState, which
 * the constructor creates after forcing the native library to load and finalize releases. Entries
 * are copied into native memory through OwnedEntry and then added, or swapped in by name. Whole
 * databases are written to or read from buffered streams, and native status codes from dump and
 * load are turned into exceptions. match returns native results wrapped in MatchResult. Iteration
 * walks the entries through a separate native reader built from the same state, and yields
 * borrowed entries that Java never frees.
 */
package com.torvemex.afplib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * AudioPack based AudioDB
 *
 *
 */
class AudioDB implements Iterable<AudioDB.Entry>
{

    /**
     * Entry type codes; DetectingResult maps 1, 2 and 4 to "live", "cf" and "pg".
     */
    public static final int AFP_TYPE_LIVESTREAM = 1;
    public static final int AFP_TYPE_ARCHIVE_CF = 2;
    public static final int AFP_TYPE_ARCHIVE_PG = 4;

    /**
     * Operation codes are character values; dump keeps only their low byte.
     */
    public static final int APACK_OP_ADD = 'a';
    public static final int APACK_OP_DEL_IF_ANY = 'd';
    public static final int APACK_OP_TEST_MATCH = 'm';

    /**
     * Status codes from dumpNative and loadNative; each is mapped to an exception, and only load
     * handles APACK_ERR_TEST_FAILED on its own.
     */
    private static final int APACK_ERR_NONE = 0;
    private static final int APACK_ERR_ABORTED = 1;
    private static final int APACK_ERR_INVALID = 2;
    private static final int APACK_ERR_NO_MEMORY = 3;
    private static final int APACK_ERR_TEST_FAILED = 4;

    /**
     * dump keeps the low 8 bits of the operation and ORs in bit 8 to ask for no footer, so
     * APACK_OP_DEL_IF_ANY with skipFooter gives 0x164.
     */
    private static final int APACK_DUMP_OP_MASK = 0x000000FF;
    private static final int APACK_DUMP_SKIP_FOOTER = 0x00000100;

    /**
     * Read-only view shared by native-backed entries, plain snapshots and the AudioEntry builder.
     */
    public interface Entry
    {

        long length();
        String name();
        int type();
    }

    /**
     * Java handle for a native entry pointer. mShouldFree says whether this object owns the native
     * memory, and mShouldReset stays true until the entry is handed to the database. The current
     * mShouldReset is passed to deleteNative on finalization.
     */
    protected class OwnedEntry implements Entry
    {

        /**
         * Borrowed pointer: it is neither freed on finalization nor allowed to be added or
         * replaced.
         */
        public OwnedEntry(long ptr)
        {
            mPtr = ptr;
            mShouldFree = false;
            mShouldReset = false;
        }

        /**
         * With shouldFree true the object owns the pointer and may be added once; MatchResult uses
         * this form.
         */
        public OwnedEntry(long ptr, boolean shouldFree)
        {
            mPtr = ptr;
            mShouldFree = shouldFree;
            mShouldReset = shouldFree;
        }

        /**
         * Copies the name, type and buffer into a new native entry that this object owns until
         * addSelf or replaceSelfByName succeeds.
         */
        public OwnedEntry(AudioEntry entry)
        {
            mPtr = newNative(entry.name(), entry.type(), entry.buffer());
            mShouldFree = true;
            mShouldReset = true;
        }

        @Override
        public long length()
        {
            return getLengthNative(mPtr);
        }

        @Override
        public String name()
        {
            // The native name comes back as raw bytes, which are decoded as UTF-8, and a null
            // array gives a null name; UTF-8 is a required charset, so the catch only rethrows
            // unchecked.
            byte[] buf;

            try
            {
                buf = getNameNative(mPtr);

                if(buf == null) return null;

                return new String(buf, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int type()
        {
            return getTypeNative(mPtr);
        }

        /**
         * Only an owned entry that has not been added yet may be added. On success mShouldReset
         * drops to false, so a second call throws and finalize passes false to deleteNative. A
         * failed native add returns false and leaves the state unchanged.
         */
        public boolean addSelf()
        {
            if(!mShouldFree) throw new IllegalStateException("cannot re-add a borrowed entry");
            if(!mShouldReset) throw new IllegalStateException("cannot re-add already added entry");

            if(addEntryNative(mNativeState, mPtr))
            {
                mShouldReset = false;

                return true;
            }

            return false;
        }

        @Override
        protected void finalize()
        {
            if(mShouldFree) deleteNative(mPtr, mShouldReset);
        }

        /**
         * Same ownership rules as addSelf, but the entry replaces the database entry with the
         * given name.
         */
        public boolean replaceSelfByName(String name)
        {
            if(!mShouldFree) throw new IllegalStateException("cannot re-replace a borrowed entry");
            if(!mShouldReset) throw new IllegalStateException("cannot re-replace already added entry");

            if(replaceEntryByNameNative(mNativeState, name, mPtr))
            {
                mShouldReset = false;

                return true;
            }

            return false;
        }

        private native long newNative(String name, int type, byte[] buffer);
        private native void deleteNative(long ptr, boolean ownerShipTransferred);

        private native long getLengthNative(long ptr);
        private native byte[] getNameNative(long ptr);
        private native int getTypeNative(long ptr);

        /**
         * Native address of the entry; the iterator wraps nonzero values only.
         */
        private long mPtr;

        private boolean mShouldFree;
        private boolean mShouldReset;
    }

    /**
     * Plain Java snapshot of an entry that holds no native pointer; the copy constructor reads the
     * name, type and length once.
     */
    static class DummyEntry implements Entry
    {
        public DummyEntry(String _name, int _type, long _length)
        {
            this._name = _name;
            this._type = _type;
            this._length = _length;
        }
        public DummyEntry(Entry e)
        {
            this._name = e.name();
            this._type = e.type();
            this._length = e.length();
        }
        private String _name;
        private int _type;
        private long _length;

        @Override
        public long length() {
            return _length;
        }
        @Override
        public String name() {
            return _name;
        }
        @Override
        public int type() {
            return _type;
        }
    }

    /**
     * No Java code in this class calls the private constructor, so these objects come from
     * matchNative. The entry pointer is wrapped as owned and freed on finalization. The position
     * is in the same units as the entry length, and DetectingResult divides both by 256 to get
     * time.
     */
    public class MatchResult
    {

        @SuppressWarnings("unused")
        private MatchResult(long ptr, long position, double score)
        {
            mEntry = new OwnedEntry(ptr, true);
            mPosition = position;
            mScore = score;
        }

        public Entry getEntry()
        {
            return mEntry;
        }

        public long getPosition()
        {
            return mPosition;
        }

        public double getScore()
        {
            return mScore;
        }

        private Entry mEntry;
        private long mPosition;
        private double mScore;
    }

    /**
     * The native library must be loaded before initNative runs, so forceInit comes first and its
     * LibraryLoadingException propagates.
     */
    public AudioDB() throws LibraryLoadingException
    {
        NativeLibrary.forceInit();

        mNativeState = initNative();
    }

    /**
     * A false return from addSelf becomes a RuntimeException; the owned native copy is then freed
     * later, when ownedEntry is finalized.
     */
    public void add(AudioEntry entry)
    {
        OwnedEntry ownedEntry;

        ownedEntry = new OwnedEntry(entry);

        if(!ownedEntry.addSelf()) throw new RuntimeException("can't add an entry to the database");
    }

    public void dump(BufferedOutputStream stream, int opType)
    {
        dump(stream, opType, false);
    }

    public void dump(BufferedOutputStream stream, int opType, boolean skipFooter)
    {
        int opMask;
        int ret;

        opMask = opType & APACK_DUMP_OP_MASK;
        if(skipFooter) opMask |= APACK_DUMP_SKIP_FOOTER;

        ret = dumpNative(mNativeState, stream, opMask);

        switch(ret)
        {
        case APACK_ERR_NONE:
            return;

        // Aborted and out-of-memory results share one message.
        case APACK_ERR_ABORTED:
        case APACK_ERR_NO_MEMORY:
            throw new RuntimeException("dump process was aborted due to the resource limit");

        case APACK_ERR_INVALID:
            throw new RuntimeException("the database contains entries that cannot be added to the dump");

        default:
            throw new RuntimeException("unknown error " + ret);
        }
    }

    /**
     * Only a native test failure becomes the checked TestFailedException; every other nonzero code
     * is unchecked.
     */
    public void load(BufferedInputStream stream) throws TestFailedException
    {
        int ret;

        ret = loadNative(mNativeState, stream);

        switch(ret)
        {
        case APACK_ERR_NONE:
            return;

        case APACK_ERR_ABORTED:
        case APACK_ERR_NO_MEMORY:
            throw new RuntimeException("load process was aborted due to the resource limit");

        case APACK_ERR_INVALID:
            throw new RuntimeException("audio pack stream is invalid");

        case APACK_ERR_TEST_FAILED:
            throw new TestFailedException();

        default:
            throw new RuntimeException("unknown error " + ret);
        }
    }

    /**
     * Returns whatever MatchResult array matchNative builds for the given slice of ch1Buffer and
     * topK.
     */
    public MatchResult[] match(byte[] ch1Buffer, int startIndex,
            int length, int topK)
    {
        // The buffer range and topK go straight to native code, with no bounds check in Java.
        return matchNative(mNativeState, ch1Buffer, startIndex, length, topK);
    }

    /**
     * True when the native side reports that it removed an entry with that name.
     */
    public boolean removeByName(String name)
    {
        return removeEntryByNameNative(mNativeState, name);
    }

    /**
     * Builds an owned native copy of entry and swaps it in under name; on false the copy stays
     * owned and is freed at finalization.
     */
    public boolean replaceByName(String name, AudioEntry entry)
    {
        OwnedEntry ownedEntry;

        ownedEntry = new OwnedEntry(entry);

        return ownedEntry.replaceSelfByName(name);
    }

    /**
     * ReaderIterator, OwnedEntry and MatchResult are inner classes that hold AudioDB.this, so this
     * state cannot be finalized while any of them is still reachable.
     */
    @Override
    protected void finalize()
    {
        deinitNative(mNativeState);
    }

    public Iterator<Entry> iterator()
    {
        return new ReaderIterator();
    }

    /**
     * Look-ahead iterator: mNext holds the prefetched entry, and mNextIsValid says whether it is
     * still waiting to be returned. hasNext fetches only when that slot is empty. next consumes
     * the slot, fetching first if needed, and returns null instead of throwing at the end. Both
     * methods synchronize on the iterator.
     */
    public class ReaderIterator implements Iterator<Entry>
    {
        @Override
        public boolean hasNext()
        {
            synchronized(this)
            {
                if(!mNextIsValid)
                {
                    mNext = getNext();
                    mNextIsValid = true;
                }

                return mNext != null;
            }
        }

        @Override
        public Entry next()
        {
            synchronized(this)
            {
                // If next is called twice without hasNext, the first call returns the prefetched
                // entry and clears the flag, and the second fetches a fresh entry directly.
                if(!mNextIsValid) mNext = getNext();
                mNextIsValid = false;

                return mNext;
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("reader cannot remove an entry");
        }

        /**
         * A zero pointer from nextNative marks the end; any other pointer is wrapped as a borrowed
         * entry.
         */
        private OwnedEntry getNext()
        {
            long ptr;

            ptr = nextNative(mNativeReader);
            if(ptr == 0)
            {
                return null;
            }
            else
            {
                return new OwnedEntry(ptr);
            }
        }

        /**
         * The reader must exist before the first fetch, because getNext reads mNativeReader.
         */
        ReaderIterator()
        {
            mNativeReader = initNative(AudioDB.this.mNativeState);
            mNext = getNext();
            // the first entry has already been fetched
            mNextIsValid = true;
        }

        @Override
        protected void finalize()
        {
            // Releases only the reader; the database state is released by AudioDB.finalize.
            deinitNative(mNativeReader);
        }

        private native ByteBuffer initNative(ByteBuffer nativeState);
        private native void deinitNative(ByteBuffer nativeState);
        private native long nextNative(ByteBuffer nativeReader);

        private ByteBuffer mNativeReader;
        private OwnedEntry mNext;
        private boolean mNextIsValid;
    }

    private static native ByteBuffer initNative();
    private static native void deinitNative(ByteBuffer nativeState);
    private native MatchResult[] matchNative(ByteBuffer nativeState, byte[] ch1Buffer,
            int startIndex, int length, int type);
    private static native int dumpNative(ByteBuffer nativeState, BufferedOutputStream stream, int op);
    private static native int loadNative(ByteBuffer nativeState, BufferedInputStream stream);
    private static native boolean addEntryNative(ByteBuffer nativeState, long ptr);
    private static native boolean removeEntryByNameNative(ByteBuffer nativeState, String name);
    private static native boolean replaceEntryByNameNative(ByteBuffer nativeState,
            String name, long buffer);

    private ByteBuffer mNativeState;
}
