package com.hp.eos.android.model;

import java.io.Serializable;

/**
 * A script of a page, by its path.
 */
public class ScriptModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String src;

	public ScriptModel(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
