/* Stand-in for the Smaato ad SDK's task wrapper (not the real SDK): runs call(), logs a failure and gives null. */
package com.smaato.soma;

import android.util.Log;

public abstract class TaskWrapper {
	public abstract Object call() throws Exception;

	public Object execute() {
		try {
			return call();
		} catch (Exception e) {
			Log.w("TaskWrapper", "task failed", e);
			return null;
		}
	}
}
