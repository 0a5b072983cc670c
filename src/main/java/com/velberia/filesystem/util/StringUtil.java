/*
 * Static string helpers that split a file ID into a two-character type prefix and the rest, map a
 * server reply to a status constant, and test an email's shape with a regex.
 */
package com.velberia.filesystem.util;

import com.velberia.filesystem.constant.Constants;

/**
 * @Description 字符串操作工具类
 */
public class StringUtil {

	private static final int PRIX_LENGTH = 2;

	/**
	 * @param fileId
	 * @return 获得文件ID类型
	 */
	public static String getFileIdType(String fileId) {

		// For "ab123" this gives "ab" and getRealFileId gives "123"; IDs shorter than two
		// characters throw StringIndexOutOfBoundsException.
		return fileId.substring(0, PRIX_LENGTH);
	}

	/**
	 * @param fileId 文件ID
	 * @return 获得文件真实ID
	 */
	public static String getRealFileId(String fileId) {

		return fileId.substring(PRIX_LENGTH, fileId.length());
	}

	/**
	 * @param result
	 * @return 1: ok, 4: serverError, 5: invalidToken, 6: stubNotExists, 0: 其他
	 * @Description 解析返回结果
	 */
	public static int resultCode(String result) {

		// Characters 2 and 3 must spell ok, as in the reply ["ok"] of length 6, so success skips
		// JSON parsing entirely.
		if (result.length() > 5
				&& "ok".equals(result.substring(2, 4))) {
			return Constants.SUCCESS;
		}

		String[] resultJson = JsonUtil.jsonToStringArray(result);
		if (resultJson.length > 0) {
			if ("serverError".equals(resultJson[0])) {
				return Constants.SERVER_ERROR;
			} else if ("invalidToken"
					.equals(resultJson[0])) {
				return Constants.INVALID_TOKEN;
			} else if ("stubNotExists"
					.equals(resultJson[0])) {
				return Constants.STUB_NOT_EXISTS;
			} 
		} 

		return Constants.OTHER_ERROR;

	}

	public static boolean checkEmail(String email) {
		// 用户名可含点；域名可有子域名，各段不限长短（如qq.com）
		String check = "\\p{Alpha}[\\w.]{2,15}[@][a-z0-9]+([.][a-z0-9]+)*[.]\\p{Lower}{2,}";
		return email.matches(check);
	}
}
