/*
 * Static file helpers: getFilePath gives the app's private files directory, and copyFile streams
 * one file into another in 8 KB chunks. copyFile closes both streams and only prints an
 * IOException, so callers learn nothing of a failure.
 */
package com.obmenia.mhtpad.base;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class Utils {
	/**
	 * 应用自己的文件目录
	 */
	public static String getFilePath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * 复制文件; 源文件不存在或复制失败时什么也不做
	 */
	public static void copyFile(String oldPath, String newPath) {
		try (InputStream in = new FileInputStream(oldPath); OutputStream out = new FileOutputStream(newPath)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
