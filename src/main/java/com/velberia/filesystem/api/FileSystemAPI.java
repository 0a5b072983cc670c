/*
 * Builds request URLs for the file-system service from URL_PREFIX, serviceStub.getUrl(), an
 * operation name and query parameters, then hands them to URLUtil. Every method except
 * easyDownload returns the string from URLUtil.getContent. easyDownload returns an unread
 * URLConnection that the caller must read. Every URL carries _stub from
 * serviceStub.getServiceStub(), so a ServiceStub is needed first. Names are encoded with
 * urlEncoder, while ids, hashes, stubList and footprint pass through unencoded.
 */
package com.velberia.filesystem.api;

import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.util.URLUtil;

import java.net.URLConnection;

public class FileSystemAPI {

	/**
	 * Every method here uses this one scheme, so changing the scheme means changing only this
	 * constant.
	 */
	private static final String URL_PREFIX = "https://";
	
	public static String dir(String parent, ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "dir?parent="
				+ parent + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String getFileInfo(String fileId, ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "getFileInfo?fileId="
				+ fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String getHistoryFile(String fileId, ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl()
				+ "getHistoryFile?fileId=" + fileId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	

	public static String getSpace(ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "getSpace?_stub="
				+ serviceStub.getServiceStub();
		
		return URLUtil.getContent(urlPath);
	}
	
	public static String getUserId(ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "getUserId?_stub="
				+ serviceStub.getServiceStub();
		
		return URLUtil.getContent(urlPath);
    }
	
	/**
	 * 申请上传文件URL
	 * @param size
	 * @param fileId
	 * @param serviceStub
	 * @return
	 */
	public static String requestUpload(long size, String fileId, ServiceStub serviceStub) {
		// size is printed in decimal and fileId is appended raw, so 2048 and "f1" give
		// "requestUpload?size=2048&fileId=f1&_stub=...".
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "requestUpload?size="
				+ size + "&fileId=" + fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 创建文件
	 * @param srcSha1
	 * @param size
	 * @param parent
	 * @param name
	 * @param stubList
	 * @param footprint
	 * @param serviceStub
	 * @return
	 */
	public static String createFile(String srcSha1, long size, String parent,
			String name, String stubList, String footprint,
			ServiceStub serviceStub) {
		// Only name is encoded. srcSha1, parent, stubList and footprint are joined as given, and a
		// null footprint would appear as the text "null".
		name = URLUtil.urlEncoder(name);
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "createFile?srcSha1="
				+ srcSha1 + "&size=" + size + "&parent=" + parent + "&name="
				+ name + "&stubList=" + stubList + "&footprint=" + footprint
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 新建文件夹
	 * @param parent
	 * @param name
	 * @param footprint
	 * @param serviceStub
	 * @return
	 */
	public static String newFolder(String parent, String name,
			String footprint, ServiceStub serviceStub) {
		name = URLUtil.urlEncoder(name);
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "newFolder?parent="
				+ parent + "&name=" +name+ "&footprint=" + footprint + "&_stub="
				+ serviceStub.getServiceStub();
		
		return URLUtil.getContent(urlPath);
	}

	/**
	 * 更新文件
	 * @param fileId
	 * @param fileVerCurrent
	 * @param srcSha1
	 * @param size
	 * @param stubList
	 * @param footprint
	 * @param serviceStub
	 * @return
	 */
	public static String updateFile(String fileId, int fileVerCurrent,
			String srcSha1, long size, String stubList, String footprint,
			ServiceStub serviceStub) {
		// fileVerCurrent is an int printed in decimal next to the new srcSha1 and size. The order
		// is fileId, fileVerCurrent, srcSha1, size, stubList, footprint, _stub.
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "updateFile?fileId="
				+ fileId + "&fileVerCurrent=" + fileVerCurrent + "&srcSha1=" + srcSha1
				+ "&size=" + size + "&stubList=" + stubList + "&footprint=" + footprint
				+ "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 删除文件
	 * @param fileId
	 * @param footprint
	 * @param serviceStub
	 * @return
	 */
	public static String delete(String fileId, String footprint,
			ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "delete?fileId="
				+ fileId + "&footprint=" + footprint + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 下载文件
	 * @param fileId
	 * @param serviceStub
	 * @return
	 */
	public static String requestDowload(String fileId, ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "requestDowload?fileId="
				+ fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 下载历史版本文件
	 * @param preversionId
	 * @param serviceStub
	 * @return
	 */
	public static String requestDowloadPreVersion(String preversionId,
			ServiceStub serviceStub) {
		// This request is keyed by preversionId rather than fileId, and the value is appended raw.
		String urlPath = URL_PREFIX + serviceStub.getUrl()
				+ "requestDowloadPreVersion?preversionId=" + preversionId + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	/**
	 * 简单文件上传，取得上传URL
	 * @param size
	 * @param fileId
	 * @param serviceStub
	 * @return
	 */
	public static String easyUpload(long size, String fileId, ServiceStub serviceStub) {
		// Same query shape as requestUpload, but sent to the easyUpload operation.
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "easyUpload?size="
				+ size + "&fileId=" + fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	/**
	 * 简单文件下载方法，返回的是一个URLConnection
	 * 
	 * @param fileId
	 * @param serviceStub
	 * @return
	 */
	public static URLConnection easyDownload(String fileId, ServiceStub serviceStub) {
		// The parameter is spelled fileid in lower case here, unlike fileId in the other calls.
		// The URL is opened through getUrlConnection instead of being read as text, so the caller
		// can stream the body.
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "easyDownload?fileid="
				+ fileId + "&_stub=" + serviceStub.getServiceStub();
		
		return URLUtil.getUrlConnection(urlPath);
	}

	/**
	 * 清除文件夹
	 * @param fileId
	 * @param serviceStub
	 * @return
	 */
	public static String clean(String fileId, ServiceStub serviceStub) {
		// Unlike delete and recover, clean sends no footprint.
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "clean?fileId="
				+ fileId + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 还原文件夹或者文件
	 * @param fileId
	 * @param footprint
	 * @param serviceStub
	 * @return
	 */
	public static String recover(String fileId, String footprint,ServiceStub serviceStub) {
		// footprint sits between fileId and _stub, as it does in delete.
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "recover?fileId="
				+ fileId + "&footprint=" + footprint + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

	/**
	 * 获取回收站文件列表
	 * @param page
	 * @param size
	 * @param serviceStub
	 * @return
	 */
	public static String getRecycle(long page, long size,ServiceStub serviceStub) {
		// page and size are longs printed in decimal, so page 2 with size 20 gives
		// "getRecycle?page=2&size=20&_stub=...".
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "getRecycle?page="
				+ page + "&size=" + size  + "&_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String getOpver(ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "getOpver?_stub="
				+ serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	/**
	 * opver is an int here, so it is always numeric in the URL. With opver 5 and size 100 the
	 * query is "opver=5&size=100&_stub=...".
	 */
	public static String syncFile( int opver, long size, ServiceStub serviceStub) {
		String urlPath = URL_PREFIX + serviceStub.getUrl() + "syncFile?opver="
				+ opver + "&size=" + size + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
}
