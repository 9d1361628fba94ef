/*
 * Loads the native library once per process through a lazily created singleton, and exposes two
 * key accessors that forward to the App singleton's diContainer. The constructor tries ReLinker
 * first. If that throws, it falls back in turn to System.loadLibrary, then System.load from the
 * app's native library directory, then System.load from filesDir after copying the .so out of the
 * installed APK. Each failed attempt logs a warning, and a fallback that succeeds is reported
 * through Logging.logThrowable. If every fallback fails, the ReLinker throwable is reported and
 * rethrown.
 */
package com.talderix.easysudoku.core

import app.analytics.Logging
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import app.core.App
import com.talderix.FirebaseLog
import com.talderix.MyFatalException
import com.getkeepsafe.relinker.ReLinker
import app.log.LogPriority
import app.deviceinfo.AppUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

@Keep
class Native private constructor(context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: Native? = null

        /**
         * Double-checked locking: the fast path reads the volatile field once without a lock, and
         * the locked path checks again so concurrent callers create only one instance. If the
         * constructor throws because loading failed, INSTANCE stays null and the next call tries
         * again. The logged time covers only the locked path, library loading included.
         */
        fun getInstance(context: Context): Native {
            val instantLocal = INSTANCE
            return if (null != instantLocal) {
                instantLocal
            } else {
                synchronized(this) {
                    val nanosBeforeGetInstance = System.nanoTime()
                    INSTANCE ?: Native(context).also {
                        INSTANCE = it
                        writeInfo("native-lib initiate END:" + (System.nanoTime() - nanosBeforeGetInstance) / 1000_000 + "ms")
                    }
                }
            }
        }

        /**
         * Base name without the "lib" prefix or ".so" suffix; the file-path fallbacks build both
         * "native-lib.so" and "libnative-lib.so" from it.
         */
        private const val soName = "native-lib"

        fun loadNative(context: Context, soName: String) {
            try {
                // ① ReLinker
                writeInfo("load by ReLinker... $soName")
                ReLinker.log { writeInfo("ReLinker Log: $it") }.loadLibrary(context, soName)
                return
            } catch (t: Throwable) {
                val relinkerMsg = "ReLinker is not enough !! " + AppUtils.stackTraceToString(t)
                writeWarn(relinkerMsg)
                // Reached only when ReLinker threw; the fallbacks below run in a fixed order, and
                // the first one that returns true ends the method.
                var succeeded = loadLibrary(soName)
                if (succeeded) {
                    Logging.logThrowable(FirebaseLog("SUCCESS System.loadLibrary : $soName"))
                    return
                }
                val soFilename = "$soName.so"
                succeeded = loadLibFromNativeDir(context, soFilename)
                if (succeeded) {
                    Logging.logThrowable(FirebaseLog("SUCCESS loadLib1 : $soFilename"))
                    return
                }
                val libSoFilename = "lib$soName.so"
                succeeded = loadLibFromNativeDir(context, libSoFilename)
                if (succeeded) {
                    Logging.logThrowable(FirebaseLog("SUCCESS loadLib1 : $libSoFilename"))
                    return
                }
                val filesDirSoFilename = "$soName.so"
                succeeded = loadLibFromFilesDir(context, filesDirSoFilename)
                if (succeeded) {
                    Logging.logThrowable(FirebaseLog("SUCCESS loadLib2 : $filesDirSoFilename"))
                    return
                }
                val filesDirLibSoFilename = "lib$soName.so"
                succeeded = loadLibFromFilesDir(context, filesDirLibSoFilename)
                if (succeeded) {
                    Logging.logThrowable(FirebaseLog("SUCCESS loadLib2 : $filesDirLibSoFilename"))
                    return
                }
                // Only reached when all four file-path attempts returned false; the original
                // ReLinker throwable is rethrown, so the Native constructor and getInstance fail
                // with it.
                Logging.reportException(MyFatalException(relinkerMsg, t))
                throw t
            }
        }

        private fun loadLibrary(libname: String): Boolean {
            try {
                // Throwable is caught because a failed load raises UnsatisfiedLinkError, which is
                // an Error and not an Exception.
                System.loadLibrary(libname)
                return true
            } catch (t: Throwable) {
                writeWarn("System.loadLibrary : " + AppUtils.stackTraceToString(t))
            }
            return false
        }

        @android.annotation.SuppressLint("UnsafeDynamicallyLoadedCode")
        private fun loadLibFromNativeDir(context: Context, libraryName: String): Boolean {
            try {
                // Absolute path in the directory where the installer put the native libraries,
                // e.g. nativeLibraryDir + "/libnative-lib.so".
                val libPath = context.applicationInfo.nativeLibraryDir + File.separator + libraryName
                System.load(libPath)
                return true
            } catch (t: Throwable) {
                writeWarn("loadLib1 : " + AppUtils.stackTraceToString(t))
            }
            return false
        }

        @android.annotation.SuppressLint("UnsafeDynamicallyLoadedCode")
        private fun loadLibFromFilesDir(context: Context, soFilename: String): Boolean {
            val filesDir = context.filesDir.toString()
            val libPath = "$filesDir${File.separator}$soFilename"
            try {
                // First tries a copy possibly left in filesDir by an earlier run; only if that
                // throws is the file deleted and extracted again.
                System.load(libPath)
                return true
            } catch (t: Throwable) {
                writeWarn("loadLib2_1 : " + AppUtils.stackTraceToString(t))
                try {
                    // A failed delete is only logged, because the extraction below opens the same
                    // path with FileOutputStream and overwrites it.
                    val deleted = File(libPath).delete()
                    if (!deleted) {
                        writeWarn("loadLib2 : " + libPath + " failed to be deleted.")
                    }
                    val zipPath = context.applicationInfo.sourceDir
                    // Entry path inside the APK, built from the primary ABI only, e.g.
                    // "lib/arm64-v8a/libnative-lib.so".
                    val zipEntryName = "lib/${Build.CPU_ABI}/$soFilename"
                    extractZipEntry(zipPath, zipEntryName, filesDir)
                    System.load(libPath)
                    return true
                } catch (t2: Throwable) {
                    writeWarn("loadLib2_2 : " + AppUtils.stackTraceToString(t2))
                }
            }
            return false
        }

        @Throws(IOException::class)
        private fun extractZipEntry(zipPath: String, entryName: String, destination: String) {
            // ZipInputStream reads entries sequentially, so the loop stops at the first matching
            // file entry. If none matches, nothing is written and the following System.load
            // throws, which the caller catches.
            val zis = ZipInputStream(FileInputStream(zipPath))
            var entry: ZipEntry? = zis.nextEntry
            while (null != entry) {
                if (!entry.isDirectory && entryName == entry.name) {
                    var newPath = entry.name
                    // Keeps only the file name, so "lib/x86/libnative-lib.so" lands at destination
                    // + "/libnative-lib.so", the same path loadLibFromFilesDir loads.
                    val index = newPath.lastIndexOf(File.separator)
                    if (index > -1) {
                        newPath = newPath.substring(index + 1)
                    }
                    newPath = destination + File.separator + newPath
                    copyStream(zis, newPath)
                    break
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
            zis.close()
        }

        @Throws(IOException::class)
        private fun copyStream(zis: ZipInputStream, newPath: String) {
            val bos = BufferedOutputStream(FileOutputStream(newPath))
            val buffer = ByteArray(BUFFER_SIZE)
            var read = 0
            // zis.read returns -1 at the end of the current entry, not the whole archive, so only
            // the matched entry's bytes are copied.
            while (-1 != read) {
                read = zis.read(buffer)
                if (-1 == read) {
                    break
                }
                bos.write(buffer, 0, read)
            }
            bos.close()
        }

        private fun writeInfo(text: String) = Logging.logMessage(LogPriority.INFO, "Native", text)
        private fun writeWarn(text: String) = Logging.logMessage(LogPriority.WARN, "Native", text)

        private const val BUFFER_SIZE = 4096
    }

    /**
     * Loading happens in the constructor, so any instance returned by getInstance exists only
     * after a load succeeded.
     */
    init {
        writeInfo("Native constructor")
        // SO のローディング部分まで
        loadNative(context, soName)
    }

    /**
     * Forwards to App's diContainer with the given context; no native call is made here.
     */
    fun b(context: Context) =
        with(App.getInstance()) {
            diContainer.secondaryKeyProvider(context)
        }

    fun publicKey(context: Context) =
        with(App.getInstance()) {
            diContainer.publicKey(context)
        }
}
