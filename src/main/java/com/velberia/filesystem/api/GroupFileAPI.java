package com.velberia.filesystem.api;

import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.util.URLUtil;

public class GroupFileAPI {

	public static String newGroup(String parent, String vpath,
			ServiceStub serviceStub) {
		// vpath is encoded because it may hold separators or spaces that would break the query.
		// parent is sent raw.
		vpath = URLUtil.urlEncoder(vpath);
		String urlPath = "http://" + serviceStub.getUrl() + "newGroup?parent="
				+ parent + "&vpath=" + vpath + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * root is the only parameter besides _stub, so root "r" gives "getGroups?root=r&_stub=...".
	 */
	public static String getGroups(String root, ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl() + "getGroups?root="
				+ root + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getFileSids(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "getFileSids?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * The lookup uses sid alone, appended without encoding.
	 */
	public static String getPrivilege(String sid, ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "getPrivilege?sid=" + sid + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * The Java name is plural, but the URL operation is hasPrivilege. ro is sent as the raw string
	 * given.
	 */
	public static String hasPrivileges(String fileId, String ro,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "hasPrivilege?fileId=" + fileId + "&ro=" + ro + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 授权
	 * 
	 */
	public static String setPrivilege(String username, String fileId,
			String ro, ServiceStub serviceStub) {
		// Only username is encoded. fileId and ro follow unchanged, giving the order username,
		// fileId, ro, _stub.
		username = URLUtil.urlEncoder(username);
		String urlPath = "http://" + serviceStub.getUrl()
				+ "setPrivilege?username=" + username + "&fileId=" + fileId
				+ "&ro=" + ro + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String deletePrivilege(String sid, String username,
			ServiceStub serviceStub) {
		// deletePrivilege takes a sid where setPrivilege takes a fileId, so removing a grant needs
		// a sid value for the target.
		username = URLUtil.urlEncoder(username);
		String urlPath = "http://" + serviceStub.getUrl()
				+ "deletePrivilege?sid=" + sid + "&username=" + username
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String requestUpload(long size, String fileId,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "requestUpload?size=" + size + "&fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String createFile(String srcSha1, long size, String parent,
			String name, String stubList, String footprint,
			ServiceStub serviceStub) {
		name = URLUtil.urlEncoder(name);
		// name was encoded just above. The remaining values, including footprint, are joined as
		// given, and a null would become the text "null".
		String urlPath = "http://" + serviceStub.getUrl() + "createFile?srcSha1="
				+ srcSha1 + "&size=" + size + "&parent=" + parent + "&name="
				+ name + "&stubList=" + stubList + "&footprint=" + footprint
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String newFolder(String parent, String name,
			String footprint, ServiceStub serviceStub) {
		name = URLUtil.urlEncoder(name);
		String urlPath = "http://" + serviceStub.getUrl() + "newFolder?parent="
				+ parent + "&name=" + name + "&footprint=" + footprint
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String updateFile(String fileId, int fileVerCurrent,
			String srcSha1, long size, String stubList, String footprint,
			ServiceStub serviceStub) {
		// The parameter order is fileId, fileVerCurrent, srcSha1, size, stubList, footprint,
		// _stub. The int and the long are printed in decimal.
		String urlPath = "http://" + serviceStub.getUrl()
				+ "updateFile?fileId=" + fileId + "&fileVerCurrent="
				+ fileVerCurrent + "&srcSha1=" + srcSha1 + "&size=" + size
				+ "&stubList=" + stubList + "&footprint=" + footprint
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String requestDowload(String fileId,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "requestDowload?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * This request is keyed by preversionId instead of fileId, appended raw.
	 */
	public static String requestDowloadPreVersion(String preversionId,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "requestDowloadPreVersion?preversionId=" + preversionId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String getOpver(ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl() + "getOpver?_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);

	}

	/**
	 * opver is an int, so 5 with size 100 gives "syncFile?opver=5&size=100&_stub=...".
	 */
	public static String syncFile( int opver, long size,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl() + "syncFile?opver="
				+ opver + "&size=" + size + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String delete(String fileId, String footprint,
			ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl() + "delete?fileId="
				+ fileId + "&footprint=" + footprint + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String clean(String fileId, ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl() + "clean?fileId="
				+ fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	public static String recover(String fileId, String footprint,ServiceStub serviceStub) {
		String urlPath = "https://" + serviceStub.getUrl() + "recover?fileId="
				+ fileId + "&footprint=" + footprint + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 获取回收站文件列表
	 * @param groupid
	 * @param page
	 * @param size
	 * @param serviceStub
	 * @return
	 */
	public static String getRecycle(String groupid, long page, long size,ServiceStub serviceStub) {
		// groupId is appended after _stub, the only call here where a parameter follows the stub.
		// Page 2, size 20 and groupid "g" give "getRecycle?page=2&size=20&_stub=S&groupId=g".
		String urlPath = "https://" + serviceStub.getUrl() + "getRecycle?page="
				+ page + "&size=" + size  + "&_stub="
				+ serviceStub.getServiceStub() + "&groupId=" + groupid;

		return URLUtil.getContent(urlPath);
	}
	
	public static String dir(String parent, ServiceStub serviceStub) {
		// Builds the same dir query as the file-system call, sent over https to this stub's host.
		String urlPath = "https://" + serviceStub.getUrl() + "dir?parent="
				+ parent + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String getFileInfo(String fileId, ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl() + "getFileInfo?fileId="
				+ fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String getHistoryFile(String fileId, ServiceStub serviceStub) {
		String urlPath = "http://" + serviceStub.getUrl()
				+ "getHistoryFile?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

}
