/*
 * Maps a file name's last suffix, ignoring case, to a TYPES row that holds an icon type word and a
 * MIME type. getFileType checks folders before suffixes, and the static getMIMEType falls back to
 * a wildcard type.
 */
package com.velberia.activity.util;

import com.velberia.filesystem.bean.DirEntry;

import java.util.Locale;

/**
 * 按文件名后缀判断文件类型，给出列表图标用的类型词和打开文件用的MIME类型
 */
public class MyDocumentType {

	private static MyDocumentType instance;

	/**
	 * Each row is suffix, type word, MIME type; find compares only column 0, and the first match
	 * wins.
	 */
	private static final String[][] TYPES = {
			{ "doc", "docType", "application/msword" },
			{ "docx", "docType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "pdf", "pdfType", "application/pdf" },
			{ "ppt", "pptType", "application/vnd.ms-powerpoint" },
			{ "pptx", "pptType", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "txt", "txtType", "text/plain" },
			{ "xls", "xlsType", "application/vnd.ms-excel" },
			{ "xlsx", "xlsType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "jpg", "pirtureType", "image/jpeg" },
			{ "jpeg", "pirtureType", "image/jpeg" },
			{ "png", "pirtureType", "image/png" },
			{ "bmp", "pirtureType", "image/bmp" },
			{ "gif", "pirtureType", "image/gif" },
			{ "mp3", "mp3Type", "audio/mpeg" } };

	protected MyDocumentType() {
	}

	public static synchronized MyDocumentType getInstance() {
		if (instance == null) {
			instance = new MyDocumentType();
		}
		return instance;
	}

	/**
	 * 回收站目录为gabageType，其他目录为folderType，文件按后缀，未知后缀为fileType
	 */
	public String getFileType(DirEntry dirEntry) {
		String ftype = dirEntry.getFtype();
		String fileId = dirEntry.getFileid();
		// A folder whose ID starts with r_ or c_ is tested before the plain folder case, which
		// would otherwise claim it.
		if ("folder".equals(ftype) && fileId != null
				&& (fileId.startsWith("r_") || fileId.startsWith("c_"))) {
			return "gabageType";
		}
		if ("folder".equals(ftype) || "delfolder".equals(ftype)) {
			return "folderType";
		}
		String[] type = find(dirEntry.getFname());
		return type == null ? "fileType" : type[1];
	}

	public static String getMIMEType(String name) {
		String[] type = find(name);
		return type == null ? "*/*" : type[2];
	}

	private static String[] find(String name) {
		// Example: "Report.PDF" gives dot 6, suffix "pdf" and the pdf row; "README" or a null name
		// gives no row. A trailing dot leaves an empty suffix that matches nothing.
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		String suffix = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		for (String[] type : TYPES) {
			if (type[0].equals(suffix)) {
				return type;
			}
		}
		return null;
	}
}
