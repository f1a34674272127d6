/* Stand-in for the Smaato ad SDK's tracer (not the real SDK): logs the entered method. */
package com.smaato.soma.debug;

import android.util.Log;

public final class Tracer {
	private Tracer() {
	}

	public static void enter(Object marker) {
		Class<?> c = marker.getClass();
		Log.v("Tracer", c.getEnclosingClass() + "." + (c.getEnclosingMethod() == null ? "" : c.getEnclosingMethod().getName()));
	}
}
