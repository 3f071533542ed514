package com.hp.eos.android.context.model;

import java.util.Stack;

/**
 * The stack of apps that the page container shows, the current one on top.
 */
public final class ApplicationModelManager {
	private static final ApplicationModelManager INSTANCE = new ApplicationModelManager();

	private final Stack<ApplicationModel> appModels = new Stack<ApplicationModel>();

	private ApplicationModelManager() {
	}

	public static ApplicationModelManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The app on top, or null when there is none.
	 */
	public ApplicationModel currentApp() {
		return appModels.isEmpty() ? null : appModels.peek();
	}

	public int appCount() {
		return appModels.size();
	}

	public Stack<ApplicationModel> appModels() {
		return appModels;
	}

	/**
	 * Pushes the page's app, then the page onto it.
	 */
	public void pushApp(PageModel pageModel) {
		ApplicationModel app = pageModel.getAppModel();
		app.getPageModels().push(pageModel);
		appModels.push(app);
	}

	/**
	 * Pushes the page onto the current app.
	 */
	public void pushPage(PageModel pageModel) {
		currentApp().getPageModels().push(pageModel);
	}

	public void popApp() {
		if (!appModels.isEmpty()) {
			appModels.pop();
		}
	}

	public void clear() {
		appModels.clear();
	}
}
