// Stand-in for com.getkeepsafe.relinker.ReLinker (ReLinker, served only as an AAR): loads a
// native library by name through System.loadLibrary, telling the logger what it does. A library
// that cannot be found throws UnsatisfiedLinkError, as ReLinker does once its own search fails.
package com.getkeepsafe.relinker;

import android.content.Context;

public final class ReLinker {
    private ReLinker() {
    }

    public interface Logger {
        void log(String message);
    }

    public static ReLinkerInstance log(Logger logger) {
        return new ReLinkerInstance(logger);
    }

    public static void loadLibrary(Context context, String library) {
        new ReLinkerInstance(null).loadLibrary(context, library);
    }

    public static final class ReLinkerInstance {
        private final Logger logger;

        ReLinkerInstance(Logger logger) {
            this.logger = logger;
        }

        public void loadLibrary(Context context, String library) {
            if (context == null) throw new IllegalArgumentException("Given context is null");
            if (library == null || library.isEmpty()) throw new IllegalArgumentException("Given library is either null or empty");
            log("Beginning load of " + library + "...");
            // Only the system search path is tried: unlike ReLinker, nothing is unpacked from the
            // APK when this fails, so the error comes at once.
            System.loadLibrary(library);
            log(library + " was loaded normally!");
        }

        private void log(String message) {
            if (logger != null) logger.log(message);
        }
    }
}
