/*
 * Loads the native AFP library once per process. It picks a build variant by reading /proc/cpuinfo
 * and falls back to the plain afp library if the chosen variant fails to load. When no library can
 * be loaded, the caller gets a LibraryLoadingException.
 */
package com.torvemex.afplib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class NativeLibrary {
    private static final String TAG = "NativeLibrary";

    /**
     * Set only after a successful load, so a failed attempt is retried on the next call.
     */
    private static boolean nativeInit = false;

    static void forceInit() throws LibraryLoadingException {
        if(nativeInit) {
            return;     // native libraries are already loaded
        }
        String libName = getLibraryName();
        try {
            try {
                Log.d(TAG, "trying to load AFP library " + libName);
                System.loadLibrary(libName);
            } catch(UnsatisfiedLinkError e) {
                // Falls back only when the chosen variant is not already afp; otherwise the error
                // is rethrown so the outer catch converts it.
                if (!libName.equals("afp")) {
                    Log.d(TAG, "trying to load a fallback AFP library afp");
                    System.loadLibrary("afp");
                } else {
                    throw e;
                }
            }
            nativeInit = true;
        } catch(UnsatisfiedLinkError e) {
            // A failed variant with a failed fallback, or a failed plain afp load, both end here.
            throw new LibraryLoadingException();
        }
    }

    private static String getLibraryName() {
        try {
            // Runs cat as a child process and reads its whole output into a lowercase string.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/cat", "/proc/cpuinfo"});
            InputStream is = new BufferedInputStream(process.getInputStream());
            StringBuilder b = new StringBuilder();
            try {
                byte buffer[] = new byte[1024];
                int len;
                while ((len = is.read(buffer)) >= 0) {
                    b.append(new String(buffer, 0, len, "UTF-8"));
                }
            } finally {
                is.close();
            }

            String cpuInfo = b.toString().toLowerCase(Locale.ROOT);

            // For example, cpuinfo with armv7 and neon gives afp_v7a_neon, and armv8 without neon
            // gives afp_v7a; any text containing (v6l), or with no armv7 to armv10 mention, gives
            // afp.
            if ((cpuInfo.contains("armv10") || cpuInfo.contains("armv9") || cpuInfo.contains("armv8") || cpuInfo.contains("armv7"))
                    && !cpuInfo.contains("(v6l)")) {
                if(cpuInfo.contains("neon")) {
                    return "afp_v7a_neon";
                } else {
                    return "afp_v7a";
                }
            } else {
                return "afp";
            }

        } catch(IOException e) {
            return "afp";
        }
    }
}
