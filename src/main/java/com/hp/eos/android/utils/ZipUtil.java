/*
 * Extracts zip archives into a folder. Path and File overloads hand both paths to LuaState.unzip,
 * while the stream overloads read entries in Java, create missing directories, write each file
 * entry and skip any entry whose resolved path falls outside the target folder. The stream passed
 * in is closed when extraction ends or fails.
 */
package com.hp.eos.android.utils;

import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtil {
    
    private static final String TAG = ZipUtil.class.getName();

    private ZipUtil() {
    }

    public static void unzip(String zipFileName, String folder) throws IOException {
        LuaState.unzip(zipFileName, folder);
    }

    public static void unzip(File zipFile, File folder) throws IOException {
        LuaState.unzip(zipFile.getAbsolutePath(), folder.getAbsolutePath());
    }

    public static void unzip(File zipFile, String folder) throws IOException {
        LuaState.unzip(zipFile.getAbsolutePath(), folder);
    }

    public static void unzip(InputStream inputStream, File folder) throws IOException {
        unzip(inputStream, folder.getAbsolutePath());
    }

    public static void unzip(InputStream inputStream, String folder) throws IOException {
        // The trailing slash lets entry names be joined by plain concatenation, so out plus
        // a/b.txt gives out/a/b.txt.
        if (!folder.endsWith("/"))
            folder += "/";
        ZipInputStream zipInputStream;
        // A stream that is already a ZipInputStream is used as is rather than wrapped a second
        // time.
        if (inputStream instanceof ZipInputStream) {
            zipInputStream = (ZipInputStream) inputStream;
        } else {
            zipInputStream = new ZipInputStream(inputStream);
        }
        try {
            // The added separator stops a sibling folder from passing the prefix test: with target
            // /data/out, an entry ../out2/x resolves to /data/out2/x, which does not start with
            // /data/out/ and is skipped.
            String canonicalFolder = new File(folder).getCanonicalPath() + File.separator;
            // Holds directory paths already handled, so exists and mkdirs run once per recorded
            // path.
            Set<String> folders = new HashSet<String>();
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String fileName = folder + entry.getName();
                File file = new File(fileName);
                // skip entries that would be written outside the target folder
                if (!file.getCanonicalPath().startsWith(canonicalFolder)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!folders.contains(fileName)) {
                        folders.add(fileName);
                        if (!file.exists())
                            file.mkdirs();
                    }
                } else {
                    String parentName = file.getParent();
                    if (!folders.contains(parentName)) {
                        folders.add(parentName);
                        File parent = file.getParentFile();
                        if (!parent.exists())
                            parent.mkdirs();
                    }
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        // Copies only the current entry, since the zip stream reports end of data
                        // where the entry ends.
                        IOUtils.copy(zipInputStream, outputStream);
                    } finally {
                        IOUtils.closeQuietly(outputStream);
                        try {
                            // Errors closing the entry are ignored; the output file has already
                            // been closed either way.
                            zipInputStream.closeEntry();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(zipInputStream);
        }
    }

}
