/* Stand-in for the Smaato ad SDK's exception (not the real SDK). */
package com.smaato.soma.exception;

public class BitmapDownloadException extends Exception {
	public BitmapDownloadException(Throwable cause) {
		super(cause);
	}
}
