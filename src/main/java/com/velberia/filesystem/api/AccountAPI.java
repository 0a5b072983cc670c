/*
 * Builds account-service request URLs from Constants.ACCOUNT_URL_PREFIX, an operation name and a
 * query string, and returns the string URLUtil.getContent yields for each one. The prefix is
 * joined directly to the operation name, so it must already end where that path segment starts.
 * login takes credentials, and the other calls take a token or a username instead.
 */
package com.velberia.filesystem.api;

import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.util.URLUtil;

public class AccountAPI {

	public static String login(String username, String password) {
		// Username and password pass through urlEncoder so that characters such as & or = stay
		// inside one query value. The token in the other methods is appended as given.
		username = URLUtil.urlEncoder(username);
		password = URLUtil.urlEncoder(password);
		String urlPath = Constants.ACCOUNT_URL_PREFIX + "login?username="
				+ username + "&password=" + password + "&client=ios-ipad";
		
		return URLUtil.getContent(urlPath);
	}

	public static String relogin(String token) {
		String urlPath = Constants.ACCOUNT_URL_PREFIX + "relogin?token="
				+ token;
		
		return URLUtil.getContent(urlPath);
	}

	public static String logout(String token) {
		String urlPath = Constants.ACCOUNT_URL_PREFIX + "logout?token="
				+ token;
		
		return URLUtil.getContent(urlPath);
	}

	public static String updateToken(String token) {
		String urlPath = Constants.ACCOUNT_URL_PREFIX + "updateToken?token="
				+ token;
		
		return URLUtil.getContent(urlPath);
	}

	public static String getServiceStub(String token, String serviceName) {
		String urlPath = Constants.ACCOUNT_URL_PREFIX
				+ "getServiceStub?token=" + token + "&serviceName="+serviceName;
		
		return URLUtil.getContent(urlPath);
	}
	
	public static String getServices(String token) {
		String urlPath = Constants.ACCOUNT_URL_PREFIX + "getServices?token="
				+ token ;
		
		return URLUtil.getContent(urlPath);
	}
	
	public static String getEntNameByUser(String username) {
		username = URLUtil.urlEncoder(username);
		String urlPath = Constants.ACCOUNT_URL_PREFIX + "getEntNameByUser?username="
				+ username;
		
		return URLUtil.getContent(urlPath);
	}
}
