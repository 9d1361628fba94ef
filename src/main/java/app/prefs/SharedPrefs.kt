/*
 * Wraps one private Android SharedPreferences file in typed getters and setters. The constructor
 * opens the file once and keeps a nullable handle. If opening fails, the handle stays null: reads
 * fall back to defaults and writes do nothing. Read exceptions are wrapped in SharedPrefException,
 * keeping the cause as suppressed, and are logged rather than thrown. Setters queue writes with
 * apply, while the commit variants write synchronously and return whether it worked.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.deviceinfo.DeviceUtils
import com.talderix.sharedpref.SharedPrefException
import logging.LibsLog

public abstract class SharedPrefs(context: Context, fileName: String) {
  /**
   * Null only when opening the file threw, so every member reaches it through a safe call.
   */
  private val prefs: SharedPreferences?;

  init {
    // Start time, used only to report elapsed milliseconds in the main-thread warning.
    val tS: Long = System.nanoTime();

    prefs = try {
      context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    } catch (e: Exception) {
      val spe = SharedPrefException("Caught Exception [" + e + "]");
      spe.addSuppressed(e);
      LibsLog.logThrowable(spe);
      null;
    }


    val mGI = DeviceUtils.Companion;
    // Loading preferences touches the disk, so report construction on the main thread
    if (mGI.isOnMainThread()) {
      // Integer division truncates nanoseconds to whole milliseconds, so 3,700,000 ns reports as
      // 3ms.
      val cas = "android.content.SharedPreferences initiate:" + ((System.nanoTime() - tS) / 1000000L) + "ms instance:" + prefs;
      val ntex = IllegalThreadStateException("[SharedPref(" + fileName +
          ")] init should NOT be called on the main thread. " + cas + " " + mGI.getCurrentThreadName());
      // This is only logged, never thrown, so construction still completes on the main thread.
      LibsLog.logThrowable(ntex);
    }
  }


  public fun getBoolean(k: String, defaultValue: Boolean): Boolean {
    var value = defaultValue;
    try {
      // The elvis fallback returns defaultValue when the handle is null, the same as a missing
      // key.
      value = prefs?.getBoolean(k, defaultValue) ?: defaultValue;
    } catch (e: Exception) {
      val spe = SharedPrefException("load failed k:" + k + " Caught Exception [" + e + "]");
      spe.addSuppressed(e);
      LibsLog.logThrowable(spe);
    }
    return value;
  }

  public fun getInt(k: String, defaultValue: Int): Int {
    var value = defaultValue;
    try {
      value = prefs?.getInt(k, defaultValue) ?: defaultValue;
    } catch (e: Exception) {
      val spe = SharedPrefException("load failed k:" + k + " Caught Exception [" + e + "]");
      spe.addSuppressed(e);
      LibsLog.logThrowable(spe);
    }
    return value;
  }

  public fun getLong(k: String, defaultValue: Long): Long {
    var value = defaultValue;
    try {
      value = prefs?.getLong(k, defaultValue) ?: defaultValue;
    } catch (e: Exception) {
      val spe = SharedPrefException("load failed k:" + k + " Caught Exception [" + e + "]");
      spe.addSuppressed(e);
      LibsLog.logThrowable(spe);
    }
    return value;
  }

  public fun getString(k: String, defaultValue: String?): String? {
    var value = defaultValue;
    try {
      value = prefs?.getString(k, defaultValue);
    } catch (e: Exception) {
      val spe = SharedPrefException("load failed k:" + k + " Caught Exception [" + e + "]");
      spe.addSuppressed(e);
      LibsLog.logThrowable(spe);
    }
    return value;
  }

  public fun setBoolean(k: String, value: Boolean) {
    // apply returns before the write reaches disk; with a null handle the call does nothing and
    // logs nothing.
    val editor: SharedPreferences.Editor? = prefs?.edit();
    editor?.putBoolean(k, value);
    editor?.apply();
  }

  public fun setInt(k: String, value: Int) {
    val editor: SharedPreferences.Editor? = prefs?.edit();
    editor?.putInt(k, value);
    editor?.apply();
  }

  public fun setLong(k: String, value: Long) {
    val editor: SharedPreferences.Editor? = prefs?.edit();
    editor?.putLong(k, value);
    editor?.apply();
  }

  public fun setString(k: String, value: String?) {
    val editor: SharedPreferences.Editor? = prefs?.edit();
    editor?.putString(k, value);
    editor?.apply();
  }

  public fun commitLong(k: String, value: Long): Boolean {
    val editor: SharedPreferences.Editor? = prefs?.edit();
    editor?.putLong(k, value);
    // commit blocks until the write finishes; a null handle counts as failure, so false is
    // returned and logged.
    val success: Boolean = editor?.commit() ?: false;
    if (!success) {
      LibsLog.logThrowable(SharedPrefException("save failed k:" + k + " v:" + value));
    }
    return success;
  }

  public fun commitString(k: String, value: String?): Boolean {
    val editor: SharedPreferences.Editor? = prefs?.edit();
    editor?.putString(k, value);
    val success: Boolean = editor?.commit() ?: false;
    if (!success) {
      LibsLog.logThrowable(SharedPrefException("save failed k:" + k + " v:" + value));
    }
    return success;
  }
}
