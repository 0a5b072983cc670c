/*
 * Node of the organisation tree: each unit owns mutable lists of child units and member users,
 * which callers fill through the list references the getters return.
 */
package com.velberia.filesystem.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业部门，含下级部门和部门成员，path为从顶层部门起、以反斜杠分隔的路径
 */
public class EnterpriseUnit {

	private String orgid;

	private String parentid;

	private String orgname;

	private String ent;

	private String path;

	private boolean complete;

	/**
	 * 共享界面中是否展开
	 */
	private boolean show;

	/**
	 * Created empty with the object and returned by reference, so callers add to it directly; no
	 * setter exists, so it is never null.
	 */
	private List<EnterpriseUnit> childEnterpriseUnits = new ArrayList<EnterpriseUnit>();

	/**
	 * Like the child list, it starts empty and is changed in place through getUsers.
	 */
	private List<EnterpriseUser> users = new ArrayList<EnterpriseUser>();

	public String getOrgid() {
		return orgid;
	}

	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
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

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public List<EnterpriseUnit> getChildEnterpriseUnits() {
		return childEnterpriseUnits;
	}

	public List<EnterpriseUser> getUsers() {
		return users;
	}
}
