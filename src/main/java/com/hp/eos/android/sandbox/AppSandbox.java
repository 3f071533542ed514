package com.hp.eos.android.sandbox;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSCollectionHelper;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.AppLifecycle;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.image.BitmapLoadListener;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.LuaHelper;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaJavaClosure;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

/**
 * The sandbox for an individual application.
 * 
 */
public class AppSandbox extends DefaultSandbox implements AppSandboxDelegate {

    private final GlobalSandbox globalSandbox;

    private final Manifest manifest;

    private final File appPath;

    private final File dataPath;

    /**
     * Pages register and unregister themselves through addPageSandbox and removePageSandbox, and
     * destroy empties the list.
     */
    private final List<PageSandbox> pageSandboxs;

    private final LuaState lua;

    private String luaPath;

    private AppLifecycle appLifecycle;

    private final LuaHelper helper;

    public ScreenScale scale;

    /**
     * Absolute folders of the manifest's libraries, refilled by each loadLuaPath call and also
     * placed in the Lua registry under "libraryPaths".
     */
    public final ArrayList<String> libraryPaths = new ArrayList<String>();

    /**
     * Becomes true only once the app's own initialize.lua has been found and run.
     */
    private boolean initialized;

    private boolean loaded;

    /**
     * Tri-state cache: null means the database has not been read yet, so isInstalled queries it at
     * most until it succeeds once.
     */
    private Boolean installed;

    /**
     * Only stored and returned here, through setLuaInitialized and isLuaInitialized.
     */
    private boolean luaInitialized;

    public AppSandbox(GlobalSandbox sandbox, Manifest manifest,
            File appPath, File dataPath) {
        // All four arguments are required, and both folders are created up front so later file
        // lookups have a root to resolve against.
        if (sandbox == null)
            throw new NullArgumentException("sandbox");
        if (manifest == null)
            throw new NullArgumentException("manifest");
        if (appPath == null)
            throw new NullArgumentException("appPath");
        if (dataPath == null)
            throw new NullArgumentException("dataPath");

        this.globalSandbox = sandbox;
        this.manifest = manifest;
        this.appPath = appPath;
        this.appPath.mkdirs();
        this.dataPath = dataPath;
        this.dataPath.mkdirs();

        this.pageSandboxs = new ArrayList<PageSandbox>(4);

        // put metadata into global table
        EOSMap metadata = getMap("metadata");
        // Manifest metadata is converted to EOS values and copied into the sandbox map "metadata";
        // entries whose conversion gives null are left out.
        for (String key : manifest.getMetadata().keySet()) {
            Object value = manifest.getMetadata().get(key);
            Object eosvalue = EOSCollectionHelper.toEOS(value);
            if (eosvalue != null) {
                metadata.put_value(key, eosvalue);
            }
        }

        lua = new LuaState();
        // Paired with the decrRef in destroy, which releases this reference when the sandbox goes
        // away.
        lua.incrRef();
        // Stores the global table under _GA, and creates empty tables bound to _S and ThreadTable.
        lua.getGlobal("_G");
        lua.setGlobal("_GA");
        lua.newTable();
        lua.setGlobal("_S");
        lua.newTable();
        lua.setGlobal("ThreadTable");

        appLifecycle = (AppLifecycle) LuaProxyBuilder
                .buildProxy(AppLifecycle.class, lua, 2);

        // Saves the interpreter's original package.path into _package_path before loadLuaPath
        // appends the app's own search entries to it.
        lua.runBuffer("_package_path = package.path", null);
        luaPath = "";

        helper = new LuaHelper();
        lua.pushGlobalObject("helper", helper);

        // The sandbox itself, the helper and the app-switch service become Lua globals, while the
        // paths and app id go into the registry, not the global table.
        lua.pushGlobalObject("sandbox", this);
        lua.pushGlobalObject("appSwitchService", AppSwitchService.appSwitchService);
        lua.pushRegistyObject("appPath", getAppPath());
        lua.pushRegistyObject("dataPath", getDataPath());
        lua.pushRegistyObject("appId", manifest.getAppId());

        // The search path must be in place before the manifest scripts run, or their require calls
        // could not find the app and library modules.
        loadLuaPath();

        // very important !!!
        // must ensure all libraries load into lua known context before run app scripts.
        for (String script : manifest.getScripts()) {
            runLuaBufferDirect(script);
        }

        // load scale from spec settings
        ScreenScale specScale = null;
        try {
            // Runs the init scripts first, so the Lua side is set up before skin_spec is called on
            // the lifecycle proxy.
            ensureInitialized();
            @SuppressWarnings("rawtypes")
            Map scaleInfo = appLifecycle.skin_spec();
            // Only "scale" is required; "scale.font" and "scale.original" default to it, so
            // {scale=1.5} gives createScale(1.5, 1.5, 1.5).
            if (scaleInfo != null && scaleInfo.containsKey("scale")) {
                float scale_value = Float.parseFloat(scaleInfo.get("scale").toString());
                float scale_font_value = scale_value;
                if (scaleInfo.get("scale.font") != null) {
                    scale_font_value = Float.parseFloat(scaleInfo.get("scale.font").toString());
                }
                float scale_original_value = scale_value;
                if (scaleInfo.get("scale.original") != null) {
                    scale_original_value = Float.parseFloat(scaleInfo.get("scale.original")
                            .toString());
                }

                specScale = ScreenScale.createScale(scale_value, scale_font_value,
                        scale_original_value);
            }
        } catch (Exception e) {
            // Any failure here, from the init scripts, the Lua call or a number that does not
            // parse, leaves specScale null, so the skin.spec file decides the scale.
            e.printStackTrace();
        }
        if (specScale != null) {
            scale = specScale;
        } else {
            scale = parseScreenScale(appPath);
        }
    }

    /**
     * Reads skin.spec from the app folder as a properties file; a missing or unreadable file
     * leaves the properties empty, and ScreenScale.parse still gets called with them.
     */
    private ScreenScale parseScreenScale(File appPath) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(new File(appPath, "skin.spec"));
            properties.load(inputStream);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return ScreenScale.parse(properties);
    }

    /**
     * Builds the search list in order: the builtin assets, the app's own lua folder, then each
     * library's lua folder. For app "demo" with one library this gives
     * "/android_assets/builtin/?.lua;<app>/lua/?.lua;<lib>/lua/?.lua;".
     */
    public void loadLuaPath() {
        List<String> paths = new ArrayList<String>();
        paths.add(appPath.getAbsolutePath() + "/lua");
        libraryPaths.clear();
        for (String library : manifest.getLibraries()) {
            File folder = globalSandbox.getAppFolder(library);
            paths.add(folder.getAbsolutePath() + "/lua");
            libraryPaths.add(folder.getAbsolutePath());
        }
        // The library folders come from the global sandbox, so each library named in the manifest
        // must resolve there.
        lua.pushRegistyObject("libraryPaths", libraryPaths);
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/android_assets/builtin/?.lua;");
        for (String path : paths) {
            pathBuilder.append(path).append("/?.lua;");
        }
        luaPath = pathBuilder.toString();
        // luaPath always starts with the builtin entry, so this branch is taken on every call.
        if (luaPath.length() > 0) {
            LuaState L = lua;
            L.lock();

            // Pushes package and then package.path. When the path is present, the old path, ";"
            // and luaPath are concatenated into one string. When it is nil, the nil is replaced by
            // luaPath alone.
            L.getGlobal("package");
            L.getField(-1, "path");

            if (!L.isNil(-1)) {
                L.pushString(";");
                L.pushString(luaPath);
                L.concat(3);
            } else {
                L.pop(1);
                L.pushString(luaPath);
            }

            // Writes the combined string back into package.path, then pops the package table so
            // the stack is left as it was. Every call appends the list again, on top of the path
            // it already holds.
            L.setField(-2, "path");
            L.pop(1);
            L.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("<AppSandbox id=%s>", manifest.getAppId());
    }

    @Override
    public String getScopeId() {
        return manifest.getAppId();
    }

    /**
     * Binds the named Lua global to nil by pushing a null object.
     */
    public void pushAsNil(String name) {
        lua.pushGlobalObject(name, null);
    }

    @Override
    public String getAppId() {
        return getManifest().getAppId();
    }

    @Override
    public String getAppVersion() {
        return getManifest().getVersion();
    }

    @Override
    public int eval(String script) {
        runLuaBufferDirect(script);
        return 1;
    }

    @Override
    public boolean call(final String func, final Object arguments, final LuaFunction callback) {
        LuaState L = lua;
        boolean succ = true;
        L.lock();
        L.getGlobal(func);
        if (L.isFunction(-1)) {
            // The function is moved from the main stack onto a new thread's stack, so it can be
            // resumed as a coroutine on its own.
            LuaState co = L.newThread();
            L.pop(1);
            L.xmove(co, 1);
            if (!co.isNil(-1)) {
                // This closure is passed to the Lua function as its first parameter. Calling it
                // from Lua forwards every value it receives to callback and then releases
                // callback.
                LuaJavaClosure closure = new LuaJavaClosure() {

                    @Override
                    public int closeure(LuaState L) {
                        // without a callback the results go nowhere
                        if (callback == null) {
                            return 0;
                        }
                        // The closure's arguments fill its stack from 1 to getTop, so two values
                        // returned from Lua become a two-element array for the callback.
                        int count = L.getTop();
                        if (count > 0) {
                            ArrayList<Object> list = new ArrayList<Object>(count);
                            for (int i = 1; i <= count; i++) {
                                Object obj = L.toObject(i);
                                list.add(obj);
                            }
                            callback.executeWithReturnValuesArrayArguments(false, list.toArray());
                        } else {
                            callback.executeWithoutReturnValue();
                        }

                        // release the callback to prevent lua memory leak.
                        callback.unref();

                        return 0;
                    }

                };
                co.pushJavaClosure(closure);
                // Only a List is spread into arguments; any other object, like null, is dropped.
                // The count includes the closure, so [a, b] resumes with 3 arguments: closure, a
                // and b.
                if (arguments != null && arguments instanceof List<?>) {
                    @SuppressWarnings("rawtypes")
                    List args = (List) arguments;
                    for (Object arg : args) {
                        co.pushObject(arg);
                    }
                    co.resumeForCoroutine(L, args.size() + 1);
                } else {
                    co.resumeForCoroutine(L, 1);
                }
            } else {
                // must release the callback function out of the lua.
                if (callback != null) {
                    callback.unref();
                }
            }
        } else {
            // release the callback object also when the lua function isn't found in the lua env.
            if (callback != null) {
                callback.unref();
            }

            L.pop(1);
            succ = false;
        }
        L.unlock();
        return succ;
    }

    /**
     * run lua script
     * 
     * @param buffer
     */
    public void runLuaBufferDirect(String buffer) {
        lua.runBuffer(buffer, null);
    }

    /**
     * run lua script
     * 
     * @param buffer
     */
    public void runLuaBufferDirect(String buffer, String name, int env) {
        lua.runBuffer(buffer, name, env);
    }

    /**
     * Runs a raw byte chunk under the given chunk name and environment, the byte[] counterpart of
     * the three-argument runLuaBufferDirect.
     */
    public void runLuaDataDirect(byte[] buffer, String name, int env) {
        lua.runData(buffer, name, env);
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return globalSandbox;
    }

    @Override
    public AppSandbox getAppSandbox() {
        return this;
    }

    @Override
    public void destroy() {
        // Drops the reference taken in the constructor before clearing pages and handing off to
        // the parent's teardown.
        lua.decrRef();

        this.pageSandboxs.clear();
        super.destroy();
    }

    /**
     * Get the manifest of application.
     * 
     * @return The manifest.
     */
    public Manifest getManifest() {
        return manifest;
    }

    /**
     * Returns the file under the app folder, or null if the path leaves it.
     */
    public File getRawFile(String path) {
        File ret = new File(this.appPath, path);
        try {
            // Containment is judged by comparing canonical paths as string prefixes, so
            // "../other/x" resolves outside appPath and yields null. An IOException is logged and
            // also gives null.
            if (ret.getCanonicalPath().startsWith(this.appPath.getCanonicalPath()))
                return ret;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Creates the folder when it does not exist, and returns null when the name is taken by a
     * plain file.
     */
    public File getFolder(String path) {
        File folder = new File(appPath, path);
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (!folder.isDirectory()) {
            folder = null;
        }

        return folder;
    }

    /**
     * Looks up a localized variant of the file first, then falls back to the plain path.
     */
    public File getFile(String path) {
        // Only a dot after the first character counts as an extension; "readme" or ".hidden" skips
        // the locale search and goes straight to the plain lookups below.
        int index = path.lastIndexOf('.');
        File rawFile;
        if (index > 0) {
            String baseName = path.substring(0, index) + ".";
            String extName = "." + path.substring(index + 1);
            String locale = Locale.getDefault().toString();
            // Trims the locale at its last underscore on each pass. With locale zh_CN, "img/a.png"
            // tries "img/a.zh_CN.png", then "img/a.zh.png", then "img/a.en.png", and the first
            // that exists wins.
            while (true) {
                rawFile = getRawFile(baseName + locale + extName);
                if (rawFile != null && rawFile.exists()) {
                    return rawFile;
                } else {
                    int pos = locale.lastIndexOf('_');
                    if (pos == -1) {
                        if (locale != "en")// en已经找过,直接跳过
                        {
                            rawFile = getRawFile(baseName + "en" + extName);
                            if (rawFile != null && rawFile.exists()) {
                                return rawFile;
                            }
                        }
                        // 如果path是外部绝对路径则直接用此路径
                        if (path.startsWith(Environment.getExternalStorageDirectory()
                                .getAbsolutePath())) {
                            // Inside the locale branch an external-storage path is returned
                            // without checking that it exists.
                            return new File(path);
                        }
                        break;
                    } else {
                        locale = locale.substring(0, pos);
                    }
                }
            }
        }

        // Reached for names without an extension, or after the locale search finds nothing. An
        // existing external file comes first, then the path under the app folder.
        if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            rawFile = new File(path);
            if (rawFile.exists()) {
                return rawFile;
            }
        }
        rawFile = getRawFile(path);
        return rawFile;
    }

    public File resolveRawFile(String uri) {
        File file = null;
        if (uri.startsWith("app://")) {
            String host = getHost(uri, "app://");
            String path = getPath(uri, "app://" + host);
            if (host.equals(manifest.getAppId()) || "".equals(host)) {
                file = getFile(path);
            } else {
                AppSandbox another = globalSandbox.getAppSandbox(host);
                if (another != null) {
                    file = another.getRawFile(path);
                }
            }
        } else {
            file = getRawFile(uri);
        }
        return file;
    }

    @Override
    public String _LUA_resolveFile(String path) {
        // Returns the absolute path of the resolved file, or null when nothing resolves.
        File file = resolveFile(path);
        return file != null ? file.getAbsolutePath() : null;
    }

    public File resolveFile(String uri) {
        return getNativePath(uri);
    }

    /**
     * The data-folder counterpart of getFolder: it creates missing folders and gives null for an
     * existing plain file.
     */
    public File getDataFolder(String path) {
        File folder = new File(dataPath, path);
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (!folder.isDirectory()) {
            folder = null;
        }

        return folder;
    }

    /**
     * Returns the file under the data folder, or null if the path is empty or leaves it.
     */
    public File getDataFile(String path) {
        File ret = null;
        // A null or empty path gives null rather than the data folder itself. Any other path must
        // stay under dataPath by the same canonical prefix test as getRawFile.
        if (path != null && path.length() != 0) {
            ret = new File(this.dataPath, path);
            try {
                if (ret.getCanonicalPath().startsWith(this.dataPath.getCanonicalPath()))
                    return ret;
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            ret = null;
        }

        return ret;
    }

    public String getHost(String uri, String pro) {
        String host = uri.replaceFirst(pro, "");
        // "app://Bootstrap" names the host alone
        if (host.indexOf("/") >= 0) {
            host = host.substring(0, host.indexOf("/"));
        }

        return host;
    }

    public String getPath(String uri, String host) {
        return uri.replaceFirst(host, "");
    }

    public File getNativePath(String uri) {
        File file = null;
        String host;
        String path;
        if (uri.startsWith("app://")) {
            host = getHost(uri, "app://");
            path = getPath(uri, "app://" + host);
            if (host.equals(manifest.getAppId()) || "".equals(host)) {
                file = getFile(path);
            } else {
                AppSandbox another = globalSandbox.getAppSandbox(host);
                if (another != null) {
                    file = another.getFile(path);
                }
            }
        } else if (uri.startsWith("data://")) {
            host = getHost(uri, "data://");
            path = getPath(uri, "data://" + host);
            if (host.equals(manifest.getAppId()) || "".equals(host)) {
                file = getDataFile(path);
            } else {
                AppSandbox another = globalSandbox.getAppSandbox(host);
                if (another != null) {
                    file = another.getDataFile(path);
                }
            }
        }

        if (file == null) {
            String[] parts = uri.split("://");
            if (parts.length > 1 && parts[1].indexOf("/") >= 0) {
                uri = parts[1].substring(parts[1].indexOf("/"), parts[1].length());
                file = getFile(uri);
            }
        }

        if (file == null) {
            file = getFile(uri);
        }

        return file;
    }

    /**
     * @param uri resource path <br>
     * 1.app://appId/path/image.png <br>
     * 2.absolute path (/data/data/..)<br>
     * 3.external absolute path (/mnt/sdcard/..)<br>
     * 4.resource path (resource/..)<br>
     * 5.data://appId/path/image.png <br>
     * @return image bitmap
     * @deprecated use loadImage(String, BitmapLoadListener) instead.
     */
    @Deprecated
    public Bitmap loadImage(String uri) {

        if (StringUtils.isEmpty(uri)) {
            return null;
        }
        return BitmapUtils.loadImage(getNativePath(uri));
    }

    /**
     * An unusable file or a missing listener fails at once on the calling thread and returns
     * false. Otherwise true means a background decode was scheduled, and exactly one listener call
     * follows later.
     */
    private static boolean loadImage(final File file, final BitmapLoadListener loadListener) {

        if (file == null || !file.exists() || !file.isFile() || loadListener == null) {
            if (loadListener != null) {
                loadListener.onFailed();
            }
            return false;
        }

        ThreadPool.executeBack(new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtils.loadImage(file);
                if (bitmap == null) {
                    // on the UI thread, as a success is
                    PageContainerActivity.utilsHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadListener.onFailed();
                        }
                    });
                    return;
                }

                PageContainerActivity.utilsHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        loadListener.onSucceed(bitmap);
                    }
                });
            }
        });

        return true;
    }

    /**
     * Dispatches by uri: network, then inline data, then local resolution through resolveFile.
     * Empty or blank uris, or a missing listener, end in onFailed when a listener exists, and a
     * false return.
     */
    public boolean loadImage(String uri, final BitmapLoadListener loadListener) {
        Log.i("loadimage", "[loadImageBitmap] " + uri);
        boolean isAllowed = false;

        // do/while(false) serves as a block that each case leaves with break.
        do {
            if (StringUtils.isEmpty(uri) || loadListener == null || "".equals(uri.trim())) {
                if (loadListener != null) {
                    loadListener.onFailed();
                }
                isAllowed = false;
                break;
            }

            // Networks images
            if (uri.startsWith("https") || uri.startsWith("http")) {
                File cache = getDataFile("imageCache");
                ImageLoader.loadBitmap(uri, cache, new ImageLoader.BitmapCallBack() {

                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        PageContainerActivity.utilsHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (bitmap == null) {
                                    loadListener.onFailed();
                                } else {
                                    loadListener.onSucceed(bitmap);
                                }
                            }
                        });

                    }
                });
                break;
            } else if (uri.startsWith("data") && !uri.startsWith("data://")) {// data image
                final String url = uri;
                ThreadPool.executeBack(new Runnable() {

                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapUtils.loadDataImage(url);
                        RuntimeContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (bitmap == null) {
                                    loadListener.onFailed();
                                } else {
                                    loadListener.onSucceed(bitmap);
                                }
                            }
                        });
                    }
                });
                isAllowed = true;
                break;
            }

            File file = resolveFile(uri);
            isAllowed = loadImage(file, loadListener);
        } while (false);

        return isAllowed;
    }

    /**
     * Loads the drawable of a local file in the background.
     */
    private static boolean loadImage(final File file, final DrawableLoadListener loadListener) {
        if (file == null || !file.exists() || !file.isFile() || loadListener == null) {
            if (loadListener != null) {
                loadListener.onFailed();
            }
            return false;
        }

        ThreadPool.executeBack(new Runnable() {

            @Override
            public void run() {
                // getBitmap is called on the worker thread and its result discarded. Once
                // scheduled, this path always ends in onSucceed, never onFailed.
                final RealtimeDrawable rd = new RealtimeDrawable(file);
                rd.getBitmap();
                RuntimeContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadListener.onSucceed(rd);
                    }
                });
            }
        });

        return true;
    }

    /**
     * Loads the drawable of a lua image in the background.
     */
    public static boolean loadImage(final LuaImage image, final DrawableLoadListener loadListener) {
        if (image == null || loadListener == null) {
            if (loadListener != null) {
                loadListener.onFailed();
            }
            return false;
        }

        ThreadPool.executeBack(new Runnable() {

            @Override
            public void run() {
                // Same worker pattern as the file variant: a null image or listener fails at once,
                // and a scheduled load always ends in onSucceed.
                final RealtimeDrawable rd = new RealtimeDrawable(image);
                rd.getBitmap();
                RuntimeContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadListener.onSucceed(rd);
                    }
                });
            }
        });

        return true;
    }

    public boolean loadImage(String uri, final DrawableLoadListener loadListener) {
        Log.i("loadimage", "[loadImageDrawable]" + uri);
        boolean isAllowed = false;

        do {
            // Unlike the bitmap variant, a blank uri made of whitespace passes this check and goes
            // on to file resolution.
            if (StringUtils.isEmpty(uri) || loadListener == null) {
                if (loadListener != null) {
                    loadListener.onFailed();
                }
                isAllowed = false;
                break;
            }
            if (uri.startsWith("http://") || uri.startsWith("https://")) {// Networks images
                File cache = getDataFile("imageCache");
                ImageLoader.loadDrawable(uri, cache, new ImageLoader.DrawableCallBack() {

                    @Override
                    public void onLoaded(final RealtimeDrawable drawable) {
                        // callback in main thread
                        PageContainerActivity.utilsHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (drawable == null) {
                                    loadListener.onFailed();
                                } else {
                                    loadListener.onSucceed(drawable);
                                }
                            }
                        });

                    }
                });
                break;
            } else if (uri.startsWith("data") && !uri.startsWith("data://")) {// data image
                final String url = uri;
                ThreadPool.executeBack(new Runnable() {

                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapUtils.loadDataImage(url);
                        RuntimeContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (bitmap == null) {
                                    loadListener.onFailed();
                                } else {
                                    // A decoded inline image is wrapped in a RealtimeDrawable
                                    // before it reaches the listener.
                                    loadListener.onSucceed(new RealtimeDrawable(bitmap));
                                }
                            }
                        });
                    }
                });
                isAllowed = true;
                break;
            }

            File file = resolveFile(uri);
            isAllowed = loadImage(file, loadListener);
        } while (false);

        return isAllowed;
    }

    @Override
    @Deprecated
    public String getAppPath() {
        return appPath.getAbsolutePath();
    }

    @Override
    @Deprecated
    public String getDataPath() {
        return dataPath.getAbsolutePath();
    }

    /**
     * Get the lua interpreter instance of sandbox.
     * 
     * @return The lua interpreter instance
     */
    public LuaState getLua() {
        return lua;
    }

    /**
     * get application load model
     */
    @Override
    public String getLoadModel() {
        return manifest.getLoadModel();
    }

    public String getLuaPath() {
        return luaPath;
    }

    public boolean isLuaInitialized() {
        return luaInitialized;
    }

    public void setLuaInitialized(boolean luaInitialized) {
        this.luaInitialized = luaInitialized;
    }

    public File getPageDefinition(String pageId) {
        // Page definitions go through getFile, so "home" can resolve to a localized "home.zh.json"
        // before "home.json".
        return getFile(pageId + ".json");
    }

    public void addPageSandbox(PageSandbox sandbox) {
        pageSandboxs.add(sandbox);
    }

    public void removePageSandbox(PageSandbox pageSandbox) {
        pageSandboxs.remove(pageSandbox);
    }

    public List<PageSandbox> getPageSandboxs() {
        return pageSandboxs;
    }

    @Override
    public float getScale() {
        // scale is assigned in the constructor, so these getters rely on the constructor having
        // completed.
        return scale.getDefaultScale();
    }

    @Override
    public float getFontScale() {
        return scale.getFontScale();
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable table = super.toLuaTable();
        table.map.put("appId", getAppId());
        table.map.put("appVersion", getAppVersion());
        table.map.put("appPath", getAppPath());
        table.map.put("dataPath", getDataPath());
        table.map.put("scopeId", getScopeId());
        table.map.put("loadModel", getLoadModel());
        table.map.put("name", manifest.getName());
        // The "scale" entry is left out when no scale has been set.
        if (scale != null) {
            table.map.put("scale", scale.getDefaultScale());
        }
        return table;
    }

    public boolean isInstalled() {
        // The stored string becomes true only for values BooleanUtils accepts as true, such as
        // "true"; a missing entry reads as false.
        if (installed == null) {
            String installed = RuntimeContext.getSystemDatabase().loadString(manifest.getAppId(),
                    "$installed");
            this.installed = BooleanUtils.toBoolean(installed);
        }
        return installed;
    }

    public boolean ensureInitialized() throws IOException {
        // The framework's lua/initialize_default.lua runs first, then the app's own
        // initialize.lua. initialized is set only when the app script exists, so without it the
        // default script runs again on each call. Reading either file can throw IOException.
        if (!initialized) {
            // first execute default initialize.lua lua in framework.
            AppSandbox frameworkSandbox = ((AppManagementService) ESRegistry.getInstance()
                    .getService("appmanagement"))
                    .getAppSandbox("framework");
            if (frameworkSandbox != null) {
                File scriptFile = frameworkSandbox.getRawFile("lua/initialize_default.lua");
                if (scriptFile != null && scriptFile.exists()) {
                    String script = FileUtils.readFileToString(scriptFile);
                    if (StringUtils.isNotEmpty(script)) {
                        runLuaBufferDirect(script);
                    }
                }
            }

            File scriptFile = getRawFile("initialize.lua");
            if (scriptFile != null && scriptFile.exists()) {
                String script = FileUtils.readFileToString(scriptFile);
                if (StringUtils.isNotEmpty(script)) {
                    runLuaBufferDirect(script);
                }
                initialized = true;
            }
        }
        return initialized;
    }

    /**
     * install application
     * 
     * @throws IOException
     */
    public void installApp() throws IOException {
        // onInstalled runs only for an app not yet marked installed. The flag is saved and cached
        // only when the Lua hook succeeds, so a LuaErrorException leaves it unset and the next
        // call tries again.
        if (!isInstalled()) {
            try {
                appLifecycle.onInstalled();

                RuntimeContext.getSystemDatabase().save(manifest.getAppId(), Boolean.TRUE.toString(),
                        "$installed");
                installed = true;
            } catch (LuaErrorException e) {
                System.err.println(manifest.getAppId());
                e.printStackTrace();
            }
        }
    }

    /**
     * Patch application.
     * 
     * @throws IOException
     */
    public void patchApp() throws IOException {
        // A non-empty "$patchfrom" value is passed to the Lua onPatched hook, then cleared by
        // saving null. On a LuaErrorException it is kept, so the patch is offered again on a later
        // call.
        String patchfrom = RuntimeContext.getSystemDatabase().loadString(manifest.getAppId(),
                "$patchfrom");
        if (StringUtils.isNotEmpty(patchfrom)) {
            try {
                appLifecycle.onPatched(patchfrom);

                RuntimeContext.getSystemDatabase().save(manifest.getAppId(), null,
                        "$patchfrom");
            } catch (LuaErrorException e) {
                System.err.println(manifest.getAppId());
                e.printStackTrace();
            }
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void load() {
        // Only flips the flag; nothing else happens on load, and repeated calls change nothing.
        if (!loaded) {
            this.loaded = true;
        }
    }
}
