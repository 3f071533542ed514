package com.hp.eos.android.exception;

/**
 * The runtime could not start; the message is shown to the user.
 */
public class InitializeException extends Exception {
	private static final long serialVersionUID = 1L;

	public InitializeException(String message) {
		super(message);
	}
}
