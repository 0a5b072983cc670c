package com.velberia.filesystem.api;

import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.util.URLUtil;

public class FileShareAPI {

	public static String isSharable(String fileId, ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl() + "isSharable?fileId="
				+ fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String shareFile(String username, String fileId,
			ServiceStub serviceStub) {
		// The username is encoded so that a name holding & or spaces stays a single query value.
		// fileId is sent as given.
		username = URLUtil.urlEncoder(username);
		String urlPath = "https://" + serviceStub.getUrl()
				+ "shareFile?username=" + username + "&fileId=" + fileId
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String unShareFile(String username, String fileId,
			ServiceStub serviceStub) {
		username = URLUtil.urlEncoder(username);
		String urlPath = "https://" + serviceStub.getUrl()
				+ "unShareFile?username=" + username + "&fileId=" + fileId
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String dirShareFolder(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "dirShareFolder?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getShareToUsersByFileId(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "getShareToUsersByFileId?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * Only _stub is sent, so which relations come back depends on the stub alone.
	 */
	public static String getAllShareOutRelation( ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "getAllShareOutRelation?_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getRootShareOutFiles(ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "getRootShareOutFiles?_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getDistinctSharers(ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "getDistinctSharers?_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getFileInfo(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "getFileInfo?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	/**
	 * usernameFrom is the only encoded value, and _stub follows it.
	 */
	public static String getSharesByUsername(String usernameFrom, ServiceStub serviceStub) {
		usernameFrom = URLUtil.urlEncoder(usernameFrom);
		String urlPath = "https://" + serviceStub.getUrl()
				+ "getSharesByUsername?usernameFrom=" + usernameFrom + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * size is a long printed in decimal with no unit conversion, so 1048576 becomes
	 * "size=1048576".
	 */
	public static String requestUpload(long size, String fileId,
			ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "requestUpload?size=" + size + "&fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * Only name is encoded. srcSha1, parent and stubList are sent exactly as given, and the URL
	 * keeps the argument order, ending with _stub.
	 */
	public static String createFile(String srcSha1, long size, String parent,
			String name, String stubList, ServiceStub serviceStub) {
		name = URLUtil.urlEncoder(name);
		String urlPath = "https://" + serviceStub.getUrl() + "createFile?srcSha1="
				+ srcSha1 + "&size=" + size + "&parent=" + parent + "&name="
				+ name + "&stubList=" + stubList + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String newFolder(String parent, String name,
			ServiceStub serviceStub) {
		name = URLUtil.urlEncoder(name);
		String urlPath = "https://" + serviceStub.getUrl() + "newFolder?parent="
				+ parent + "&name=" + name + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * fileVerCurrent is sent alongside the new hash and size. The int is printed in decimal, so 3
	 * gives "fileVerCurrent=3".
	 */
	public static String updateFile(String fileId, int fileVerCurrent,
			String srcSha1, long size, String stubList, ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "updateFile?fileId=" + fileId + "&fileVerCurrent="
				+ fileVerCurrent + "&srcSha1=" + srcSha1 + "&size=" + size
				+ "&stubList=" + stubList + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String delete(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl() + "delete?fileId="
				+ fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String requestDowload(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "requestDowload?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * opver is a String here and is concatenated unchanged, so a null opver would be sent as the
	 * text "null".
	 */
	public static String syncShares( 
			String opver, long size, ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "syncShares?opver=" + opver + "&size=" + size + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * Same query as syncShares with fileId added first, giving the order fileId, opver, size,
	 * _stub.
	 */
	public static String syncShareFile(String fileId, 
			String opver, long size, ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "syncShareFile?fileId=" + fileId + "&opver=" + opver + "&size="
				+ size + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getMaxOpver( ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl()
				+ "syncShares?_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

}
