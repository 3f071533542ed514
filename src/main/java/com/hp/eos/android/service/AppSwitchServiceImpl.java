/*
 * Turns app and page switching requests into Action objects or pop calls on the root
 * PageContainerActivity, and always posts the work to the UI thread. switchApp and switchPage push
 * an Action marked finish; pushApp pushes one without finish that carries both the app and page
 * IDs. The pop methods pick which pop to call from the fields of the AppContext.
 */
package com.hp.eos.android.service;

import android.app.Activity;

import com.hp.eos.android.activity.PageContainer;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;

/**
 * @see AppSwitchService
 */
class AppSwitchServiceImpl implements AppSwitchService {
    private String TAG = getClass().getName();

    @Override
    public void switchApp(AppContext appContext) {
        // Sets finish with only the app ID; the page ID is left unset.
        final Action action = new Action();
        action.setApplicationId(appContext.getAppId());
        action.setFinish(true);
        action.setAppContext(appContext);
        RuntimeContext.runOnUiThread(new Runnable() {
            public void run() {
                RuntimeContext.getRootActivity().push(action);
            }
        });
    }

    @Override
    public void pushApp(AppContext appContext) {
        final Action action = new Action();
        action.setApplicationId(appContext.getAppId());
        action.setPageId(appContext.getPageId());
        action.setAppContext(appContext);
        final PageContainer container;

        // Every branch ends at the root activity. The container is captured now, on the calling
        // thread, while the other methods read the root activity inside the posted task.
        if (appContext.getSandbox() != null) {
            Activity a = RuntimeContext.getRootActivity();
            if (a instanceof PageContainer) {
                container = (PageContainer) a;
            } else {
                container = RuntimeContext.getRootActivity();
            }
        } else {
            container = RuntimeContext.getRootActivity();
        }
        RuntimeContext.runOnUiThread(new Runnable() {
            public void run() {
                container.push(action);
            }
        });
    }

    @Override
    public void popApp(final AppContext context) {
        // A null app ID pops the top entry; otherwise the pop is by app ID.
        if (context.getAppId() == null) {
            RuntimeContext.runOnUiThread(new Runnable() {
                public void run() {
                    RuntimeContext.getRootActivity().pop();
                }
            });
        } else {

            RuntimeContext.runOnUiThread(new Runnable() {
                public void run() {
                    RuntimeContext.getRootActivity().pop(context.getAppId());
                }
            });

        }
    }

    @Override
    public void popPage(final AppContext context) {
        RuntimeContext.runOnUiThread(new Runnable() {
            public void run() {
                PageContainerActivity containerActivity = RuntimeContext.getRootActivity();
                // toTop takes precedence over pageId; when neither is set, a single plain pop
                // happens.
                if (context.isToTop()) {
                    containerActivity.pop(context.isToTop());
                } else if (context.getPageId() != null) {
                    containerActivity.popPage(context.getPageId());
                } else {
                    containerActivity.pop();
                }
            }
        });
    }

    @Override
    public void switchPage(AppContext appContext) {
        // Sets only the page ID, not the app ID, and marks the action as finish.
        final Action action = new Action();
        action.setPageId(appContext.getPageId());
        action.setFinish(true);
        action.setAppContext(appContext);
        RuntimeContext.runOnUiThread(new Runnable() {
            public void run() {
                RuntimeContext.getRootActivity().push(action);
            }
        });

    }

}
