/*
 * Deletes a path depth-first, removing each directory's children before the directory itself.
 */
package com.velberia.filesystem.util;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件，或整个目录及其内容
	 */
	public static void delete(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
