package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.Stack;

/**
 * An app on the stack of the page container, with its own stack of pages.
 */
public class ApplicationModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private final Stack<PageModel> pageModels = new Stack<PageModel>();

	public ApplicationModel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Stack<PageModel> getPageModels() {
		return pageModels;
	}
}
