package jp.zenvanex.omotenashi.util;

import android.content.Context;

public class DisplayUtil {
	/**
	 * The banner height of dp density-independent pixels, in pixels of this display.
	 */
	public static int getAdHeight(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
