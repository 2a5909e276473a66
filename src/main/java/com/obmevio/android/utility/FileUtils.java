/*
 * Reads a whole text file into one string and splits file names at their last dot.
 */
package com.obmevio.android.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {
    public static String readFile(File file) {
        String result = "";
        FileReader reader = null;
        BufferedReader br = null;

        try {
            reader = new FileReader(file);
            br = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so lines are joined with nothing between them: a
            // file holding "a" and "b" on two lines gives "ab". On a read error the result stays
            // empty rather than partial.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String stripExtension(String filename) {
        // Only the last dot counts: "archive.tar.gz" gives "archive.tar", a name with no dot comes
        // back unchanged, and ".profile" gives an empty string.
        int dotpos = filename.lastIndexOf(".");

        if (dotpos != -1) {
            filename = filename.substring(0, dotpos);
        }
        return filename;
    }

    public static String getExtension(String filename) {
        String ext = "";
        // "archive.tar.gz" gives "gz"; "name." and a name with no dot both give an empty string.
        int dotpos = filename.lastIndexOf(".");

        if (dotpos != -1) {
            ext = filename.substring(dotpos + 1);
        }
        return ext;
    }
}
