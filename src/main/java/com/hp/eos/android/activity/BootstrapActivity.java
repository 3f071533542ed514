/*
 * Boots the runtime from the launcher: it configures LuaState networking, shows a splash, loads
 * app.properties and starts RuntimeContext, then hands over to a page activity. The config either
 * loads straight away or, when the runtime switch is on, comes from a dialog where the user picks
 * an environment and may wipe its storage before starting. As RuntimeContext's listener it
 * registers the named native services in onInitialize, runs subclass hooks in a fixed order, and
 * on onSystemStart replaces itself with the page activity. Start-up errors show a blocking alert
 * that ends the process.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_ContactsServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_DocumentPreviewServiceImpl;
import com.hp.eos.android.service.LUA_EmailServiceImpl;
import com.hp.eos.android.service.LUA_FileService;
import com.hp.eos.android.service.LUA_ImageServiceImpl;
import com.hp.eos.android.service.LUA_LocalNotificationService;
import com.hp.eos.android.service.LUA_LocationServiceImpl;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.android.service.LUA_PresentationService;
import com.hp.eos.android.service.LUA_ZBarService;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class BootstrapActivity extends Activity implements RuntimeContext.RuntimeContextListener,
        RuntimeContext.InitializeListener, ProgressMonitor {

    private static final String TAG = BootstrapActivity.class.getSimpleName();

    /**
     * Set by finish() and read by onDestroy to skip a second finish; being static, it stays true
     * for later instances in the same process.
     */
    static boolean isfinish = false;

    /**
     * The environment chooser; it is null unless askForEnv ran, which is why onSystemStop and
     * onDestroy check it before dismissing.
     */
    public Dialog dialog;

    BroadcastReceiver batteryLevelReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // A missing proxy port is passed as 0; a non-numeric value makes parseInt throw
        // NumberFormatException out of onCreate.
        LuaState.setProxy(proxyHost, proxyPort == null ? 0 : Integer.parseInt(proxyPort));
        LuaState.setGlobalVerbose(true);

        // Read the system DNS servers through the hidden SystemProperties API
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            ArrayList<String> servers = new ArrayList<String>();
            for (String name : new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"}) {
                String value = (String) get.invoke(null, name);
                // Blank values and duplicates are dropped: if net.dns1 and net.dns2 both read x
                // and the rest are empty, setDNSServers gets "x"; with distinct values a and b it
                // gets "a,b".
                if (value != null && !"".equals(value) && !servers.contains(value)) {
                    servers.add(value);
                }
            }
            if (servers.size() > 0) {
                LuaState.setDNSServers(StringUtils.join(servers, ","));
            }
        } catch (Exception e) {
            // Any reflection failure is printed and the DNS list stays unset; start-up continues.
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        // A root activity already exists, so the runtime is already up and this instance closes
        // instead of booting again.
        if (RuntimeContext.getRootActivity() != null) {
            finish();
        }
        else{
            // This must come before setContentView below, because Android throws if a window
            // feature is requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            RuntimeContext.setCurrentActivity(this);

            RuntimeContext.init(getApplicationContext());
            // Records the launch orientation as the default in SystemConfig before any config is
            // loaded.
            SystemConfig.DEFAULT_CONFIG_ORIENTATION = getResources().getConfiguration().orientation;

            getWindow().setFormat(PixelFormat.RGB_565);
            RelativeLayout layout = new RelativeLayout(this);
            setContentView(layout);
            setBackground(layout);

            // Hiding the navigation bar is applied only on API levels above 14.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            SystemConfig systemConfig;

            try{
                systemConfig = loadSystemConfig(getAssets());
            } catch (InitializeException ex){
                // On a config failure the error alert is shown, and the listener, the runtime
                // start and the battery receiver are all skipped.
                onInitializeException(ex);
                return;
            }

            // The listener is added before any start, so onSystemStart and onSystemStop reach this
            // activity, including after a start triggered from the environment dialog.
            RuntimeContext.addListener(this);

            // A null config means the environment chooser is showing; its buttons start the
            // runtime instead.
            if (systemConfig != null) {
                RuntimeContext.start(getApplicationContext(), this, this);
            }

            /**
             * Add the BroadcastReceiver to Receive the battery's level
             */
            batteryLevel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is consumed, so the user cannot leave during boot; repeated
        // key events fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the SystemConfig for the "default" environment, or null after opening the chooser; a
     * missing or unreadable app.properties becomes an InitializeException carrying the localized
     * boot_error_property_notfound text.
     */
    private SystemConfig loadSystemConfig(AssetManager am)
            throws InitializeException {
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = am.open("app.properties");
            properties.load(is);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", ex);
            throw new InitializeException(
                    RuntimeContext.getString("boot_error_property_notfound"));
        } finally {
            // Runs on every path; closeQuietly also accepts the null left when open failed.
            IOUtils.closeQuietly(is);
        }

        // The runtime key defaults to off, so only an explicit runtime=on shows the chooser.
        if ("on".equals(properties.getProperty("runtime", "off"))) {
            List<String> envs = new ArrayList<String>();
            // Example: with only runtime.test=Test set, the list holds default=Default and
            // test=Test; if runtime.default is set, its own label is used instead of the built-in
            // Default. Entry order follows the Properties key set, not the file order.
            if (!properties.containsKey("runtime.default")) {
                envs.add("default=Default");
            }

            for (Object propKey : properties.keySet()) {
                String key = (String) propKey;
                if (key.startsWith("runtime.")) {
                    String env = key.substring("runtime.".length());
                    // A bare "runtime." key gives an empty id and is skipped; the key "runtime"
                    // itself lacks the dot and never matches.
                    if (StringUtils.isNotEmpty(env)) {
                        envs.add(env + "=" + properties.getProperty(key));
                    }
                }
            }

            askForEnv(properties, envs);

            return null;
        } else {
            return SystemConfig.load("default", properties);
        }
    }

    /**
     * Builds one button per "id=label" entry; the label is shown and the id goes to
     * SystemConfig.load. The dialog is not cancelable, so the user must pick one.
     */
    private void askForEnv(final Properties properties, List<String> envs) {
        dialog = new Dialog(this);
        dialog.setTitle(RuntimeContext.getString("boot_dialog_choise_title"));

        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(10, 10, 10, 10);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        for (final String env : envs) {
            Button btn = new Button(this);
            btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // For "test=Test" the button reads Test and a click loads environment test.
            btn.setText(StringUtils.substringAfter(env, "="));

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SystemConfig config;
                    try {
                        config = SystemConfig.load(
                                StringUtils.substringBefore(env, "="),
                                properties);
                    } catch (InitializeException e1) {
                        // A config that fails to load shows the fatal alert while the chooser, not
                        // yet dismissed, stays behind it.
                        onInitializeException(e1);
                        return;
                    }

                    // One start action serves both the cancel button and the end of cleaning, so
                    // the runtime starts whichever answer the user gives.
                    final DialogInterface.OnClickListener doStart = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RuntimeContext
                                    .start(getApplicationContext(), BootstrapActivity.this,
                                            BootstrapActivity.this);
                        }
                    };

                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                            BootstrapActivity.this)
                            .setTitle(
                                    RuntimeContext
                                            .getString("boot_dialog_clean_title"))
                            .setPositiveButton(
                                    RuntimeContext
                                            .getString("boot_dialog_clean_lable_sure"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int select) {

                                            File rootBase;
                                            // Cleaning targets the environment's storage home
                                            // under external storage when it is mounted and
                                            // exists, otherwise under the app's files directory.
                                            if (Environment
                                                    .getExternalStorageState()
                                                    .equals(
                                                            Environment.MEDIA_MOUNTED)
                                                    && Environment
                                                    .getExternalStorageDirectory()
                                                    .exists()) {
                                                rootBase = Environment
                                                        .getExternalStorageDirectory();
                                            } else {
                                                rootBase = getFilesDir();
                                            }
                                            File root = new File(rootBase, config
                                                    .getStorageHome());

                                            try {
                                                // A failed delete is ignored and the runtime still
                                                // starts with whatever files remain.
                                                FileUtils.deleteDirectory(root);
                                            } catch (IOException e) {
                                            }

                                            doStart.onClick(dialog, select);
                                        }
                                    });
                    AlertDialog alert = alertBuilder.setNegativeButton(
                            RuntimeContext
                                    .getString("boot_dialog_clean_lable_cancel"),
                            doStart).create();
                    // Not cancelable, so the prompt cannot be dismissed without one of the two
                    // buttons, both of which start the runtime.
                    alert.setCancelable(false);

                    // The chooser closes before the clean prompt opens.
                    dialog.dismiss();
                    alert.show();

                }
            });

            ll.addView(btn);

        }

        dialog.setContentView(ll);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The splash and logo drawables are looked up by name at run time from this package; the logo
     * is centered horizontally at the top of the layout.
     */
    protected void setBackground(RelativeLayout layout) {
        layout.setBackgroundResource(getResources().getIdentifier("splash",
                "drawable", this.getPackageName()));

        ImageView view = new ImageView(layout.getContext());
        view.setBackgroundResource(getResources().getIdentifier("logo",
                "drawable", this.getPackageName()));

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(view, relParams);

    }


    /**
     * Called by RuntimeContext during start. The names given here are the keys
     * ESRegistry.getService uses; for example, EOSApplication fetches "beacon". initialEnvironment
     * runs first and installResources last.
     */
    public void onInitialize() throws InitializeException {
        final GlobalSandbox context = GlobalSandbox.sandbox();
        initialEnvironment(context);
        ESRegistry.getInstance().registerService("documentpreview", LUA_DocumentPreviewServiceImpl.class, getApplicationContext());
        ESRegistry.getInstance().registerService("location", LUA_LocationServiceImpl.class, getApplicationContext());
        ESRegistry.getInstance().registerService("email", LUA_EmailServiceImpl.class, getApplicationContext());
        ESRegistry.getInstance().registerService("contacts", LUA_ContactsServiceImpl.class, getApplicationContext());
        ESRegistry.getInstance().registerService("photo", LUA_PhotoServiceImpl.class, getApplicationContext());
        ESRegistry.getInstance().registerService("image", LUA_ImageServiceImpl.class, getApplicationContext());
        ESRegistry.getInstance().registerService("file", LUA_FileService.class, getApplicationContext());
        ESRegistry.getInstance().registerService("localnotification", LUA_LocalNotificationService.class, getApplicationContext());
        ESRegistry.getInstance().registerService("screen", LUA_PresentationService.class, getApplicationContext());
        ESRegistry.getInstance().registerService("beacon", LUA_BeaconService.class, getApplicationContext());
        ESRegistry.getInstance().registerService("zbar", LUA_ZBarService.class, getApplicationContext());
        // The weixin service is loaded by class name only when a subclass returns an app id; if
        // the class is absent, the error is printed and boot continues without it.
        String wxAppid = getWeixinID();
        if(wxAppid != null){
            try {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Class<IService> cls = (Class<IService>) Class.forName("com.hp.eos.android.service.LUA_WeixinService");
                ESRegistry.getInstance().registerService("weixin", cls, getApplicationContext(), wxAppid);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        registerWidgets();
        registerGlobalServices(context);
        installResources();
    }

    protected String getWeixinID(){
        // Returning null, as here, skips the weixin registration.
        return null;
    }

    /**
     * Empty hooks for subclasses; each may throw InitializeException to stop start-up.
     */
    protected void initialEnvironment(GlobalSandbox context)
            throws InitializeException {

    }

    protected void registerWidgets() throws InitializeException {

    }

    protected void registerGlobalServices(GlobalSandbox context)
            throws InitializeException {

    }

    protected void installResources() throws InitializeException {

    }

    @Override
    public void onInitializeException(final InitializeException error) {
        final String message = error.getLocalizedMessage();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(BootstrapActivity.this);
                alert.setCancelable(false).create();
                alert.setTitle("Error");
                alert.setMessage(message);
                alert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                BootstrapActivity.this.finish();
                                System.exit(0);
                            }
                        });
                alert.show();
            }
        });

    }

    @Override
    public void beforeInstallBuiltInApps() {

    }

    @Override
    public void afterInstallBuiltInApps() {

    }

    @Override
    public void onSystemStart() {
        // Removed first so no further runtime events reach this activity once it hands over.
        RuntimeContext.removeListener(this);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                BootstrapActivity.this.startActivity();
            }
        });
    }



    /**
     * Reuses the launching intent with a new target class, so its action, data and extras reach
     * the page activity; this activity then finishes so it does not stay behind the page activity.
     */
    public void startActivity() {
        Intent intent = getIntent();
        intent.setClass(this, getPageActivity());

        startActivity(intent);
        finish();
        // Both animation ids are resolved by name; getIdentifier returns 0 for an unknown name,
        // and 0 means no animation.
        overridePendingTransition(getResources().getIdentifier("eos_no_animation", "anim", this.getPackageName()), getResources().getIdentifier("eos_no_animation", "anim", this.getPackageName()));

    }

    @Override
    public void onSystemStop() {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        this.finish();
        System.exit(0);
    }

    /**
     * Subclasses override this to choose the page container opened after start.
     */
    protected Class<? extends PageContainerActivity> getPageActivity() {

        return PageContainerActivity.class;
    }

    @Override
    public void init(long max) {

    }

    @Override
    public void init(long max, long value) {

    }

    @Override
    public long perform(long value) {
        return 0;
    }

    @Override
    public void done() {

    }

    @Override
    public void cancel() {

    }

    @Override
    protected void onDestroy() {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
        // If finish() has not run yet, it is called here, so the static flag is also set when the
        // system destroys the activity.
        if(!isfinish){
            this.finish();
        }
    }

    @Override
    public void finish() {
        isfinish = true;
        super.finish();
    }

    /**
     * Get the battery's level
     */
    private void batteryLevel() {
        // The receiver unregisters itself on its first broadcast, so the battery level is read
        // once per boot.
        batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                // The level becomes a percentage: a raw value of 45 on a scale of 50 gives 90. A
                // missing extra leaves -1, which is stored as the string "-1".
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                LUA_DeviceInfoService.batteryLevel = level + "";
            }
        };

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver normally fires right after
        // registration with the current battery state.
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }
}
