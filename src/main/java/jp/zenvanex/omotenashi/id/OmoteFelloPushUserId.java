/*
 * Reads a push user ID from the fixed SharedPreferences file named by _prefix. It returns null
 * when that file has no userId entry.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

public class OmoteFelloPushUserId {

    private Context _context;
    private final String _prefix = "com_unicon_ltd_konect_sdk_push";

    public OmoteFelloPushUserId(Context context) {
        _context = context;
    }

    public String getUserId() {

        SharedPreferences sharedPref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        // Checking contains first makes an absent key give null instead of a default.
        if (!sharedPref.contains("userId")) {
            return null;
        }
        return sharedPref.getString("userId", null);
    }
}
