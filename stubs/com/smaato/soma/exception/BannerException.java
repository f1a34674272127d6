/* Stand-in for the Smaato ad SDK's exception (not the real SDK). */
package com.smaato.soma.exception;

public class BannerException extends Exception {
	public BannerException(Throwable cause) {
		super(cause);
	}
}
