/*
 * Replaces ParcelFileDescriptor.createPipe with a named FIFO: a temp file name is reserved and
 * deleted, mkfifo creates the node at that path, and both ends are opened on it. This needs a
 * mkfifo program on the test host. The node is removed when the JVM exits.
 */
package com.torvemex.afplib;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/** Robolectric's pipe is a file that reads as ended while empty; Android's blocks. This one is a FIFO. */
@Implements(ParcelFileDescriptor.class)
public class FifoPipeShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = File.createTempFile("pipe", "");
        fifo.delete();
        try {
            new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        } catch (InterruptedException e) {
            // Wrapped so an interrupt fits the IOException signature.
            throw new IOException(e);
        }
        fifo.deleteOnExit();
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
        return new ParcelFileDescriptor[] {ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write};
    }
}
