/*
 * A separate singleton with MyDocumentType's suffix rules; it inherits all behaviour and keeps its
 * own instance field.
 */
package com.velberia.activity.util;

/**
 * 群组文档和共享文档用的文件类型，与MyDocumentType同一规则
 */
public class GroupFileType extends MyDocumentType {

	private static GroupFileType instance;

	public static synchronized GroupFileType getInstance() {
		if (instance == null) {
			instance = new GroupFileType();
		}
		return instance;
	}
}
