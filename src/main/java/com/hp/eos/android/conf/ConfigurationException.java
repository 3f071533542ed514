package com.hp.eos.android.conf;

/**
 * A required property of app.properties is missing; the message names it.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String propertyName) {
		super(propertyName);
	}
}
