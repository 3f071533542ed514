/*
 * Keeps process-wide static state for the runtime: the Android context, config, system database,
 * root and current activity, and listeners. It also drives startup on a background thread. start
 * records the calling thread as the main thread. A worker thread then registers services, builds
 * the sandbox and a device-info map, and either installs the bundled apps on first run or upgrades
 * those whose bundled version is newer than the installed one. Both paths ask a server which skin
 * each app should use, then copy the files listed in that skin's manifest out of the asset zip.
 * Listeners get onSystemStart once startup succeeds, and stop notifies them and ends the process.
 */
package com.hp.eos.android.context;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.app.ManifestVersionMapping;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_LocaleService;
import com.hp.eos.android.service.appmanagement.AppManagementServiceImpl;
import com.hp.eos.android.service.download.DownloadServiceImpl;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeContext {

	/**
	 * Size of the copy buffer used when streaming zip entries to files: 4 * 1024 = 4096 bytes,
	 * allocated once per install call.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

	private static final String TAG = RuntimeContext.class.getSimpleName();

	/**
	 * Set by either init overload; getString, getAppContext, getAssetManager and the install steps
	 * all dereference it, so one of the init methods must have run first.
	 */
	private static Context context;

	private static SystemConfig systemConfig;

	/**
	 * Set by start on the caller's thread; until then isMainThread returns false for every thread,
	 * because currentThread is never null.
	 */
	private static Thread mainThread = null;

	private static SystemDatabase systemDatabase;

	private static PageContainerActivity rootActivity;

	private static Activity currentActivity;

	/**
	 * Registered listeners in insertion order; stop notifies them in that order and then empties
	 * the list.
	 */
	private static final List<RuntimeContextListener> ALL_LISTENERS = new ArrayList<RuntimeContextListener>(6);

	/**
	 * Becomes true on the startup worker thread only after init and onInitialize both complete
	 * without an InitializeException; addListener reads it to notify late listeners.
	 */
	private static boolean started;
	
	public static boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	/**
	 * Also makes the root activity the current one, so getCurrentActivity is non-null as soon as a
	 * root exists.
	 */
	public static void setRootActivity(PageContainerActivity activity){
		rootActivity = activity;
		setCurrentActivity(activity);
	}
	public static PageContainerActivity getRootActivity(){
		return rootActivity;
	}
	public static void setCurrentActivity(Activity activity){
		currentActivity = activity;
	}
	public static Activity getCurrentActivity(){
		return currentActivity;
	}
	
	/**
	 * A listener added after startup has finished gets onSystemStart right away, on the caller's
	 * thread; one added earlier is called from the startup loop instead.
	 */
	public static void addListener(RuntimeContextListener listener) {
		ALL_LISTENERS.add(listener);

		if (started) {
			listener.onSystemStart();
		}
	}

	public static void removeListener(RuntimeContextListener listener) {
		ALL_LISTENERS.remove(listener);
	}

	/**
	 * The main-thread marker is taken from the caller before the worker thread is spawned.
	 * onInitialize, onInitializeException, the before/after install hooks and onSystemStart all
	 * run on that worker thread, not on the caller.
	 */
	public static void start(final Context context, final ProgressMonitor progressMonitor, final InitializeListener initializeListener) {
		mainThread = Thread.currentThread();

		new Thread() {
			@Override
			public void run() {
				try {
					LuaState.hello();
					
					RuntimeContext.init(context, initializeListener, progressMonitor);
					// If onInitialize throws, control jumps to onInitializeException, started
					// stays false and no listener is told the system started.
					initializeListener.onInitialize();
					
					RuntimeContext.started = true;
					
					// The loop runs over a copy, so a listener that adds or removes listeners
					// inside onSystemStart cannot disturb the iteration.
					for (RuntimeContextListener rcl : new ArrayList<RuntimeContextListener>(RuntimeContext.ALL_LISTENERS)) {
						rcl.onSystemStart();
					}
				} catch (InitializeException ex) {
					initializeListener.onInitializeException(ex);
				}
			}
		}.start();
	}

	/**
	 * Half of the per-app memory class, converted from megabytes to bytes. For example, a class of
	 * 64 gives 32 * 1024 * 1024 = 33554432. Integer division rounds odd values down, so 65 also
	 * yields 32 MB.
	 */
	public static int getBitmapCacheSize() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		return am.getMemoryClass() / 2 * 1024 * 1024;
	}
	
	/**
	 * Listeners are notified before the root activity finishes, and the list is cleared before
	 * System.exit(0), which does not return.
	 */
	public static void stop() {
		
		for (RuntimeContextListener rcl : ALL_LISTENERS) {
			rcl.onSystemStop();
		}
		
		if (rootActivity != null) {
			rootActivity.finish();
		}
		
		ALL_LISTENERS.clear();
		
		System.exit(0);
	}
	
	/**
	 * Stores only the context; no services, config, sandbox or database are set up, so
	 * getSystemConfig and getSystemDatabase stay null after this alone.
	 */
	public static void init(final Context context) {
		if (context == null) {
			throw new NullArgumentException("context");
		}
		
		RuntimeContext.context = context;

	}
	
	/**
	 * The order matters. Services are registered first, then the context and config are stored,
	 * the sandbox is built, device info is written, and the database is created. Only then are the
	 * installed apps scanned. A null scan result is treated as nothing installed and leads to a
	 * full install; otherwise the returned versions drive an upgrade check. The sandbox is
	 * rescanned after any install so it sees the new files.
	 */
	private static void init(Context context, InitializeListener boot, ProgressMonitor monitor) throws InitializeException {
		if (context == null) {
			throw new NullArgumentException("context");
		}

        // Only the device service receives the context as an extra registration argument; the
        // other three are registered by class alone.
        ESRegistry.getInstance().registerService("device", LUA_DeviceInfoService.class,context);
        ESRegistry.getInstance().registerService("locale", LUA_LocaleService.class);
		ESRegistry.getInstance().registerService("download", DownloadServiceImpl.class);
		ESRegistry.getInstance().registerService("appmanagement", AppManagementServiceImpl.class);

		RuntimeContext.context = context;

		SystemConfig config = systemConfig = SystemConfig.CURRENT;

		GlobalSandbox sandbox = GlobalSandbox.initial(config, context);

		EOSMap deviceInfo = createDeviceInfo(context, config, sandbox);

		systemDatabase = new SystemDatabaseImpl(sandbox);

		Log.d(TAG, "Start to scan apps from the storage.");
		ManifestVersionMapping versions = sandbox.scanApps();
		AssetManager am = context.getAssets();
		
		if (versions == null) {
			installBuiltInApps(sandbox, am, deviceInfo, boot, monitor);
			Log.d(TAG, "Rescan apps from the storage.");
			sandbox.scanApps();
		} else {
			boolean hasUpgrade = upgradeApps(sandbox, am, deviceInfo, versions, boot, monitor);
			if (hasUpgrade) {
				Log.d(TAG, "Rescan apps from the storage.");
				sandbox.scanApps();
			}
		}
	}
	
	/**
	 * Writes into the sandbox's shared "$deviceInfo" map and returns that same map. device.uuid
	 * falls back to ANDROID_ID when getDeviceId is null or empty. Resolutions are stored as
	 * strings, e.g. a width of 1080 becomes "1080". calculateSkins later reads seven of these
	 * keys, so they must all be present.
	 */
	private static EOSMap createDeviceInfo(Context context, SystemConfig config, GlobalSandbox sandbox) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		EOSMap deviceInfo = sandbox.getMap("$deviceInfo");
		deviceInfo.put_value("device.uuid", StringUtils.isEmpty(telephonyManager.getDeviceId()) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : telephonyManager
				.getDeviceId());
		deviceInfo.put_value("device.model", Build.MODEL);
		deviceInfo.put_value("device.type", "Mobile");
		deviceInfo.put_value("device.manufacturer", Build.MANUFACTURER);
		deviceInfo.put_value("device.networkType", SysInfo.getNetName(telephonyManager.getNetworkType()));
		deviceInfo.put_value("device.resolutionWidth", dm.widthPixels + "");  
		deviceInfo.put_value("device.resolutionHeight", dm.heightPixels+ ""); 
		deviceInfo.put_value("os.name", "ANDROID");
		deviceInfo.put_value("os.version", Build.VERSION.RELEASE);
		deviceInfo.put_value("framework.name", config.getAppName());
		deviceInfo.put_value("framework.version", config.getAppVersion());

		return deviceInfo;
	}
	
	/**
	 * Fails fast with the localized boot_error_network_notfound message when no connected network
	 * exists, because the skin choice needs the server. Files go straight into the apps root,
	 * followed by migrateOldData; the before/after hooks bracket the whole install.
	 */
	private static void installBuiltInApps(GlobalSandbox sandbox, AssetManager am, EOSMap deviceInfo, InitializeListener boot, ProgressMonitor monitor) throws InitializeException {
		Log.d(TAG, "Start to install built in mobility apps.");
		
		boot.beforeInstallBuiltInApps();
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null || !ni.isConnected()) {
			Log.e(TAG, "Unable to connect to the server side.");
			throw new InitializeException(getString("boot_error_network_notfound"));
		}

		Map<String, String> manifests = new HashMap<String, String>();
		ZipInputStream zipis = null;
		try {
			zipis = openAppsZip(am);
			ZipEntry ze = null;

			while ((ze = zipis.getNextEntry()) != null) {
				if (ze.getName().equals("apps.list") || ze.getName().endsWith(".manifest")) {
					// IOUtils.toString reads only up to the end of the current entry, because
					// ZipInputStream reports end-of-stream at entry boundaries; the platform
					// default charset is used.
					manifests.put(ze.getName(), IOUtils.toString(zipis));
				}
				zipis.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			throw new InitializeException(getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(zipis);
		}

		// Keys are full zip paths, so apps.list must sit at the zip root, while manifests are
		// keyed like "app/skin.manifest".
		String appsList = manifests.get("apps.list");
		if (appsList == null) {
			Log.e(TAG, "Unable to find the apps.list from the apps.zip");
			throw new InitializeException(getString("boot_error_install_lua_fail"));
		}

		String url = getCalculateApiUrl(sandbox);
		File appsDir = sandbox.getAppsRoot();
		
		doInstallBuiltInApps(url, deviceInfo, am, appsList, manifests, appsDir, monitor);

		migrateOldData(sandbox);
		
		boot.afterInstallBuiltInApps();
	}
	/****
	 * 本地化信息获取
	 * 取strings中的信息
	 * */
	public static String getString(String keyString) {
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException, so every key passed here must exist in the string
		// resources.
		int id = context.getResources().getIdentifier(keyString, "string", context.getPackageName());
		return context.getString(id);
	}
	/****
	 * 本地化信息获取
	 * 取strings中的信息
	 * 通过给定参数
	 * */
	public static String getString(String keyString,Object[] value) {
		// The array elements become format arguments of the resource string; handleForbidden
		// passes the update URL this way.
		int id = context.getResources().getIdentifier(keyString, "string", context.getPackageName());
		return context.getString(id,value);
	}
	
	/**
	 * Returns true only when at least one app was reinstalled. A malformed apps.list, or no newer
	 * versions, yields false without touching the network. Only apps already installed are
	 * compared. For example, bundled "2.1" against installed "2.0" gives compareVersion > 0 and is
	 * queued; an app absent from versions is never added.
	 */
	private static boolean upgradeApps(GlobalSandbox sandbox, AssetManager am, EOSMap deviceInfo, ManifestVersionMapping versions, InitializeListener boot, ProgressMonitor monitor) throws InitializeException {
		Map<String, String> manifests = new HashMap<String, String>();
		ZipInputStream zipis = null;
		try {
			zipis = openAppsZip(am);
			ZipEntry ze = null;

			while ((ze = zipis.getNextEntry()) != null) {
				if (ze.getName().equals("apps.list") || ze.getName().endsWith(".manifest")) {
					manifests.put(ze.getName(), IOUtils.toString(zipis));
				}
				zipis.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			throw new InitializeException(getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(zipis);
		}

		String appsList = manifests.get("apps.list");
		if (appsList == null) {
			Log.e(TAG, "Unable to find the apps.list from the apps.zip");
			throw new InitializeException(getString("boot_error_install_lua_fail"));
		}

		// This object replaces apps.list as the list sent to the server, so skins are computed and
		// files copied only for the apps being upgraded.
		JSONObject upgradeApps = new JSONObject();
		try {
			JSONObject builtinApps = new JSONObject(appsList);

			@SuppressWarnings("unchecked")
			Iterator<String> keys = builtinApps.keys();
			
			while (keys.hasNext()) {
				String key = keys.next();
				String builtinVersion = builtinApps.optString(key);
				String lastVersion = versions.getVersion(key);
				
				if (lastVersion != null) {
					if (OSUtils.compareVersion(builtinVersion, lastVersion) > 0) {
						upgradeApps.put(key, builtinVersion);
					}
				}
			}
		} catch (JSONException e) {
			return false;
		}
		
		if (upgradeApps.length() == 0) {
			return false;
		}
		
		Log.d(TAG, "Start to upgrade built in mobility apps.");
		
		// The network check comes after an upgrade is found, so an offline start with nothing to
		// upgrade still succeeds.
		boot.beforeInstallBuiltInApps();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null || !ni.isConnected()) {
			Log.e(TAG, "Unable to connect to the server side.");
			throw new InitializeException(getString("boot_error_network_notfound"));
		}
		
		String url = getCalculateApiUrl(sandbox);
		
		// Upgrades are staged under the temp root and swapped in afterwards; the staging folder is
		// emptied first so leftovers from an earlier run are not merged in.
		File appsDir = new File(sandbox.getTempRoot(), "apps");

		try {
			if (appsDir.exists()) {
				FileUtils.deleteDirectory(appsDir);
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to connect to the server side.");
			throw new InitializeException(getString("boot_error_cache_clean_fail"));
		}

		appsList = upgradeApps.toString();
		doInstallBuiltInApps(url, deviceInfo, am, appsList, manifests, appsDir, monitor);

		// The staging folder exists only if at least one file was written, so replaceFolders runs
		// only when there is something to move.
		if (appsDir.exists()) {
			replaceFolders(appsDir, sandbox.getAppsRoot());
		}
		
		boot.afterInstallBuiltInApps();
		
		return true;
	}

	/**
	 * Works in two passes. The first builds a map from zip entry name to target paths using each
	 * app's chosen skin manifest. The second streams the zip once, copying each listed entry to
	 * all its targets. A missing skin manifest falls back to default.manifest; if default itself
	 * was chosen or is missing, that app is skipped. remove consumes manifests so each is read
	 * once.
	 */
	private static void doInstallBuiltInApps(String url, EOSMap deviceInfo, AssetManager am, String appsList, Map<String, String> manifests, File appsRoot, ProgressMonitor monitor) throws InitializeException {
		Map<String, String> skins = calculateSkins(url, deviceInfo, appsList);
		if (skins == null) {
			Log.e(TAG, "Unable to get the best skins from the server side.");
			throw new InitializeException(getString("boot_error_connect_fail"));
		}

		Map<String, String[]> fileMapping = new HashMap<String, String[]>();

		// Each manifest line is "<target path><TAB><entry name>", where the entry name is word
		// characters only; both halves get the app key as a prefix. For example, app "mail" with
		// the line "ui/main.lua\tab12" maps zip entry "mail/ab12" to file "mail/ui/main.lua".
		Pattern line = Pattern.compile("^(.+)\\t(\\w+)$", Pattern.MULTILINE);
		Matcher match;

		int totalCount = 0;
		for (Map.Entry<String, String> entry : skins.entrySet()) {
			// The trailing slash turns the app key into a folder prefix for manifest names, entry
			// names and target paths alike.
			String key = entry.getKey() + '/';
			String manifest = manifests.remove(key + entry.getValue() + ".manifest");

			if (StringUtils.isEmpty(manifest)) {
				if (entry.getValue().equals("default")) {
					continue;
				}

				manifest = manifests.remove(key + "default.manifest");
				if (StringUtils.isEmpty(manifest)) {
					continue;
				}
			}

			match = line.matcher(manifest);
			while (match.find()) {
				String storage = key + match.group(2);
				String filename = key + match.group(1);

				// Several targets may share one zip entry, so the array grows by one per match; a
				// second target for the same entry gives an array of length 2.
				String[] list = fileMapping.remove(storage);
				if (list != null) {
					String[] tmp = new String[list.length + 1];
					for (int i = 0; i < list.length; i++) {
						tmp[i] = list[i];
					}

					tmp[list.length] = filename;

					fileMapping.put(storage, tmp);
				} else {
					fileMapping.put(storage, new String[] { filename });
				}

				// Counts target files, not zip entries; the monitor's total and the per-entry
				// perform(filenames.length) calls use the same unit.
				totalCount++;
			}
		}

		Log.d(TAG, "Installing the built in mobility apps: " + totalCount + " files.");

		ZipInputStream zipis = null;
		try {
			zipis = openAppsZip(am);
			ZipEntry ze = null;

			byte[] buffer = null;
			int count = 0;

			Set<String> touchSet = new HashSet<String>();

			if (monitor != null) {
				monitor.init(totalCount);
			}

			while ((ze = zipis.getNextEntry()) != null) {
				String storage = ze.getName();
				// Removing the mapping means an entry listed once is copied once; entries not
				// named by any chosen manifest are skipped unread.
				String[] filenames = fileMapping.remove(storage);

				if (filenames == null) {
					zipis.closeEntry();
					continue;
				}

				OutputStream[] oss = new OutputStream[filenames.length];
				for (int i = 0; i < filenames.length; i++) {
					String filename = filenames[i];

					File file = new File(appsRoot, filename);

					// touchSet remembers parent folders already checked, so each folder is tested
					// and created at most once per install.
					String touchFilePath = file.getParent();
					if (!touchSet.contains(touchFilePath)) {
						touchSet.add(touchFilePath);
						File parent = file.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
					}

					try {
						// A target that cannot be opened leaves a null slot; the entry is still
						// copied to the other targets.
						oss[i] = new FileOutputStream(file);
					} catch (Exception e) {
						Log.w(TAG, "Unable to create " + filename, e);
					}
				}

				if (buffer == null) {
					buffer = new byte[DEFAULT_BUFFER_SIZE];
				}

				// One zip entry may be written to several target files
				while (-1 != (count = zipis.read(buffer))) {
					for (int i = 0; i < oss.length; i++) {
						OutputStream os = oss[i];
						if (os == null) {
							continue;
						}

						// A failing write closes and drops only that one stream, and the remaining
						// targets keep receiving data.
						try {
							os.write(buffer, 0, count);
						} catch (Exception e) {
							IOUtils.closeQuietly(os);
							oss[i] = null;
						}
					}
				}

				// closeQuietly accepts the null slots left by failed opens or writes.
				for (OutputStream os : oss) {
					IOUtils.closeQuietly(os);
				}

				if (monitor != null) {
					monitor.perform(filenames.length);
				}

				zipis.closeEntry();
			}

			if (monitor != null) {
				monitor.done();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			if (monitor != null) {
				monitor.cancel();
			}
			throw new InitializeException(getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(zipis);
		}
	}

	/**
	 * Swaps each top-level folder from the staging area into the target. A missing target is
	 * simply moved in. Otherwise the old folder is renamed to a prefixed backup, the new one is
	 * moved in and the backup deleted. If the move fails, the backup is renamed back. If the old
	 * folder cannot be moved aside, the staged copy is deleted and the old one kept.
	 */
	private static void replaceFolders(File from, File to) {
		for (File f : from.listFiles()) {
			String name = f.getName();

			File target = new File(to, name);
			if (!target.exists()) {
				f.renameTo(target);
				continue;
			}

			// A backup left from an earlier run is removed first so the rename into that name can
			// succeed.
			File backup = new File(to, GlobalSandbox.TEMP_FOLDER_PREFIX + name);
			if (backup.exists()) {
				try {
					FileUtils.deleteDirectory(backup);
				} catch (IOException e) {
				}
			}

			if (!target.renameTo(backup)) {
				try {
					FileUtils.deleteDirectory(f);
				} catch (IOException e) {
				}
				continue;
			}

			boolean remove = false;
			if (f.renameTo(target)) {
				remove = true;
			} else {
				backup.renameTo(target);
			}

			if (remove) {
				try {
					FileUtils.deleteDirectory(backup);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Tries an environment-specific asset first, e.g. env "test" opens "apps_test.zip", and falls
	 * back to "apps.zip" when that fails. Each call returns a new stream positioned at the first
	 * entry, which the caller must close.
	 */
	private static ZipInputStream openAppsZip(AssetManager am) throws IOException {
		InputStream is = null;

		try {
			is = am.open("apps_" + SystemConfig.CURRENT.getEnv() + ".zip", AssetManager.ACCESS_STREAMING);
		} catch (Exception e) {
			IOUtils.closeQuietly(is);
			is = am.open("apps.zip", AssetManager.ACCESS_STREAMING);
		}

		return new ZipInputStream(is);
	}
	/*移除老版本数据*/
	private static void migrateOldData(GlobalSandbox sandbox) {
		// Runs only when the apps root is the hidden ".apps" folder and a sibling "apps" folder
		// exists. Each old app with a matching hidden folder has its sqlite.db copied over. After
		// all copies, the old apps and buildin folders are removed.
		File oldApps = sandbox.getAppsRoot();
		if (!oldApps.getAbsolutePath().endsWith("/.apps")) {//如果没有用隐藏apps就直接返回
			return;
		}
		
		File root = oldApps.getParentFile();
		
		oldApps = new File(root, "apps");
		if (!oldApps.exists()) {//如果没用apps就直接返回
			return;
		}

		File[] apps = oldApps.listFiles();

		if (apps != null) {
			for (File oldApp : apps) {
				// String.replace swaps every "/apps/" in the path, e.g. ".../apps/mail" becomes
				// ".../.apps/mail".
				File app = new File(oldApp.getAbsolutePath().replace("/apps/", "/.apps/"));
				if (!app.exists()) {//如果没有隐藏
					continue;
				}
				
				File oldSqlite = new File(oldApp, "sqlite.db");
				if (!oldSqlite.exists()) {//如果在apps中没有数据库　就跳过
					continue;
				}

				File sqlite = new File(app, "sqlite.db");

				try {//将apps里的数据库拷贝进隐藏文件夹
					FileUtils.copyFile(oldSqlite, sqlite);
				} catch (IOException e) {
					// the old apps folder, and the database in it, are kept
					Log.e(TAG, "Unable to copy " + oldSqlite, e);
					return;
				}
			}
		}
//在有老版本apps文件夹的情况下，删除apps，buildin文件夹；重命名data,tmp为.data,.tmp
		try {
			FileUtils.deleteDirectory(oldApps);
		} catch (IOException e) {
		}
		
		try {
			FileUtils.deleteDirectory(new File(root, "buildin"));
		} catch (IOException e) {
		}

		new File(root, "data").renameTo(new File(root, ".data"));
		new File(root, "tmp").renameTo(new File(root, ".tmp"));
	}
	//获取服务器皮肤计算接口的地址
	public static String getCalculateApiUrl(GlobalSandbox sandbox) {
		// The path is appended without a separator, so the stored "$server" value must end in "/"
		// for a base ending in "/api/" to give ".../api/mobilityappskins".
		String server = sandbox.get("$server").toString();
		return server + "mobilityappskins";
	}

	/**
	 * Posts the device fields and the app list as form parameters and returns a map from app key
	 * to skin name. It returns null on no response, a missing status, a non-200 status, or an
	 * empty, unreadable or non-JSON body; callers treat null as a failed connection. A 403 may
	 * instead end in an InitializeException from handleForbidden.
	 */
	public static Map<String, String> calculateSkins(String url, EOSMap deviceInfo, String mobilityApps) throws InitializeException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dev.type", deviceInfo.get("device.type").toString()));
		params.add(new BasicNameValuePair("dev.resWidth", deviceInfo.get("device.resolutionWidth").toString()));
		params.add(new BasicNameValuePair("dev.resHeight", deviceInfo.get("device.resolutionHeight").toString()));
		params.add(new BasicNameValuePair("os.name", deviceInfo.get("os.name").toString()));
		params.add(new BasicNameValuePair("os.version", deviceInfo.get("os.version").toString()));
		params.add(new BasicNameValuePair("app.name", deviceInfo.get("framework.name").toString()));
		params.add(new BasicNameValuePair("app.version", deviceInfo.get("framework.version").toString()));
		// The seed parameter is sent as the constant "0" on every call.
		params.add(new BasicNameValuePair("app.seed", "0"));
		params.add(new BasicNameValuePair("mobilityApps", mobilityApps));

		System.out.println(url);
		HttpResponse response = HttpService.httpService.post(url, params);

		if (response == null) {
			Log.d(TAG, "Unable to get the response from server.");
			return null;
		}
		System.out.println(response.getStatusLine() + "----state");
		StatusLine sl = response.getStatusLine();
		if (sl == null) {
			Log.d(TAG, "Unable to get the response status.");
			return null;
		}

		int statusCode = sl.getStatusCode();

		if (statusCode != HttpStatus.SC_OK) {
			Log.d(TAG, "Get invalid status code " + statusCode + " " + sl.getReasonPhrase());

			if (statusCode == HttpStatus.SC_FORBIDDEN) {
				handleForbidden(response);
			}

			return null;
		}

		HttpEntity entity = response.getEntity();

		if (entity == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return null;
		}

		String content = null;
		try {
			content = EntityUtils.toString(entity);
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return null;
		}

		if (StringUtils.isEmpty(content)) {
			Log.w(TAG, "The server side returns the empty string as the response body.");
			return null;
		}

		Map<String, String> skins = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(content);

			@SuppressWarnings("unchecked")
			Iterator<String> keys = json.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				skins.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			Log.w(TAG, "Unable to parse the response body to JSON object.", e);
			return null;
		}

		return skins;
	}

	/**
	 * Returns quietly only when the 403 body is missing or unreadable; every readable body ends in
	 * an InitializeException. Codes "1-1", "2-1", "2-2" and "3-1" to "3-3" map to their own
	 * message keys. "1-2" formats the update URL into boot_error_invalid_updateapp, or uses
	 * boot_error_refusal_invalid_app without one. Empty, unknown or non-JSON bodies give
	 * boot_error_refusal_unknow.
	 */
	private static void handleForbidden(HttpResponse response) throws InitializeException {
		HttpEntity entity = response.getEntity();

		if (entity == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return;
		}

		String content = null;
		try {
			content = EntityUtils.toString(entity);
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return;
		}

		try {
			JSONObject json = new JSONObject(content);

			String code = json.optString("code");
			if (StringUtils.isEmpty(code)) {
				throw new InitializeException(getString("boot_error_refusal_unknow"));
			}

			if (code.equals("1-1")) {
				throw new InitializeException(getString("boot_error_refusal_unknow_app"));
			} else if (code.equals("1-2")) {
				String updateUrl = json.optString("updateUrl");
				if (StringUtils.isEmpty(updateUrl)) {
					throw new InitializeException(getString("boot_error_refusal_invalid_app"));
				}
				throw new InitializeException(getString("boot_error_invalid_updateapp",new String[]{updateUrl}));
			} else if (code.equals("2-1")) {
				throw new InitializeException(getString("boot_error_refusal_phone_disabled"));
			} else if (code.equals("2-2")) {
				throw new InitializeException(getString("boot_error_refusal_phone_session_timeout"));
			} else if (code.equals("3-1") || code.equals("3-2") || code.equals("3-3")) {
				throw new InitializeException(getString("boot_error_refusal_unknow_user"));
			} else {
				throw new InitializeException(getString("boot_error_refusal_unknow"));
			}
		} catch (JSONException e) {
			Log.w(TAG, "Unable to parse the response body to JSON object.", e);
			throw new InitializeException(getString("boot_error_refusal_unknow"));
		}
	}

	/**
	 * Requires that one of the init methods has stored a context; otherwise the dereference fails.
	 */
	public static Context getAppContext() {
		return context.getApplicationContext();
	}

	public static Context getContext() {
		// Prefers the root activity once it is set, so callers needing an Activity-backed context
		// get one; before that, the context given to init is returned.
		return rootActivity == null ? context : rootActivity;
	}

	public static SystemConfig getSystemConfig() {
		return systemConfig;
	}

	public static SystemDatabase getSystemDatabase() {
		return systemDatabase;
	}

	public static AssetManager getAssetManager() {
		return context.getAssets();
	}

	/**
	 * onSystemStart comes from the startup worker thread, or from addListener's caller after
	 * startup; onSystemStop comes from stop on the thread that calls it.
	 */
	public interface RuntimeContextListener {

		void onSystemStart();

		void onSystemStop();

	}

	/**
	 * beforeInstallBuiltInApps and afterInstallBuiltInApps fire only when an install or upgrade
	 * actually happens. onInitialize follows a successful init, and onInitializeException receives
	 * any InitializeException from either.
	 */
	public interface InitializeListener {

		void onInitialize() throws InitializeException;

		void onInitializeException(InitializeException ex);

		void beforeInstallBuiltInApps();

		void afterInstallBuiltInApps();

	}

	/**
	 * Builds the dialog on the root activity, so one must be set. runOnUiThread calls this from
	 * the UI thread, and any exception from show is printed and swallowed.
	 */
	public static void alert(String title, String message, String yesText) {  
	  	AlertDialog.Builder builder = new AlertDialog.Builder(RuntimeContext.getRootActivity());  
		builder.setCancelable(false);  
	   	builder.create();  
	   	builder.setTitle(title);  
	   	builder.setMessage(message);  
	   	builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {  
	   		@Override  
	    		public void onClick(DialogInterface dialog, int which) {  
	    			dialog.dismiss();  
	    		}  
	   	});  
	   	try{
	    	builder.show();
	    }catch (Exception e) {
			e.printStackTrace();
		}
	}  
	/****
	 * 判断是否是主线程，如果主线程中有问题就直接报错
	 * */
	public static boolean runOnUiThread(final Runnable runnable){
		// true means the runnable ran synchronously on the recorded main thread, or was null.
		// false means it was posted to the root activity, or dropped when no root activity exists.
		boolean result = true;
		if (runnable != null) {
			if (RuntimeContext.isMainThread()) {
				try {
					// Exceptions are not rethrown; their stack trace becomes the message of a
					// blocking alert, while Errors still propagate.
					runnable.run();
				} catch (Exception e) {
					Log.e(TAG, "isMainThread runOnUiThread " + e.toString());
					e.printStackTrace();
					ByteArrayOutputStream error = new ByteArrayOutputStream();
					e.printStackTrace(new PrintStream(error));
					alert(getString("runtime_error_alert_title"), error.toString(),getString("runtime_error_alert_lable_sure"));
				}
			} else {
				result = false;
				if (RuntimeContext.getRootActivity() != null) {
					RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								runnable.run();
							} catch (Exception e) {
								Log.e(TAG, "rootActivity runOnUiThread " + e.toString());
								e.printStackTrace();
								ByteArrayOutputStream error = new ByteArrayOutputStream();
								e.printStackTrace(new PrintStream(error));
								alert(getString("runtime_error_alert_title"), error.toString(),getString("runtime_error_alert_lable_sure"));
							}
						};
					});
				}
			}
		}
		return result;
	}
	/****
	 * 启动程序
	 * 示例：
	 * Activity current = RuntimeContext.getCurrentActivity();
	 * Intent intent = new Intent(current, [需要跳入的类名].class);
	 * RuntimeContext.startActivity(intent);
	 * */
	public static void startActivity(Intent intent)
	{
		// Starts from the root activity rather than the current one, so setRootActivity must have
		// been called first.
		rootActivity.startActivity(intent);
	}
}
