/* Stand-in for the Smaato ad SDK's exception (not the real SDK). */
package com.smaato.soma.exception;

public class BitmapDecodeException extends Exception {
	public BitmapDecodeException(Throwable cause) {
		super(cause);
	}
}
