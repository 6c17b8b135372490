/*
 * Small file helpers: one saves a bitmap as a JPEG, one writes a string as UTF-8 and replaces the
 * file's contents, and one reads a file back as UTF-8 text. Failures are reported by returning
 * false or partial text, never by throwing.
 */
package com.sydefen.sydefen.util;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {
    public static boolean saveBitmap(String path, Bitmap imgBitmap) {
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            // A path with no parent directory gives a null dir. The resulting exception is caught
            // and the method returns false.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                // The data is always written as JPEG at quality 100, whatever extension the path
                // has.
                imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeString(File file, String info) {
        BufferedWriter bw = null;
        try {
            // false opens the file for overwriting, so earlier contents are replaced rather than
            // appended to.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
            // 建立一个输出流对象writer
            bw.write(info);// 把info内容写入到file文件
            bw.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static String readString(File file) {
        StringBuilder sbf = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets \r\n, so text written as "a\nb" reads back
                // as "a\r\nb\r\n". A missing file gives "", and a read error part way gives the
                // lines read so far.
                sbf.append(line + "\r\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sbf.toString();
    }
}
