/*
 * Static helpers for network code: an MD5 hex digest, query parameters added through Android's Uri
 * builder, and a UTF-8 Charset lookup that uses StandardCharsets on API 19 and up and
 * Charset.forName below that.
 */
package app.util;

import android.net.Uri;
import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class NetUtils {
  public static String md5(String s) {
    byte[] result = new byte[16];
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset.
      md.update(s.getBytes());
      result = md.digest();
    } catch (NoSuchAlgorithmException e) {
      AdLogger.error(e.getMessage(), e);
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : result) {
      // Adding 0x100 forces three hex digits and substring(1) keeps the low two, so byte 0x0a
      // becomes "10a" and then "0a", and each byte gives exactly two characters.
      sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }

  public static String appendQueryParams(String url, HashMap<String, String> queryParameters) {
    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
    // HashMap iteration order is unspecified, so the order of the parameters in the result is not
    // fixed.
    for (Map.Entry<String, String> pair : queryParameters.entrySet()) {
      uriBuilder.appendQueryParameter(pair.getKey(), pair.getValue());
    }
    return uriBuilder.build().toString();
  }

  //  Restituisce il charset UTF-8, compatibile anche con api < 19
  public static Charset utf8Charset() {
    // StandardCharsets is available from API level 19
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return StandardCharsets.UTF_8;
    }
    return legacyUtf8Charset();
  }

  // Needed to handle devices running a version older than API 19.
  private static Charset legacyUtf8Charset() {
    return Charset.forName("UTF-8");
  }
}
