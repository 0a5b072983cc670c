/*
 * Builds HTTP request URLs for organization lookups by enterprise name and returns the string
 * URLUtil.getContent yields. entName is encoded first because it is free text, and _stub from the
 * ServiceStub is appended last.
 */
package com.velberia.filesystem.api;

import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.util.URLUtil;

public class OrganizationAPI {

	public static String getEntUnits(String entName,ServiceStub serviceStub) {
		entName = URLUtil.urlEncoder(entName);
		String urlPath = "http://" + serviceStub.getUrl() + "getEntUnits?entName="
				+ entName + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}
	
	public static String getEntUsers(String entName,ServiceStub serviceStub) {
		entName = URLUtil.urlEncoder(entName);
		String urlPath = "http://" + serviceStub.getUrl() + "getEntUsers?entName="
				+ entName + "&_stub=" + serviceStub.getServiceStub();

		return URLUtil.getContent(urlPath);
	}

}
