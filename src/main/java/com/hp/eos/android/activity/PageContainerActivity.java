/*
 * Hosts every page of the running apps as a fragment inside one root layout, keeping the fragments
 * in step with the app and page stacks held by ApplicationModelManager. onCreate builds the layout
 * and animation tables, registers this activity with RuntimeContext, pushes the boot app and
 * forwards any push payload. push adds a page to the current app or switches to another app, and
 * the pop methods unwind those stacks, removing fragments and reattaching the new top page. Each
 * navigation call builds one FragmentTransaction with custom animations and commits it allowing
 * state loss. Lifecycle callbacks and the back key turn into sandbox events or page navigation,
 * most of them on worker threads.
 */
package com.hp.eos.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.deamon.BackgroundIconService;
import com.hp.eos.android.event.ShakeListener;
import com.hp.eos.android.event.notification.EventConstants;
import com.hp.eos.android.event.notification.HandleAppProcessesEvent;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.event.notification.ShakeEvent;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.RootLayout;
import com.hp.eos.android.widget.WebViewWidget;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

@SuppressLint("NewApi")
public class PageContainerActivity extends FragmentActivity implements
                PageContainer {

        public static final String USERID_KEY = "userid_key";

        /**
         * View id given to the root layout in onCreate; addFragment puts every fragment into the
         * container with this id, so the two must stay equal.
         */
        public static final int ROOT_ID = 19099990;

        /**
         * Starts at construction time, so a back press on the root page within three seconds of
         * the activity's creation exits at once rather than showing the toast.
         */
        private Date lastBackClickTime = new Date();

        private String TAG = getClass().getSimpleName();

        /**
         * Singleton holding the stack of app models, each with its own stack of page models;
         * onKeyDown reaches the same instance through getInstance().
         */
        private  ApplicationModelManager modelManager = ApplicationModelManager.getInstance();

        public RootLayout root;

        /**
         * Assigned only in the else branch of onCreate; every navigation method uses it, so none
         * of them may run before that.
         */
        public FragmentManager fragmentManger;

        /**
         * Static, and created last in onCreate on the main thread, so it is null until the first
         * such onCreate finishes and its posts run on the main thread.
         */
        public static Handler utilsHandler;

        /**
         * Fragment last added or attached by addFragment; addFragment detaches it when a page with
         * another tag is shown, and removeFragment clears it when it is removed.
         */
        Fragment oldFragment;

        /**
         * getIdentifier returns 0 when no anim resource of that name exists in this package.
         */
        public int getAnimId(String name) {
                return this.getResources()
                                .getIdentifier(name, "anim", getPackageName());
        }

        @SuppressLint("NewApi")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // A window feature must be requested before content is set, hence before
                // super.onCreate and setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
                // A saved state without a RuntimeContext means fragments would be restored with no
                // models behind them; relaunching through the launch intent and finishing starts
                // from scratch instead.
                if (savedInstanceState != null && RuntimeContext.getContext() == null) {
                        Intent intent = getPackageManager()
                                        .getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                } else {
                        // Index is the Action type: 0 pairs the alpha fade, 1 slides in from the
                        // right, 2 from the left; in and out arrays must keep the same order, and
                        // the pop methods always use index 0.
                        anims_in = new int[] { getAnimId("eos_fragment_in_alpha"),
                                        getAnimId("eos_in_from_right"), getAnimId("eos_in_from_left") };
                        anims_out = new int[] { getAnimId("eos_fragment_out_alpha"),
                                        getAnimId("eos_out_from_right"), getAnimId("eos_out_from_left") };
                        // Volume keys adjust the music stream while this activity has focus.
                        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                        fragmentManger = this.getSupportFragmentManager();
                        root = new RootLayout(PageContainerActivity.this);
                        setContentView(root);
                        root.setId(ROOT_ID);
                        // Set before bootstrap(), so the root activity is already registered when
                        // the first page is pushed.
                        RuntimeContext.setRootActivity(PageContainerActivity.this);
                        // 启动默认app
                        bootstrap();
                        // the app's icon shows while the app is in the background
                        startService(new Intent(this, BackgroundIconService.class));

                        // 接收推送内容
                        final Serializable value = getIntent().getSerializableExtra("body");
                        // The payload from the "body" extra is stored in the global sandbox, then
                        // sent as a PushNotificationEvent holding its string form on a new thread
                        // so onCreate does not wait for listeners.
                        if (value != null) {
                                GlobalSandbox.sandbox().put("notification_data", value);
                                // dispatch the notification data
                                new Thread() {
                                        @Override
                                        public void run() {
                                                PushNotificationEvent event = new PushNotificationEvent(
                                                                String.valueOf(value));
                                                GlobalSandbox.sandbox().dispatchEvent(event);
                                        }
                                }.start();
                        }

                        // Created on the main thread, after bootstrap and the notification
                        // dispatch.
                        utilsHandler = new Handler();
                }
        }

        /**
         * Only the application id is set, so push treats this as an app switch unless the current
         * app already has that id.
         */
        private void bootstrap() {
                Action action = new Action();
                action.setApplicationId(boot());
                push(action);
        }

        /**
         * Shows the page named by the action: either a page change inside the current app or a
         * switch to another app, with action.isFinish() dropping the current page or app. Model
         * stacks are updated first, then fragments are removed, added or a tab activity started,
         * all in one transaction. Synchronized on the activity, so two pushes never interleave
         * their stack changes.
         */
        @Override
        public synchronized void push(Action action) {
                FragmentTransaction ft = fragmentManger.beginTransaction();
                int type = action.getType();
                // A type outside 0..2, e.g. -1, leaves the default transition.
                if (type>=0 && type < anims_in.length) {
                        ft.setCustomAnimations(anims_in[type], anims_out[type]);
                }
                ApplicationModel curModel = modelManager.currentApp();
                PageModel pageModel = new PageModel(action.getPageId());
                pageModel.setAppContext(action.getAppContext());
                // 判断是否是page转换
                boolean isPageTransform = false;
                // Page change when the action names the current app, or names no app at all.
                // Example: current app "crm"; action app "crm" or "" is a page change, action app
                // "mail" is an app switch.
                if (curModel != null) {
                        if (StringUtils.isNotEmpty(curModel.getId())
                                        && StringUtils.isNotEmpty(action.getApplicationId())
                                        && curModel.getId().equals(action.getApplicationId())) {
                                isPageTransform = true;
                        }
                }
                if (StringUtils.isEmpty(action.getApplicationId())) {
                        isPageTransform = true;
                }
                // 页面转换创建的fragment集合
                Stack<PageModel> fragmentsTemp = new Stack<PageModel>();
                if (isPageTransform) {
                        // With finish, the new page replaces the top page: the old one leaves the
                        // stack before the new one is pushed, so back never returns to it.
                        if (action.isFinish()) {
                                PageModel popModel = curModel.getPageModels().pop();
                                fragmentsTemp.add(popModel);
                        } 
                        pageModel.setAppModel(curModel);
                        modelManager.pushPage(pageModel);
                } else {
                        // 判断沙盒是否存在，不存在直接跳出本次操作
                        if (GlobalSandbox.sandbox().getAppSandbox(
                                        action.getApplicationId()) == null) {
                                Log.e(TAG, "there is no app named "
                                                + action.getApplicationId());
                                return;
                        }
                        // finish上一个app所有的activity
                        if (action.isFinish()) {
                                modelManager.popApp();
                        }
                        // A new ApplicationModel is built for every app switch.
                        ApplicationModel appModel = new ApplicationModel(
                                        action.getApplicationId());
                        pageModel.setAppModel(appModel);
                        modelManager.pushApp(pageModel);
                }
                // Runs after the page is linked to its app model and pushed onto the stacks.
                WidgetFactory.fillPageModel(pageModel);

                // app切换清除上个app的activity
                if (!isPageTransform && action.isFinish()) {
                        for (PageModel pm : curModel.getPageModels()) {
                                Log.i("frag_controll", "push destroy activity 4=====" + pm.toString());
                                removeFragment(pm.toString(), ft);
                        }
                }
                // Removes the fragment of the page popped from the current app at the start of a
                // finishing page change.
                if (action.isFinish() && isPageTransform) {
                        for (PageModel pm : fragmentsTemp) {
                                Log.i("frag_controll", "push destroy activity 5=====" + pm.toString());
                                removeFragment(pm.toString(), ft);
                        }
                }
                // 处理app内切换的fragment状态; a page of tabs shows in its tab host instead
                if (pageModel.isTab()) {
                        startActivity(new Intent(this, pageModel.getMetroTabPageModel() != null
                                        ? MetroTabActivity.class : TabActivity.class));
                } else {
                        addFragment(pageModel.toString(), ft);
                }
                // commitAllowingStateLoss lets navigation go through even after the activity has
                // saved its state; such a change can be lost if the activity is then recreated.
                ft.commitAllowingStateLoss();
        }

        /**
         * Detaching rather than removing the previous fragment keeps its instance, so going back
         * can reattach it. Example: A shown (oldFragment A), push B: A detached, B added,
         * oldFragment B; pop B: removeFragment clears oldFragment, A is found detached and
         * reattached, oldFragment A.
         */
        public void addFragment(String tag, FragmentTransaction ft) {
                Fragment fragment = fragmentManger.findFragmentByTag(tag);
                // Detaches the previous fragment only if the manager still holds it under its tag,
                // it differs from the requested page and it is not already detached.
                if (oldFragment != null
                                && fragmentManger.findFragmentByTag(oldFragment.getTag()) != null
                                && !tag.equals(oldFragment.getTag()) && !oldFragment.isDetached()) {
                        Log.i("frag_controll", "DetachedFragment------------->" + oldFragment.getTag());
                        ft.detach(oldFragment);
                }
                // findFragmentByTag sees committed fragments only; an existing fragment that is
                // not detached is left as it is and oldFragment stays unchanged.
                if (fragment != null) {
                        Log.i("frag_controll", "attachFragment-----" + fragment.isDetached() + "-------->" + tag);
                        if (fragment.isDetached()) {
                                oldFragment = fragment;
                                ft.attach(fragment);
                        }
                } else {
                        Log.i("frag_controll", "addFragment------------->" + tag);
                        fragment = new NormalFragment();
                        oldFragment = fragment;
                        ft.add(ROOT_ID, fragment, tag);
                }
        }

        /**
         * Clearing oldFragment when it is the one removed keeps addFragment from detaching a
         * fragment this transaction removes.
         */
        public void removeFragment(String tag, FragmentTransaction ft) {
                Fragment fragment = fragmentManger.findFragmentByTag(tag);
                if (fragment != null) {
                        Log.i("frag_controll", "removeFragment------------->" + tag);
                        if (oldFragment == fragment)
                                oldFragment = null;
                        ft.remove(fragment);
                }
        }

        /**
         * Detach drops the fragment's view but keeps it in the manager, so addFragment can attach
         * it again by tag; oldFragment is not touched.
         */
        public void hideFragment(String tag, FragmentTransaction ft) {
                Fragment fragment = fragmentManger.findFragmentByTag(tag);
                if (fragment != null && !fragment.isDetached()) {
                        Log.i("frag_controll", "hideFragment------------->" + tag);
                        ft.detach(fragment);
                }
        }

        /**
         * Created once in onResume, stopped and set to null in onDestroy.
         */
        public ShakeListener mShakeListener = null;

        /**
         * Goes back one page. With one app and one page, the page and app are popped and the
         * activity finishes; with more pages, the top page's fragment is removed and the new top
         * page shown. With several apps, an app whose last page is popped is itself popped and the
         * previous app's top page shown. With no apps only an empty transaction is committed.
         */
        @Override
        public void pop() {
                // Cleared by every pop variant; only pop(boolean) and popPage set it again.
                current = "";
                FragmentTransaction ft = fragmentManger.beginTransaction();
                ft.setCustomAnimations(anims_in[0], anims_out[0]);
                Log.i("frag_controll", "--------->pop");
                if (modelManager.appCount() == 1) {
                        ApplicationModel curModel = modelManager.currentApp();
                        if (curModel.getPageModels().size() == 1) {
                                // destroy current page
                                curModel.getPageModels().pop();
                                modelManager.popApp();
                                finish();
                        } else if (curModel.getPageModels().size() > 1) {
                                PageModel pop = curModel.getPageModels().pop();
                                PageModel next = curModel.getPageModels().peek();
                                Log.i("frag_controll", "pop and destroyed activity 3=====" + pop.toString());
                                removeFragment(pop.toString(), ft);
                                // A tab page gets no fragment, since push shows it in a tab
                                // activity instead.
                                if (!next.isTab())
                                        addFragment(next.toString(), ft);
                        }
                } else if (modelManager.appCount() > 1) {
                        ApplicationModel curModel = modelManager.currentApp();
                        if (curModel.getPageModels().size() > 1) {
                                PageModel pop = curModel.getPageModels().pop();
                                PageModel next = curModel.getPageModels().peek();
                                removeFragment(pop.toString(), ft);
                                Log.i("frag_controll", "pop and destroyed activity 2=====" + pop.toString());
                                if (!next.isTab())
                                        addFragment(next.toString(), ft);
                        } else {
                                PageModel pop = curModel.getPageModels().pop();
                                modelManager.popApp();
                                ApplicationModel aModel = modelManager.currentApp();
                                PageModel next = aModel.getPageModels().peek();
                                removeFragment(pop.toString(), ft);
                                Log.i("frag_controll", "pop and destroyed activity " + pop.toString());
                                if (!next.isTab())
                                        addFragment(next.toString(), ft);
                        }
                }
                ft.commitAllowingStateLoss();
        }
        
        /**
         * Like pop(), but acts only when more than one app is open. When the current app has more
         * pages, it removes the top page's fragment without showing the next one; that suffices
         * inside the loop of pop(String), which only stops after an app change, and that branch
         * does show the next top page.
         */
        public void popApp() {
                current = "";
                FragmentTransaction ft = fragmentManger.beginTransaction();
                ft.setCustomAnimations(anims_in[0], anims_out[0]);
                Log.i("frag_controll", "--------->pop");
                if (modelManager.appCount() > 1) {
                        ApplicationModel curModel = modelManager.currentApp();
                        if (curModel.getPageModels().size() > 1) {
                                PageModel pop = curModel.getPageModels().pop();
                                removeFragment(pop.toString(), ft);
                        } else {
                                PageModel pop = curModel.getPageModels().pop();
                                modelManager.popApp();
                                ApplicationModel aModel = modelManager.currentApp();
                                PageModel next = aModel.getPageModels().peek();
                                removeFragment(pop.toString(), ft);
                                Log.i("frag_controll", "pop and destroyed activity " + pop.toString());
                                if (!next.isTab())
                                        addFragment(next.toString(), ft);
                        }
                }
                ft.commitAllowingStateLoss();
        }

        /**
         * App id followed by page id of the page that pop(boolean) or popPage last returned to,
         * e.g. app "crm" and page "home" give "crmhome"; empty after the other pops.
         */
        public String current = "";

        @Override
        public void pop(String appId) {
                current = "";
                if (StringUtils.isEmpty(appId)) return;
                // Unwinds one page per popApp call until the named app is current, or only one
                // app is left, which popApp leaves.
                while (modelManager.currentApp() != null && modelManager.appCount() > 1
                                && !modelManager.currentApp().getId().equals(appId)) {
                        popApp();
                }
        }

        /**
         * With isRoot, goes back to the first page of the current app, removing all other pages'
         * fragments in one transaction; otherwise behaves as pop().
         */
        public void pop(boolean isRoot) {
                // destroy current page
                if (isRoot) {
                        FragmentTransaction ft = fragmentManger.beginTransaction();
                        ft.setCustomAnimations(anims_in[0], anims_out[0]);
                        Stack<PageModel> models = modelManager.currentApp()
                                        .getPageModels();
                        Stack<PageModel> pops = new Stack<PageModel>();
                        // Leaves only the bottom page, e.g. [home, list, detail] pops detail and
                        // list.
                        while (models.size() > 1) {
                                PageModel model = models.pop();
                                pops.add(model);
                        }
                        // Needs a current app with at least one page; on an empty stack peek
                        // throws EmptyStackException.
                        PageModel root = models.peek();
                        for (PageModel pop : pops) {
                                if (pop == root)
                                        continue;
                                Log.i("frag_controll", "pop and destroyed activity 1=====" + pop.toString());
                                removeFragment(pop.toString(), ft);
                        }
                        current = root.getAppModel().getId()+root.getId();
                        addFragment(root.toString(), ft);
                        ft.commitAllowingStateLoss();
                } else {
                        pop();
                }
        }

        /**
         * Unwinds the current app's page stack until the topmost page with the given id is on top,
         * removing the fragments of all pages above it, and shows that page. Example: [home, list,
         * detail], popPage("home") removes detail and list and attaches home; if the page is
         * already on top nothing is popped but it is still attached.
         */
        public void popPage(String page) {
                FragmentTransaction ft = fragmentManger.beginTransaction();
                ft.setCustomAnimations(anims_in[0], anims_out[0]);
                Stack<PageModel> models = modelManager.currentApp()
                                .getPageModels();
                boolean isExist = false;
                // Checking first that the id exists keeps the loop below from popping the stack
                // empty on an unknown id.
                for (PageModel pm : models) {
                        if (pm.getId().equals(page)) {
                                isExist = true;
                                break;
                        }
                }
                if (isExist) {
                        Stack<PageModel> pops = new Stack<PageModel>();
                        PageModel pageModel = models.peek();
                        while(!pageModel.getId().equals(page)) {
                                PageModel model = models.pop();
                                pops.add(model);
                                pageModel = models.peek();
                        }
                        PageModel root = models.peek();
                        for (PageModel pop : pops) {
                                if (pop == root)
                                        continue;
                                Log.i("frag_controll", "pop and destroyed activity 1=====" + pop.toString());
                                removeFragment(pop.toString(), ft);
                        }
                        current = root.getAppModel().getId()+root.getId();
                        addFragment(root.toString(), ft);
                        ft.commitAllowingStateLoss();
                        return;
                }
                // The transaction is dropped uncommitted and the stacks are left as they were.
                Log.e(TAG, "There is no this page. ");
        }

        @Override
        protected void onPause() {
                super.onPause();
        }

        /**
         * Clears every app model before finishing, so all stacks are empty afterwards; pop()
         * relies on this after popping the last page.
         */
        @Override
        public void finish() {
                modelManager.appModels().clear();
                super.finish();
        }

        /**
         * The foreground event is sent on every resume, including the first after onCreate.
         */
        @Override
        protected void onResume() {
                Log.i("frag_controll", "onResume...");
                super.onResume();

                dispatchForegroundOrBackgroundEvent(EventConstants.EventKeyAppOnForegroundEvent);
                // Built only once per activity instance, since onDestroy is the only place that
                // resets the field.
                if (mShakeListener == null) {
                        // dispatch a shake event and pause detection for two seconds after each shake
                        mShakeListener = new ShakeListener(this);
                        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener () {
                                public void onShake()
                                {
                                        mShakeListener.stop();
                                        // The event goes out on its own thread so onShake returns
                                        // at once.
                                        new Thread() {
                                                public void run() {   
                                                        ShakeEvent event = new ShakeEvent(EventConstants.EventKeyShake);
                                                        GlobalSandbox.sandbox().dispatchEvent(event);
                                                };
                                        }.start(); 
                                        new Handler().postDelayed(new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        // not once the activity is destroyed
                                                        if (mShakeListener != null) {
                                                                mShakeListener.start();
                                                        }
                                                    }
                                                }, 2000);
                                }
                        });
                }

        }

        /**
         * When another activity of this app takes the screen, the process is still foreground, so
         * no background event is sent; it goes out only when the app as a whole leaves the
         * foreground.
         */
        @Override
        protected void onStop() {
                Log.i("frag_controll", "onStop...");

                // get the mobile status, to check if the app is in background
                if (!isAppOnForeground()) {
                        Log.i(TAG, "The app is on background...");
                        dispatchForegroundOrBackgroundEvent(EventConstants.EventKeyAppOnBackgroundEvent);
                }
                super.onStop();
        }

        /**
         * Each call starts a new thread, so listeners run off the main thread and two events may
         * be delivered in either order.
         */
        private void dispatchForegroundOrBackgroundEvent(String state) {
                final HandleAppProcessesEvent appProcessesEvent = new HandleAppProcessesEvent(
                                state);
                new Thread() {
                        @Override
                        public void run() {
                                GlobalSandbox.sandbox().dispatchEvent(appProcessesEvent);
                        }
                }.start();
        }

        /**
         * Matches the process named after the package, which on Android is the app's default
         * process; a null process list counts as background.
         */
        private boolean isAppOnForeground() {
                boolean isOnForeground = false;
                ActivityManager activityManager = (ActivityManager) getApplicationContext()
                                .getSystemService(Context.ACTIVITY_SERVICE);
                String packageName = getApplicationContext().getPackageName();
                List<RunningAppProcessInfo> appProcesses = activityManager
                                .getRunningAppProcesses();
                if (appProcesses == null)
                        return isOnForeground;
                for (RunningAppProcessInfo appProcess : appProcesses) {
                        // The name of the process that this object is associated with.
                        if (appProcess.processName.equals(packageName)
                                        && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                isOnForeground = true;
                                break;
                        }
                }
                return isOnForeground;
        }

        /**
         * Empty until onCreate fills them; push's bounds check then skips animations, while the
         * pop methods index [0] directly.
         */
        int[] anims_in = {}, anims_out = {};

        /**
         * the starting up app
         */
        public String boot() {
                // Falls back to the app id "Bootstrap" when no SystemConfig.CURRENT is loaded.
                return SystemConfig.CURRENT == null ? "Bootstrap"
                                : SystemConfig.CURRENT.getAppBootstrap();
        }

        /**
         * Handles only the first back event of a press; repeats from a held key go to super. A
         * fullscreen web video is closed first; on the only page of the only app a double press
         * exits; otherwise the top page's panel gets onNavBack. Every handled back press returns
         * true.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getRepeatCount() == 0) {
                        if (WebViewWidget.xCustomView != null) {
                                WebViewWidget.videoWebChromeclient.onHideCustomView();
                        } else {
                                // peek() on an empty app stack throws EmptyStackException, so this
                                // expects at least one open app.
                                System.out.println(ApplicationModelManager.getInstance()
                                                .appModels().size()
                                                + "====="
                                                + ApplicationModelManager.getInstance().appModels()
                                                                .peek().getPageModels()
                                                                .size());
                                // press the back key twice to quit in the bootstrap page
                                if (ApplicationModelManager.getInstance()
                                                .appModels().size() == 1
                                                && ApplicationModelManager.getInstance()
                                                                .appModels().peek()
                                                                .getPageModels().size() == 1) {
                                        // Example: a press at 10 s shows the toast and stores 10
                                        // s; a press at 12 s (2000 ms, not over 3000) clears the
                                        // models and stops the runtime; a press at 14 s (4000 ms)
                                        // shows the toast again and resets the timer.
                                        Date current = new Date();
                                        long time = current.getTime()
                                                        - lastBackClickTime.getTime();
                                        if (time > 3 * 1000) {
                                                lastBackClickTime = current;
                                                Toast.makeText(
                                                                PageContainerActivity.this,
                                                                RuntimeContext
                                                                                .getString("exit_toast"),
                                                                Toast.LENGTH_SHORT).show();
                                        } else {
                                                ApplicationModelManager.getInstance().clear();
                                                RuntimeContext.stop();
                                        }
                                } else {
                                        // This method pops nothing itself; it runs the panel's
                                        // onNavBack on a worker thread from ThreadPool.
                                        ThreadPool.executeBack(new Runnable() {
                                                @Override
                                                public void run() {
                                                        ApplicationModel currentApp = modelManager.currentApp();
                                                        if (currentApp == null) {
                                                                Log.e(TAG, "modelManager.currentApp() is null");
                                                        } else {
                                                                // The fragment is found under the top page's
                                                                // toString() tag, as addFragment added it, and is
                                                                // cast to the NormalFragment addFragment creates.
                                                                NormalFragment fragment = (NormalFragment) fragmentManger
                                                                                .findFragmentByTag(currentApp
                                                                                                .getPageModels().peek()
                                                                                                .toString());
                                                                // a page that no fragment shows, such as a
                                                                // tab page, has no panel to ask
                                                                if (fragment == null) {
                                                                        Log.e(TAG, "no fragment shows "
                                                                                        + currentApp.getPageModels().peek());
                                                                } else {
                                                                        fragment.getPagePanel().onNavBack();
                                                                }
                                                        }
                                                }
                                        });
                                }
                        }
                        return true;
                }
                return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onDestroy() {
                Log.i("frag_controll", "onDestroy...");
                // Stopping and nulling the listener also keeps the delayed restart posted in
                // onShake from starting it again.
                if (mShakeListener != null) {
                        mShakeListener.stop();
                        mShakeListener = null;
                }

                super.onDestroy();
        }

        /**
         * Holds only the latest callback; onActivityResult leaves it set, so it also receives
         * later results until replaced.
         */
        public PageActivityIntentCallback pageActivityIntentCallback;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (pageActivityIntentCallback != null) {
                        // Every result is forwarded whatever its requestCode; the callback gets
                        // requestCode to tell requests apart.
                        pageActivityIntentCallback.onResult(requestCode, resultCode, data);
                }
                Log.d(TAG, "unregist a callback:" + pageActivityIntentCallback);
        }

        public void startActivityForResult(Intent intent, int requestCode,
                        PageActivityIntentCallback callback) {
                // Stored before the activity starts, so the result is routed to this callback.
                pageActivityIntentCallback = callback;
                Log.d(TAG, "regist a callback:" + callback);
                super.startActivityForResult(intent, requestCode);
        }

        /**
         * Receives the forwarded arguments of onActivityResult unchanged.
         */
        public interface PageActivityIntentCallback {
                void onResult(int requestCode, int resultCode, Intent data);
        }
}
