/* Stand-in for the Smaato ad SDK's exception (not the real SDK). */
package com.smaato.soma.exception;

public class LayoutException extends Exception {
	public LayoutException(Throwable cause) {
		super(cause);
	}
}
