/*
 * Collects the app-wide constants. These cover integer result codes returned by login and logout,
 * the status words a server reply starts with, and the keys read from the login reply. It also
 * holds the service names that stubs are requested for, the root ids and id prefixes of each tree,
 * and the key used to encrypt the stored lock password.
 */
package com.velberia.filesystem.constant;

public class Constants {
	
	// 成功
	public static final int SUCCESS = 1;
	
	// 用户不存在
	public static final int USER_NOT_EXISTS = 2;
	
	// 密码不正确
	public static final int WRONG_PASSWORD = 3;
	
	// 服务器错误
	public static final int SERVER_ERROR = 4;

	/**
	 * Same value as SUCCESS, and DATA_DISCONNECTED is also 1, so codes from different groups
	 * overlap. Compare a result only against constants of its own group.
	 */
	public static final int OK = 1;
	
	/**
	 * Account returns this both for an unrecognised reply word and for an empty or unparseable
	 * reply.
	 */
	public static final int OTHER_ERROR = 0;
	
	public static final int INVALID_TOKEN = 5;
	
	public static final int STUB_NOT_EXISTS = 6;
	
	// 手机网络断开状态
	public static final int DATA_DISCONNECTED = 1;
	
	// 手机联通网络的状态值
	public static final int NETWORK_TYPE_MOBILE = 2;
	
	// 手机电信和WiFi网络的状态值
	public static final int NETWORK_TYPE_WIFI = 3;
	
	// 手机漫游状态
	public static final int NETWORK_ROAMING = 4;

	/**
	 * These are matched against the first element of a server reply array. For example, a login
	 * reply whose first word is wrongPassword maps to the code WRONG_PASSWORD.
	 */
	public static final String FALSE_MESSAGE = "false";
	
	public static final String TRUE_MESSAGE = "true";
	
	public static final String OK_MESSAGE = "ok";
	
	public static final String INVALID_TOKEN_MESSAGE = "invalidToken";
	
	public static final String STUB_NOT_EXISTS_MESSAGE = "stubNotExists";
	
	public static final String USER_NOT_EXISTS_MESSAGE = "userNotExists";
	
	public static final String WRONG_PASSWORD_MESSAGE = "wrongPassword";
	
	public static final String SERVER_ERROR_MESSAGE = "serverError";
	
	public static final String PARENT_IS_FILE = "parentIsFile";
	
	// 账户服务
	public static final String ACCOUNT_SERVICE = "account";
	
	// 组织服务
	public static final String ORG_SERVICE = "org";
	
	// 文件服务
	public static final String FILE_SYS_SERVICE = "filesys";
	
	// 群组文件服务
	public static final String GROUP_FILE_SERVICE = "groupfile";
	
	// Web客户端管理服务
	public static final String WEB_CLIENT_SERVICE = "webclient";
	
	// 文件分享服务
	public static final String FILE_SHARE_SERVICE = "fileshare";
	
	/**
	 * Each root id is a prefix plus "0". For example, MY_DOCUMENT_ID_PRIX "f_" followed by "0"
	 * gives "f_0", and GROUP_ID_PRIX "g_" followed by "0" gives "g_0".
	 */
	public static final String MY_DOCUMENT_ROOT_ID = "f_0";
	
	public static final String GROUP_ROOT_ID = "g_0";
	
	public static final String ENTRY_ID = "e_0";
	
	/**
	 * Account gives the synthetic top unit of the organisation tree this id. Unit path building
	 * stops when it climbs to that unit.
	 */
	public static final String UNIT_ROOT_ID = "0";
	
	public static final String MY_PHOTO_NAME = "我的照片";
	
	public static final String KEYWORD_URL = "url";
	
	public static final String KEYWORD_TOKEN = "token";
	
	public static final String KEYWORD_USER = "username";
	
	public static final String KEYWORD_SERVICE = "service";
	
	/**
	 * Prefixes that mark which tree an id belongs to: group, my documents, their two recycle
	 * trees, and incoming and outgoing shares.
	 */
	public static final String GROUP_ID_PRIX = "g_";
	
	public static final String MY_DOCUMENT_ID_PRIX = "f_";
	
	public static final String GROUP_RECYCLE_ID_PRIX = "c_";
	
	public static final String MY_DOCUMENT_RECYCLE_ID_PRIX = "r_";
	
	public static final String SHARE_OUT_ROOT_ID = "o_0";
	
	public static final String SHARE_IN_ROOT_ID = "i_0";
	
	public static final String SHARE_IN_ID_PRIX = "i_";
	
	public static final String SHARE_OUT_ID_PRIX = "o_";
	
	public static final String GROUP_RECYCLE_ROOT_ID = "c_0";
	
	public static final String MY_DOCUMENT_RECYCLE_ROOT_ID = "r_0";
	
	/**
	 * Account uses this key to encrypt and decrypt the lock password. Changing it leaves a
	 * password stored under the old key unreadable through getLockPassword.
	 */
	public static final String DES_KEY = "CHANGEME";
	
	public static final int ISP_CHINA_MOBILE = 1;
	
	public static final String ISP_CHINA_MOBILE_HOST = "10.0.0.172";
	
	public static final int ISP_CHINA_UNICOM = 2;
	
	public static final String ISP_CHINA_UNICOM_HOST = "10.0.0.172";
	
	public static final int ISP_CHINA_TELECOM = 3;
	
	public static final String ISP_CHINA_TELECOM_HOST = "10.0.0.200";
	
	/**
	 * Not final, unlike the other constants, so it can be reassigned at run time.
	 */
	public static String ACCOUNT_URL_PREFIX = "https://account.example/7002/";
}
