/* Stand-in for the Smaato ad SDK's exception (not the real SDK). */
package com.smaato.soma.exception;

public class ResourceException extends Exception {
	public ResourceException(Throwable cause) {
		super(cause);
	}
}
