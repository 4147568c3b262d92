/*
 * Minimal text-file helpers: read a whole file into one string, test whether a path exists, and
 * write a string to a path, creating parent directories and replacing old content. Reading and
 * writing use the platform default charset, and errors are reported only as printed stack traces.
 */
package com.privirix.qcsdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

    // 读取失败时返回null
    public static String readFile(String filename) {
        // readLine strips line terminators and none are added back, so a file with lines a and b
        // reads as "ab".
        StringBuffer sb = new StringBuffer();
        String result = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // result is set only after the whole file is read, so any exception, a missing file
            // included, leaves it null.
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    public static boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static void saveFile(String filename, String content) {
        Writer writer = null;
        try {
            File file = new File(filename);
            File parent = file.getParentFile();
            // mkdirs creates every missing ancestor. Its result is not checked, so a failure
            // surfaces as an exception when the stream opens.
            if ((!parent.exists()) && (!parent.isDirectory())) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // A FileOutputStream opened without append truncates the file, so earlier content is
            // replaced, not extended.
            writer = new OutputStreamWriter(new FileOutputStream(file));
            writer.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // Closing also flushes the writer; without it, buffered text may never reach
                    // the file.
                    writer.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
