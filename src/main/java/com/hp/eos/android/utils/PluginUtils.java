/*
 * Finds companion packages that share this app's user id, and installs the resources bundled in
 * such a package. It reads plugin_res.zip from that package's assets and takes apps.list and the
 * per-skin .manifest files from it. It asks the server which skin each app directory should use,
 * then extracts the mapped entries under the sandbox apps root. installPlugin drives the order:
 * getAppsList, calculateSkins, unzip, then setPluginInstalled, which stores the bundled version in
 * default shared preferences so that isPluginInstalled can compare against it later. Each unzip
 * streams the asset zip twice, once for the manifests and once for the data.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils
{
    private static final String TAG = PluginUtils.class.getSimpleName();
    /**
     * Asset name opened inside the plugin package's own assets, not this app's; both manifest
     * reading and extraction open it.
     */
    private static final String RES_ZIP = "plugin_res.zip";

    /**
     * 4096-byte chunk size used when copying each extracted zip entry to its destination files.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Returns the installed packages whose sharedUserId equals this app's, leaving out this app
     * itself; any exception, a failed lookup included, is logged and the list gathered so far,
     * possibly empty, is returned.
     */
    public static ArrayList<PackageInfo> getPluginPackageInfos()
    {
        Context context = RuntimeContext.getContext();

        ArrayList<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            final PackageInfo myPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            final List<PackageInfo> pis = packageManager.getInstalledPackages(0);
            if(pis != null)
            {
                for(PackageInfo pi : pis)
                {
                    if(myPackageInfo.sharedUserId.equals(pi.sharedUserId) && !context.getPackageName().equals(pi.packageName))
                    {
                        packageInfos.add(pi);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "getPluginPackageInfos -- " + e.toString());
        }
        return packageInfos;
    }

    /**
     * Stores the bundled version from apps.list under its app id in default shared preferences,
     * where isPluginInstalled reads it back. apps.list is parsed as a JSON object of app id to
     * version; only the first key the iterator yields is stored, and a missing list or malformed
     * JSON leaves preferences unchanged.
     */
    public static void setPluginInstalled(String packageName)
    {
        String appsList = getAppsList(packageName);
        if (appsList == null)
        {
            return;
        }
        try
        {
            JSONObject appsListObject = new JSONObject(appsList);
            Iterator<String> appIds = appsListObject.keys();
            if (appIds.hasNext())
            {
                String appId = appIds.next();
                String builtInVersion = appsListObject.optString(appId);

                Context context = RuntimeContext.getContext();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(appId, builtInVersion);
                // commit writes synchronously, so the version is stored before installPlugin
                // returns.
                editor.commit();

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * True only when a version is stored for the first app id and it is the bundled version or
     * newer. An empty or absent stored value always means not installed.
     */
    public static boolean isPluginInstalled(String packageName)
    {
        boolean installed = false;
        String appsList = getAppsList(packageName);
        if (appsList == null)
        {
            return installed;
        }
        try
        {

            JSONObject appsListObject = new JSONObject(appsList);
            Iterator<String> appIds = appsListObject.keys();
            if (appIds.hasNext())
            {
                String appId = appIds.next();
                String builtInVersion = appsListObject.optString(appId);

                Context context = RuntimeContext.getContext();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String installedVersion = sharedPreferences.getString(appId, "");

                Log.d(TAG, "appId = " + appId + "; version = " + builtInVersion + "; installed = " + installedVersion);
                if (!TextUtils.isEmpty(installedVersion))
                {
                    if (OSUtils.compareVersion(installedVersion, builtInVersion) >= 0)
                    {
                        installed = true;
                    }
                }

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * Returns the server's skin per app directory for this device, or null when the server gives
     * none or on InitializeException.
     * The response is copied into a HashMap because the public unzip casts its map argument to
     * HashMap.
     */
    public static HashMap<String, String> calculateSkins(String appsList)
    {
        // Device info and the calculate API URL both come from the global sandbox and are passed
        // along with the raw apps.list text.
        EOSMap deviceInfo = GlobalSandbox.sandbox().getMap("$deviceInfo");
        String apiUrl = RuntimeContext.getCalculateApiUrl(GlobalSandbox.sandbox());
        HashMap<String, String> skins = null;
        try
        {
            Map<String, String> serverResponse = RuntimeContext.calculateSkins(apiUrl, deviceInfo, appsList);
            skins = serverResponse == null ? null : new HashMap<String, String>(serverResponse);
        }
        catch (InitializeException e)
        {
            Log.e(TAG, "calculateSkins -- " + e.toString());
            skins = null;
        }
        return skins;
    }

    /**
     * Returns true only when the server gave a skin map and extraction ended without an
     * IOException, and only then marks the plugin installed; a null skin map means nothing is
     * extracted.
     */
    public static boolean installPlugin(String packageName)
    {
        boolean success = false;
        String appsRoot = GlobalSandbox.sandbox().getAppsRoot().getAbsolutePath() + File.separator;

        String appsList = PluginUtils.getAppsList(packageName);
        HashMap<String, String> bestSkins = PluginUtils.calculateSkins(appsList);
        if(bestSkins == null)
        {
            Log.e(TAG, "Unable to get the best skins from the server side.");
        }
        else
        {
            success = PluginUtils.unzip(packageName, appsRoot, bestSkins);
            if(success)
            {
                PluginUtils.setPluginInstalled(packageName);
            }
        }
        return success;
    }

    /**
     * Returns the text of the apps.list entry, or null when the zip has no such entry or could not
     * be read, since retreiveManifests then returns a map without it.
     */
    public static String getAppsList(String packageName)
    {
        Log.d(TAG, "getAppList");
        HashMap<String, String> manifests = retreiveManifests(packageName, RES_ZIP);
        String list = manifests.get("apps.list");
        if(list == null)
        {
            Log.e(TAG, "Unable to find the apps.list from the apps.zip");
        }
        return list;
    }

    /**
     * Streams the named zip from the package's assets and maps entry name to text for apps.list
     * and every entry ending in .manifest; other entries are skipped unread. Names keep their zip
     * directory, e.g. "apps/foo/hd.manifest". On IOException or an unknown package the error is
     * logged and whatever was collected before it is returned, so callers never get null.
     */
    private static HashMap<String, String> retreiveManifests(String packageName, String zip)
    {
        HashMap<String, String> manifests = new HashMap<String, String>();
        ZipInputStream zipInputStream = null;
        try
        {
            final Context pluginCtx = RuntimeContext.getContext().createPackageContext(packageName, 0);
            final AssetManager assets = pluginCtx.getAssets();
            final InputStream inputStream = assets.open(zip);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            String fileName;
            while ((entry = zipInputStream.getNextEntry()) != null)
            {
                fileName = entry.getName();
                if(fileName.equals("apps.list") || fileName.endsWith(".manifest"))
                {
                    // IOUtils.toString reads only to the end of the current entry, because
                    // ZipInputStream reports end of stream at each entry boundary.
                    String contents = IOUtils.toString(zipInputStream);
                    manifests.put(fileName, contents);
                }
                zipInputStream.closeEntry();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Unable to get apps.list and manifest files from the asset " + zip, e);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Unable to get apps.list and manifest files from package " + packageName, e);
        }
        finally
        {
            IOUtils.closeQuietly(zipInputStream);
        }
        return manifests;
    }

    /**
     * Creates appsRoot if needed, then extracts. A failed mkdirs is only logged. It returns false
     * when an IOException reaches here, a missing package included.
     */
    public static boolean unzip(String packageName, String appsRoot, Map<String, String> bestSkins)
    {
        Log.d(TAG, "unzip");
        boolean result = false;
        try
        {
            File path = new File(appsRoot);
            if (!path.exists() || !path.isDirectory())
            {
                if (!path.mkdirs())
                {
                    Log.e(TAG, path.getAbsolutePath() + " cannot create.");
                }
            }
            // Precondition: bestSkins must be a HashMap; any other map makes this cast throw
            // ClassCastException, which is not caught here.
            unzip(packageName, (HashMap<String, String>) bestSkins, appsRoot, RES_ZIP);
            result = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The first pass turns manifests into a map from zip entry name to destination paths; the
     * second pass streams the zip once and copies each mapped entry to all its destinations under
     * appsRoot. bestSkins maps an app directory in the zip, given without a trailing slash, to a
     * skin name.
     */
    private static void unzip(String packageName, HashMap<String, String> bestSkins, String appsRoot, String pluginResZip) throws IOException
    {
        HashMap<String, String> manifests = retreiveManifests(packageName, pluginResZip);
        Map<String, String[]> mapping = new HashMap<String, String[]>();
        // each manifest line: <target path>\t<entry name in the zip>
        Pattern p = Pattern.compile("^(.+)\\t(\\w+)$", Pattern.MULTILINE);
        // Counts matched manifest lines, repeats of the same entry included, so it can exceed the
        // number of distinct entries extracted.
        int total = 0;
        for(Map.Entry<String, String> skin : bestSkins.entrySet())
        {
            String dir = skin.getKey() + '/';
            // remove rather than get, so each manifest is used at most once; e.g. key "apps/foo"
            // with skin "hd" looks up "apps/foo/hd.manifest".
            String manifest = manifests.remove(dir + skin.getValue() + ".manifest");
            // An absent or empty manifest falls back to "apps/foo/default.manifest"; when the skin
            // already is default, or the fallback is missing too, the directory is skipped and
            // none of its files are extracted.
            if(TextUtils.isEmpty(manifest))
            {
                // try "default" skin
                if(skin.getValue().equals("default"))
                {
                    continue;
                }
                else
                {
                    manifest = manifests.remove(dir + "default.manifest");
                    if(TextUtils.isEmpty(manifest))
                    {
                        continue;
                    }
                }
            }
            // MULTILINE lets ^ and $ match at every line, and the entry name must be word
            // characters only, so a line like "img/a.png<TAB>abc123" matches while one whose entry
            // name holds a dot or slash is skipped.
            Matcher m = p.matcher(manifest);
            while(m.find())
            {
                // Both names get the app directory prefix: that line in apps/foo's manifest maps
                // zip entry apps/foo/abc123 to apps/foo/img/a.png under appsRoot.
                String src = dir + m.group(2);
                String dest = dir + m.group(1);
                // When an entry already has destinations the array grows by one, so one stored
                // file can be written to several paths, in manifest order.
                String[] dests = mapping.remove(src);
                if(dests != null)
                {
                    String[] arr = new String[dests.length + 1];
                    for(int i = 0; i < dests.length; i++)
                    {
                        arr[i] = dests[i];
                    }
                    arr[dests.length] = dest;
                    mapping.put(src, arr);
                }
                else
                {
                    mapping.put(src, new String[] { dest });
                }
                total++;
            }
        }
        Log.d(TAG, "Installing the built in mobility apps: " + total + " files.");

        ZipInputStream zipInputStream = null;
        try
        {
            final Context pluginCtx = RuntimeContext.getContext().createPackageContext(packageName, 0);
            final AssetManager assets = pluginCtx.getAssets();
            final InputStream inputStream = assets.open(pluginResZip);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            String fileName;
            // Remembers parent directories already checked, so exists and mkdirs run once per
            // directory rather than once per file.
            Set<String> folders = new HashSet<String>();
            while ((entry = zipInputStream.getNextEntry()) != null)
            {
                fileName = entry.getName();
                // remove means a name appearing twice in the zip is written only at its first
                // occurrence, and entries that no manifest mentions are skipped.
                String[] dests = mapping.remove(fileName);
                if(dests != null)
                {
                    OutputStream[] outs = new OutputStream[dests.length];
                    for(int i = 0; i < dests.length; i++)
                    {
                        fileName = dests[i];
                        File file = new File(appsRoot, fileName);
                        // A destination such as "apps/foo/../../../x" resolves outside appsRoot
                        // and is skipped, leaving its slot null so the copy loop ignores it.
                        if(!isWithin(new File(appsRoot), file))
                        {
                            Log.w(TAG, "Skipping " + fileName + ", it is outside of " + appsRoot);
                            continue;
                        }
                        String parentPath = file.getParent();
                        if(!folders.contains(parentPath))
                        {
                            folders.add(parentPath);
                            File dir = file.getParentFile();
                            if(!dir.exists())
                            {
                                // The mkdirs result is not checked; if it fails, the
                                // FileOutputStream below fails and is logged.
                                dir.mkdirs();
                            }
                        }
                        try
                        {
                            // A destination that cannot be opened stays null and is skipped, while
                            // the entry's other destinations are still written.
                            outs[i] = new FileOutputStream(file);
                        }
                        catch(Exception e)
                        {
                            Log.w(TAG, "Unable to create " + fileName, e);
                        }
                    }
                    byte[] data = new byte[DEFAULT_BUFFER_SIZE];
                    int count;
                    // read returns -1 at the end of the current entry, so each chunk of up to 4096
                    // bytes is fanned out to every open destination of this entry only.
                    while(-1 != (count = zipInputStream.read(data)))
                    {
                        for(int i = 0; i < outs.length; i++)
                        {
                            if(outs[i] != null)
                            {
                                try
                                {
                                    outs[i].write(data, 0, count);
                                }
                                catch(Exception e)
                                {
                                    // A failed write closes and drops only that destination,
                                    // keeping what was already written there; the others keep
                                    // receiving data.
                                    IOUtils.closeQuietly(outs[i]);
                                    outs[i] = null;
                                }
                            }
                        }
                    }
                    // closeQuietly ignores the null slots left by skipped or failed destinations.
                    for(OutputStream out : outs)
                    {
                        IOUtils.closeQuietly(out);
                    }
                }
                zipInputStream.closeEntry();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
            // Rethrown so the public unzip returns false, as for a missing package below.
            throw e;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Unable to get apps.list and manifest files from the package " + packageName, e);
            throw new IOException(e);
        }
        finally
        {
            IOUtils.closeQuietly(zipInputStream);
        }
    }

    /**
     * Paths are canonicalized first, so .. and symbolic links are resolved. The appended separator
     * keeps a sibling such as /data/apps2/x from passing for base /data/apps, and base itself does
     * not count as inside. Any IOException is treated as outside.
     */
    private static boolean isWithin(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            if(!basePath.endsWith(File.separator))
            {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
