/*
 * Hosts one page of the current app in a support Fragment. onCreateView builds a PagePanel from
 * the model peeked from the current app's page models, gives it context and activity, calls
 * onCreated and wraps its view in a FrameLayout kept for later view recreation. The isPause flag
 * pairs onFront (sent from onViewCreated or onAttach) with onBackend (sent from onPause), so each
 * fires once per visible span. onDestroy destroys the page, detaches the container from the
 * activity root and clears its images. A single stored callback receives activity results.
 */
package com.hp.eos.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

public class NormalFragment extends Fragment {

    private String TAG = getClass().getName();

    private ApplicationModelManager modelManager = ApplicationModelManager
            .getInstance();

    private PagePanel pagePanel;
    /**
     * Non-null once the page is built; it is returned again instead of rebuilding the page.
     */
    FrameLayout mContainer;
    RelativeLayout mParent;

    /**
     * Starts true so the first onViewCreated or onAttach sends onFront.
     */
    private boolean isPause = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Looked up by ROOT_ID in the host activity and used only in onDestroy; if the lookup
        // yields null, removal is skipped.
        mParent = ((RelativeLayout) getActivity().findViewById(PageContainerActivity.ROOT_ID));

        if (mContainer == null) {
            // A restored state or no current app yields an empty placeholder view with pagePanel
            // left null, so every later lifecycle call skips the page.
            if (savedInstanceState == null && modelManager.currentApp() != null) {
                PageModel pageModel = modelManager.currentApp().getPageModels()
                        .peek();
                long time = System.currentTimeMillis();

                if (savedInstanceState == null) {
                    AppSandbox appSandbox = GlobalSandbox.sandbox()
                            .getAppSandbox(pageModel.getAppModel().getId());

                    pagePanel = WidgetFactory.createPage(pageModel, appSandbox);
                } else {
                    pagePanel = WidgetFactory
                            .createPage(
                                    (PageModel) savedInstanceState
                                            .get(PageModel.KEY),
                                    null);

                }

                pagePanel.setContext(pageModel.getAppContext());
                // Assumes the inflater's context is the hosting Activity.
                pagePanel.setActivity((Activity) inflater.getContext());
                pagePanel.onCreated();

                Log.i("frag_controll",
                        pageModel.getId() + "----onCreate:use time"
                                + (System.currentTimeMillis() - time));
                mContainer = new FrameLayout(inflater.getContext());
                mContainer.addView(pagePanel.getView());
            } else {
                return new View(inflater.getContext());
            }
        } else {
            // A view can have only one parent, so the reused container is detached before it is
            // returned again.
            FrameLayout parent = (FrameLayout) mContainer.getParent();
            if (parent != null) {
                parent.removeView(mContainer);
            }
        }

        return mContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pagePanel != null && isPause) {
            isPause = false;
            pagePanel.onFront();
            Log.i("frag_controll", "onFront:" + this);
            // once the shown page has nothing more to do
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    pagePanel.onIdle();
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // On first attach pagePanel is still null, since onCreateView comes later; this applies
        // only to a panel kept from before or set through setPagePanel.
        if (pagePanel != null && isPause) {
            isPause = false;
            pagePanel.onFront();
            Log.i("frag_controll", "onFront:" + this);
        }

        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends onBackend only after a matching onFront, then re-arms the flag.
        if (pagePanel != null && !isPause) {
            pagePanel.onBackend();
            isPause = true;
            Log.i("frag_controll", "onBackend:" + this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("frag_controll", "onDestroy:" + this);

        if (pagePanel != null) {
            pagePanel.onDestroy();
        }
        if (mParent != null && mContainer != null) {
            mParent.removeView(mContainer);
            // Called after removal so the detached views drop their bitmaps and backgrounds.
            removeAllImage(mContainer);
            mContainer = null;
        }
        System.gc();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Recurses through groups, but only leaf views lose their backgrounds; a group's own
     * background is left alone, and ImageViews also lose their bitmap.
     */
    public void removeAllImage(View v) {
        if (v != null) {
            if (v instanceof ViewGroup) {
                int count = ((ViewGroup) v).getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = ((ViewGroup) v).getChildAt(i);

                    if (child instanceof ViewGroup) {
                        removeAllImage(child);
                    } else {
                        if (child instanceof ImageView) {
                            ((ImageView) child).setImageBitmap(null);
                        }
                        child.setBackgroundDrawable(null);
                    }
                }
            } else {
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageBitmap(null);
                }
                v.setBackgroundDrawable(null);
            }
        }
    }

    public PagePanel getPagePanel() {
        return pagePanel;
    }

    public void setPagePanel(PagePanel pagePanel) {
        this.pagePanel = pagePanel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever the requestCode, to the callback from the latest
        // startActivityForResult call. A newer request replaces the earlier callback.
        if (pageActivityIntentCallBack != null) {
            pageActivityIntentCallBack.onResult(requestCode, resultCode, data);
        }
        Log.d(TAG, "unregist a callback:" + pageActivityIntentCallBack);
    }

    private PageContainerActivity.PageActivityIntentCallback pageActivityIntentCallBack;

    public void startActivityForResult(Intent intent, int requestCode,
            PageContainerActivity.PageActivityIntentCallback pageActivityIntentCallBack) {
        this.pageActivityIntentCallBack = pageActivityIntentCallBack;
        Log.d(TAG, "regist a callback:" + pageActivityIntentCallBack);
        super.startActivityForResult(intent, requestCode);
    }
}
