/*
 * Plain holder for one organisation member: user name, the orgid of the owning unit, uid, ent and
 * path. uid and ent can only be set here, never read back.
 */
package com.velberia.filesystem.bean;

/**
 * 企业成员，path为从顶层部门到用户名、以反斜杠分隔的路径
 */
public class EnterpriseUser {

	private String username;

	private String orgid;

	private String uid;

	private String ent;

	private String path;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getOrgid() {
		return orgid;
	}

	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setEnt(String ent) {
		this.ent = ent;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
