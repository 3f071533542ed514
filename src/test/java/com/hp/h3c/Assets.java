/*
 * Builds zip archives for tests and swaps them into the running app's assets. change copies the
 * built resource APK into a temp file, leaving out the asset entries being changed and appending
 * the new ones. It then puts that copy in place of the built one on the application's
 * AssetManager. apps and zip supply the most common change, an apps.zip built from a directory
 * under src/test/apps, and put writes each entry.
 */
package com.hp.h3c;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

/**
 * Gives the app other assets for a test: a copy of the resource APK with some assets replaced or
 * removed takes the place of the built one.
 */
public final class Assets {

    private Assets() {
    }

    /**
     * Each asset named in changes gets the given bytes; a null removes it.
     */
    public static void change(Map<String, byte[]> changes) throws Exception {
        Properties config = new Properties();
        // The test config on the classpath names the built resource APK under
        // android_resource_apk.
        InputStream in = Assets.class.getResourceAsStream("/com/android/tools/test_config.properties");
        config.load(in);
        in.close();
        String built = config.getProperty("android_resource_apk");

        File apk = File.createTempFile("resources", ".ap_");
        // Each call makes a new copy, which lasts only as long as this JVM.
        apk.deleteOnExit();
        ZipFile source = new ZipFile(built);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        Enumeration<? extends ZipEntry> entries = source.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // 7 is the length of "assets/", so the name is compared without that prefix; entries
            // outside assets and unchanged assets are copied with their original compression
            // method.
            if (!name.startsWith("assets/") || !changes.containsKey(name.substring(7))) {
                put(out, name, IOUtils.toByteArray(source.getInputStream(entry)), entry.getMethod());
            }
        }
        // Changed assets go in deflated; a null value writes nothing, so that asset, left out
        // above, is removed.
        for (Map.Entry<String, byte[]> change : changes.entrySet()) {
            if (change.getValue() != null) {
                put(out, "assets/" + change.getKey(), change.getValue(), ZipEntry.DEFLATED);
            }
        }
        out.close();
        source.close();

        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        ApkAssets[] apks = assets.getApkAssets();
        for (int i = 0; i < apks.length; i++) {
            // Canonical paths are compared so that relative and absolute forms of the same file
            // match; only the built APK's entry is replaced.
            if (new File(apks[i].getAssetPath()).getCanonicalPath().equals(new File(built).getCanonicalPath())) {
                apks[i] = ApkAssets.loadFromPath(apk.getAbsolutePath());
            }
        }
        assets.setApkAssets(apks, true);
    }

    /**
     * Gives the app the apps.zip of a test bundle: the files of src/test/apps/{bundle}, laid out
     * as src/main/apps is.
     */
    public static void apps(String bundle) throws Exception {
        // The empty change map zips every file as it is on disk.
        change(Collections.singletonMap("apps.zip", zip(bundle, Collections.<String, byte[]>emptyMap())));
    }

    /**
     * The files of src/test/apps/{bundle} zipped, each file named in changes with the given bytes.
     */
    public static byte[] zip(String bundle, Map<String, byte[]> changes) throws Exception {
        File root = new File("src/test/apps", bundle);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (File file : FileUtils.listFiles(root, null, true)) {
            // Names are relative to the bundle root with forward slashes, e.g.
            // src/test/apps/apps/demo/main.lua becomes demo/main.lua, and keys in changes must use
            // that form.
            String name = root.toURI().relativize(file.toURI()).getPath();
            // Only files that exist under root are written, so a name in changes with no such file
            // is not added.
            put(out, name, changes.containsKey(name) ? changes.get(name) : FileUtils.readFileToByteArray(file),
                    ZipEntry.DEFLATED);
        }
        out.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream out, String name, byte[] data, int method) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(method);
        // ZipOutputStream needs the CRC and both sizes before it writes a stored entry, so they
        // are computed here; deflated entries do not need them.
        if (method == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }
}
