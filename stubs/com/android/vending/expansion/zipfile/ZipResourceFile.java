/*
 * Stand-in for the APK expansion zip library's ZipResourceFile
 * (com.android.vending.expansion.zipfile): reads entries of one or more expansion zips with
 * java.util.zip; an entry in a later (patch) zip hides the same entry in an earlier one.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> zipFiles = new ArrayList<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        zipFiles.add(0, new ZipFile(zipFileName));
    }

    /** Returns the entry's contents, or null when no zip holds that path. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : zipFiles) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
