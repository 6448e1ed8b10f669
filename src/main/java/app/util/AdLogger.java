/*
 * Every message goes out under the single tag AdSdk; String.valueOf turns a null message into the
 * text "null" before it reaches Log.
 */
package app.util;

import android.util.Log;

//  Log dell'SDK video verso il log di Android
public final class AdLogger {
  private static final String TAG = "AdSdk";

  public static void debug(String msg) {
    Log.d(TAG, String.valueOf(msg));
  }

  public static void info(String msg) {
    Log.i(TAG, String.valueOf(msg));
  }

  public static void error(String msg) {
    Log.e(TAG, String.valueOf(msg));
  }

  public static void error(String msg, Throwable throwable) {
    Log.e(TAG, String.valueOf(msg), throwable);
  }
}
