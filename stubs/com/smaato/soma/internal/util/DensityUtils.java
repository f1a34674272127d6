/* Stand-in for the Smaato ad SDK's density helper (not the real SDK). */
package com.smaato.soma.internal.util;

import android.content.Context;

public final class DensityUtils {
	private static final DensityUtils INSTANCE = new DensityUtils();

	public static DensityUtils getInstance() {
		return INSTANCE;
	}

	public int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
