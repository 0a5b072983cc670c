/*
 * Plain holder for one named service: its name, its host address and the stub string; the name can
 * only be set here, never read back.
 */
package com.velberia.filesystem.bean;

/**
 * 服务桩：服务名、服务地址（无协议头）和登录后取得的stub
 */
public class ServiceStub {

	private String serviceName;

	private String url;

	private String serviceStub;

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getServiceStub() {
		return serviceStub;
	}

	public void setServiceStub(String serviceStub) {
		this.serviceStub = serviceStub;
	}
}
