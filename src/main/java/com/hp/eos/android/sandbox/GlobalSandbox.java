/*
 * A process-wide sandbox that owns the on-device storage tree for mobility apps and the registry
 * of their app sandboxes. Construction picks external storage when it is mounted and the app's
 * private files directory otherwise, then creates the root, apps, data and temp folders, with
 * dot-prefixed names in production storage mode. scanApps and scanApp read each app folder's
 * manifest, register an AppSandbox, then initialise it, install or patch it, and load it,
 * unregistering and destroying it on an I/O failure. installFile and installURL unzip packages
 * into the apps folder, and other methods read session and profile values held in this sandbox.
 */
package com.hp.eos.android.sandbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.app.ManifestVersionMapping;
import com.hp.eos.android.sandbox.app.MobilityAppRegistry;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class GlobalSandbox extends DefaultSandbox implements
		GlobalSandboxDelegate {
	private static final String TAG = GlobalSandbox.class.getSimpleName();

	/**
	 * The single instance is set by initial. sandbox() returns null until initial has run, and a
	 * later initial call replaces the instance.
	 */
	private static GlobalSandbox sandbox = null;

	public static final String TEMP_FOLDER_PREFIX = "!";

	public static GlobalSandbox initial(SystemConfig config, Context context) {
		sandbox = new GlobalSandbox(config, context);
		return sandbox;
	}

	public static GlobalSandbox sandbox() {
		return sandbox;
	}

	private MobilityAppRegistry registry;

	private File root;

	private File appsRoot;
	private File dataRoot;
	private File tempRoot;

	public GlobalSandbox(SystemConfig config, Context context) {

		File storageRoot;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& Environment.getExternalStorageDirectory().exists()) {
			storageRoot = Environment.getExternalStorageDirectory();
		} else {
			storageRoot = context.getFilesDir();
		}

		root = new File(storageRoot, config.getStorageHome());
		// mkdirs creates the storage home along with any missing parents. The subfolders below can
		// use mkdir because the root then exists, and all the return values are ignored.
		root.mkdirs();

		appsRoot = new File(root, config.isStorageProdMode() ? ".apps" : "apps");
		appsRoot.mkdir();

		dataRoot = new File(root, config.isStorageProdMode() ? ".data" : "data");
		dataRoot.mkdir();

		tempRoot = new File(root, config.isStorageProdMode() ? ".tmp" : "tmp");
		tempRoot.mkdir();

		registry = new MobilityAppRegistry();

		// The server addresses and the storage root path are exposed as "$"-prefixed values in
		// this sandbox.
		this.put_value("$server", config.getServerHttp());
		this.put_value("$servers", config.getServerHttps());
		this.put_value("$documentRoot", root.getAbsolutePath());
	}

	public File getRoot() {
		return root;
	}

	public File getAppsRoot() {
		return appsRoot;
	}

	public File getTempRoot() {
		return tempRoot;
	}

	@Override
	public GlobalSandbox getGlobalSandbox() {
		return this;
	}

	/**
	 * With withStorage it deletes the whole storage tree, data and temp included. Otherwise it
	 * deletes only the installed apps folder. deleteQuietly ignores failures, and the registry is
	 * left as it is.
	 */
	public void reset(boolean withStorage) {
		if (withStorage) {
			FileUtils.deleteQuietly(root);
		} else {
			FileUtils.deleteQuietly(appsRoot);
		}
	}

	@Override
	@Deprecated
	public EOSList listApps(String category) {
		AppManagementService manager = (AppManagementService) ESRegistry
				.getInstance().getService("appmanagement");

		// Copies the registry's sandboxes for the category into a new EOSList.
		Iterable<AppSandbox> apps = this.doListApps(category);
		EOSList list = new EOSList();
		for (AppSandbox sbx : apps) {
			list.add(sbx);
		}
		return list;
	}

	@Override
	@Deprecated
	public AppSandbox getAppSandboxById(String appId) {
		return this.getAppSandbox(appId);
	}

	@Override
	public AppSandbox _LUA_getAppSandbox(String appId) {
		return this.getAppSandbox(appId);
	}

	public AppSandbox getAppSandbox(String appId) {
		return registry.getAppSandbox(appId);
	}

	public Iterable<AppSandbox> doListApps(String categories) {
		return registry.getAppSandboxes(categories);
	}

	public ManifestVersionMapping scanApps() {

		File[] files = this.appsRoot.listFiles();
		// Returns null when the apps folder is missing, unreadable or empty, leaving the registry
		// unchanged. Otherwise it returns the registry itself.
		if (files == null || files.length == 0) {
			return null;
		}

		for (File folder : files) {
			// Skipped: plain files, folders whose name starts with "!" (treated as temporary), and
			// folders without a readable manifest.
			if (folder.isDirectory() && !folder.getName().startsWith(TEMP_FOLDER_PREFIX)) {
				Manifest manifest = this.loadManifest(folder);
				if (manifest == null) {
					continue;
				}
				// Only a manifest the registry reports as changed produces a new sandbox, and the
				// sandbox it replaces is destroyed.
				if (registry.isAppChanged(manifest)) {
					AppSandbox sbx = new AppSandbox(this, manifest,
							this.getAppFolder(manifest.getAppId()),
							this.getDataFolder(manifest.getAppId()));
					AppSandbox old = registry.register(sbx);
					if (old != null) {
						old.destroy();
					}
				}
			}
		}

		// This pass covers every registered sandbox, not only newly registered ones, so
		// ensureInitialized, install or patch, and load run on unchanged apps too.
		for (AppSandbox sandbox : registry.getAppSandboxes()) {
			try {
				sandbox.ensureInitialized();
				if (!sandbox.isInstalled()) {
					sandbox.installApp();
				} else {
					sandbox.patchApp();
				}
				sandbox.load();
			} catch (IOException e) {
				// On an I/O failure the app is unregistered and destroyed, and the loop moves on
				// to the rest.
				Log.w(TAG, "Unable to install or patch the mobility app: "
						+ sandbox.getAppId());
				registry.unregister(sandbox);
				sandbox.destroy();
			}
		}

		return registry;
	}

	public AppSandbox scanApp(String appId) {
		AppSandbox sbx = null;

		// Unlike scanApps, this registers the folder's app without checking whether it changed. It
		// returns null if the folder is missing, the manifest cannot be read or installation
		// fails.
		File file = new File(this.appsRoot, appId);
		if (file.isDirectory()) {
			Manifest manifest = this.loadManifest(file);
			if (manifest == null) {
				return null;
			}

			sbx = new AppSandbox(this, manifest,
					this.getAppFolder(manifest.getAppId()),
					this.getDataFolder(manifest.getAppId()));
			AppSandbox old = registry.register(sbx);
			// The replaced sandbox is kept alive when its app id equals the root activity's boot()
			// value.
			if (old != null
					&& !StringUtils.equals(old.getAppId(), RuntimeContext
							.getRootActivity().boot())) {
				old.destroy();
			}

			try {
				sbx.ensureInitialized();
				if (!sbx.isInstalled()) {
					sbx.installApp();
				} else {
					sbx.patchApp();
				}
				sbx.load();
			} catch (IOException e) {
				Log.w(TAG, "Unable to install or patch the mobility app: "
						+ sbx.getAppId());
				registry.unregister(sbx);
				sbx.destroy();
				return null;
			}

			// After one app loads, every registered app reloads its Lua path.
			for (AppSandbox app : registry.getAppSandboxes()) {
				app.loadLuaPath();
			}
		}

		return sbx;
	}

	private Manifest loadManifest(File folder) {
		Manifest manifest = null;

		// Returns null when the manifest file is missing, cannot be read, or parses to a null or
		// empty map.
		File file = getManifest(folder);
		if (!file.exists()) {
			Log.d(TAG, "Invalid Mobility App: " + folder);
			return manifest;
		}

		Map<String, Object> map = null;
		try {
			String json = FileUtils.readFileToString(file);
			map = JSONUtil.toHashMap(json);
			if (map == null || map.size() == 0) {
				Log.d(TAG, "Invalid Mobility App: " + folder);
				return manifest;
			}
		} catch (IOException e) {
			Log.w(TAG, "Unable to read the input file: " + file.getAbsolutePath(), e);
			return manifest;
		}

		manifest = new Manifest(map);
		return manifest;
	}

	public static File getManifest(File folder) {
		// Example for a default locale "fr_FR": the loop tries manifest.fr_FR.json, then
		// manifest.fr.json, then breaks when no '_' remains. After that it tries manifest.en.json
		// and finally manifest.json.
		String lang = Locale.getDefault().toString();

		// Try manifest.<locale>.json, dropping locale parts from the end
		File file = null;
		while (true) {
			file = new File(folder, "manifest." + lang + ".json");
			if (file.exists()) {
				return file;
			}
			int p = lang.lastIndexOf('_');
			if (p == -1) {
				break;
			}
			lang = lang.substring(0, p);
		}
		if (lang != "en") {
			file = new File(folder, "manifest.en.json");
			if (file.exists()) {
				return file;
			}
		}

		// manifest.json is returned even when it does not exist, and loadManifest checks that.
		file = new File(folder, "manifest.json");
		return file;
	}

	public File getAppFolder(String appId) {
		return new File(this.appsRoot, appId);
	}

	public File getDataFolder(String appId) {
		return new File(this.dataRoot, appId);
	}

	@Override
	public String getScopeId() {
		return "$global";
	}

	public boolean installFile(String appFilePath, String appId) {
		boolean installed = false;

		// The archive is unzipped into the apps folder, so its entries are placed relative to that
		// folder. Returns false if the path does not exist or unzipping throws.
		File file = new File(appFilePath);
		if (!file.exists()) {
			Log.e(TAG, "install file:{" + appFilePath + "} may be not existed");
			return installed;
		}

		try {
			ZipUtil.unzip(file, this.appsRoot);
			Log.d(TAG, "install file:{" + appFilePath + "} =====>:"
					+ file.getAbsolutePath());
			installed = true;
		} catch (IOException e) {
			Log.w(TAG, "Unable to unzip the file: " + file.getAbsolutePath()
					+ " to " + this.appsRoot.getAbsolutePath(), e);
		}

		return installed;
	}

	public boolean installURL(String url, String appId, String version) {
		boolean installed = false;
		// Downloads only when the url is non-null and the HTTP service reports a connection. The
		// downloaded file is deleted after the unzip attempt, and on success scanApp registers and
		// loads the app. The result reflects only the unzip, not scanApp.
		if (url != null && HttpService.httpService.isConnected()) {

			File file = HttpService.httpService.download(url, 3, false,
					DialogService.dialogService.createProgressMonitor());
			if (file != null && file.exists() && file.isFile()) {
				installed = installFile(file.getAbsolutePath(), appId);
				FileUtils.deleteQuietly(file);
				if (installed) {
					this.scanApp(appId);
				}
			}

		}
		return installed;
	}

	public SQLiteDatabase openOrCreateDatabase(String dbName) {

		// The database file sits directly in the storage root under the name dbName.
		return SQLiteDatabase.openOrCreateDatabase(new File(root, dbName), null);
	}

	public String getSessionId() {
		// The value held in this sandbox wins. On a miss it falls back to the system database
		// under this sandbox's scope id, without storing the result here.
		String sessionId = (String) this.get("$sessionId");
		if (null == sessionId) {
			sessionId = RuntimeContext
					.getSystemDatabase()
					.loadString("$sessionId", GlobalSandbox.sandbox().getScopeId());

		}
		return sessionId;
	}

	public String getSecureCode() {
		String securecode = (String) this.get("$securecode");
		if (null == securecode) {
			securecode = RuntimeContext
					.getSystemDatabase()
					.loadString("$securecode", GlobalSandbox.sandbox().getScopeId());

		}
		return securecode;
	}

	public String getUserSN() {
		// Both profile readers return null when no "$profile" map is set, and they cast the map
		// entry to String.
		@SuppressWarnings("unchecked")
		Map<String, Object> loginProfileData = (Map<String, Object>) this.get("$profile");

		return loginProfileData==null?null:(String)loginProfileData.get("serialNumber");
	}

	public String getUserName() {
		@SuppressWarnings("unchecked")
		Map<String, Object> loginProfileData = (Map<String, Object>) this.get("$profile");
		return loginProfileData==null?null:(String)loginProfileData.get("displayName");
	}

	@Override
	public PageSandbox getPageSandbox(final String appId, final String pageId) {
		// Scans the app's page sandboxes linearly for an exact page id, returning null when the
		// app or the page is not found.
		AppSandbox appSandbox = registry.getAppSandbox(appId);
		if (appSandbox == null) {
			return null;
		}
		for (PageSandbox pageSandbox : appSandbox.getPageSandboxs()) {
			if (pageSandbox.getPageId().equals(pageId)) {
				return pageSandbox;
			}
		}
		return null;
	}

	public boolean removeApp(String appId) {
		AppSandbox sandbox = getAppSandbox(appId);
		if (sandbox == null) {
			return false;
		}
		// The sandbox is unregistered and destroyed before its app folder and data folder are
		// deleted. Returns false only for an unknown id.
		registry.unregister(sandbox);
		sandbox.destroy();

		FileUtils.deleteQuietly(sandbox.getFolder("."));

		FileUtils.deleteQuietly(sandbox.getDataFile("."));

		return true;
	}

}
