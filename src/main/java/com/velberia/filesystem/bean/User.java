/*
 * Holds the signed-in user's session and quota: name, token, online and token-failure flags, long
 * capacity counters, and a map of ServiceStub entries by name.
 */
package com.velberia.filesystem.bean;

import java.util.HashMap;

/**
 * 登录用户
 */
public class User {

	private String username;

	private String token;

	private boolean online;

	/**
	 * Set only through setTokenFail; nothing in this class reads it back.
	 */
	private boolean tokenFail;

	/**
	 * email and department have getters but no setters in this class, so its own methods leave
	 * them null.
	 */
	private String email;

	private String department;

	private long totalCapacity;

	private long usedCapacity;

	private long remainingCapacity;

	/**
	 * Stored and returned as the same map reference with no copy; it stays null until
	 * setServiceStubs is called.
	 */
	private HashMap<String, ServiceStub> serviceStubs;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setTokenFail(boolean tokenFail) {
		this.tokenFail = tokenFail;
	}

	public String getEmail() {
		return email;
	}

	public String getDepartment() {
		return department;
	}

	public long getTotalCapacity() {
		return totalCapacity;
	}

	public void setTotalCapacity(long totalCapacity) {
		this.totalCapacity = totalCapacity;
	}

	public long getUsedCapacity() {
		return usedCapacity;
	}

	public void setUsedCapacity(long usedCapacity) {
		this.usedCapacity = usedCapacity;
	}

	public long getRemainingCapacity() {
		return remainingCapacity;
	}

	public void setRemainingCapacity(long remainingCapacity) {
		this.remainingCapacity = remainingCapacity;
	}

	public HashMap<String, ServiceStub> getServiceStubs() {
		return serviceStubs;
	}

	public void setServiceStubs(HashMap<String, ServiceStub> serviceStubs) {
		this.serviceStubs = serviceStubs;
	}
}
