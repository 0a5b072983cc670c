/*
 * Converts JSON text into string arrays, lists and maps, and into DirEntry, EnterpriseUnit and
 * EnterpriseUser objects. Several methods first cut a fixed wrapper off the text with
 * substring(START, length - 1). The collection methods treat the literal text "null" as an empty
 * result. The DirEntry converters prefix file and parent ids with the caller's idPrix. Every
 * method catches JSONException itself and prints it, returning an empty, partial or null result
 * instead of throwing.
 */
package com.velberia.filesystem.util;

import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.EnterpriseUser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JsonUtil {

	/**
	 * Count of leading characters dropped before parsing; the last character is dropped too, so
	 * for a 20-character response the parsed text is indices 7 to 18. Input shorter than 8
	 * characters makes substring throw.
	 */
	private final static int START = 7;
	/**
	 * Json数组转换为String[]
	 */
	public static String[] jsonToStringArray(String json) {
		JSONArray jsonArray = null;

		try {
			jsonArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable input gives null here, while the map and list methods give an empty
			// collection.
			return null;
		}

		String[] filenames = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// Each element becomes its toString text, so a number 5 becomes "5" and a nested
				// array becomes its JSON text.
				filenames[i] = jsonArray.get(i).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return filenames;
	}

	/**
	 * 将Json数据转换为String，String类型的Map
	 */
	public static HashMap<String, String> jsonToStringMap(String json) {
		HashMap<String, String> filenameToMap  = new HashMap<String, String>();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			// A parse error leaves the map empty; values of any JSON type are stored in their
			// string form.
			Iterator it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				String value = jsonObject.get(key).toString();
				filenameToMap.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return filenameToMap;
	}
	
	/**
	 * 将Json字符串转换为HashMap<String, DirEntry>型
	 */
	public static HashMap<String, DirEntry> jsonToDirEntryMap(String json,String idPrix) {
		HashMap<String, DirEntry> dirMap = new HashMap<String, DirEntry>();
		
		// Only the exact text "null" short-circuits; any other input is parsed as a bare array,
		// with no wrapper cut.
		if ("null".equals(json)) {
			return dirMap;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {	
				DirEntry dirEntry = new DirEntry();
				
				JSONObject dirObject = jsonArray.getJSONObject(i);
				dirEntry = jsonObjectToDirEntry(dirObject,idPrix);
				
				// Keys are the prefixed fileids, so a repeated id keeps only the last entry; a
				// parse error part-way keeps the entries already added.
				dirMap.put(dirEntry.getFileid(), dirEntry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dirMap;
	}
	
	public static HashMap<String, DirEntry> jsonToShareDirEntryMap(String json,String idPrix) {
		HashMap<String, DirEntry> dirMap = new HashMap<String, DirEntry>();
		
		// Unlike jsonToDirEntryMap, the wrapper is cut off before the "null" check.
		String newJson = json.substring(START, json.length() - 1);
		
		if ("null".equals(newJson)) {
			return dirMap;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(newJson);
			for (int i = 0; i < jsonArray.length(); i++) {	
				DirEntry dirEntry = new DirEntry();
				
				JSONObject dirObject = jsonArray.getJSONObject(i);
				dirEntry = jsonObjectToShareDirEntry(dirObject,idPrix);
				
				dirMap.put(dirEntry.getFileid(), dirEntry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dirMap;
	}
	
	public static HashMap<String, EnterpriseUnit> jsonToEnterpriseUnitMap(String json) {
		HashMap<String, EnterpriseUnit> idEnterpriseUnitMap = new HashMap<String, EnterpriseUnit>();
		
		String newJson = json.substring(START, json.length() - 1);
		
		if ("null".equals(newJson)) {
			return idEnterpriseUnitMap;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(newJson);
			for (int i = 0; i < jsonArray.length(); i++) {	
				EnterpriseUnit enterpriseUnit = new EnterpriseUnit();
				
				JSONObject obj = jsonArray.getJSONObject(i);
				enterpriseUnit = jsonObjectToEnterpriseUnit(obj);
				
				// Keyed by orgid as decimal text; a repeated orgid keeps the last unit.
				idEnterpriseUnitMap.put(enterpriseUnit.getOrgid(),enterpriseUnit);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return idEnterpriseUnitMap;
	}
	
	public static HashMap<String, EnterpriseUser> jsonToEnterpriseUserMap(String json) {
		HashMap<String, EnterpriseUser> enterpriseUserMap = new HashMap<String, EnterpriseUser>();
		
		String newJson = json.substring(START, json.length() - 1);
		
		if ("null".equals(newJson)) {
			return enterpriseUserMap;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(newJson);
			for (int i = 0; i < jsonArray.length(); i++) {	
				EnterpriseUser enterpriseUser = new EnterpriseUser();
				
				JSONObject obj = jsonArray.getJSONObject(i);
				enterpriseUser = jsonObjectToEnterpriseUser(obj);
				
				// Keyed by username; a later user with the same name replaces the earlier one.
				enterpriseUserMap.put(enterpriseUser.getUsername(),enterpriseUser);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return enterpriseUserMap;
	}
	
	public static List<String> jsonToStringList(String json) {
		List<String> strings = new ArrayList<String>();
			
		String newJson = json.substring(START, json.length() - 1);
		
		if ("null".equals(newJson)) {
			return strings;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(newJson);
			for (int i = 0; i < jsonArray.length(); i++) {	
				// Every element is stored as its string form; an empty array gives an empty list.
				strings.add(jsonArray.get(i).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return strings;
	}
	
	public static HashMap<String, DirEntry> jsonToGroupDirEntryMap(String json,String idPrix) {
		HashMap<String, DirEntry>	groupDirIdToEntityMap = new HashMap<String, DirEntry>();
		
		if ("null".equals(json)) {
			return groupDirIdToEntityMap;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {	
				DirEntry groupDirEntry = new DirEntry();
				
				JSONObject dirObject = jsonArray.getJSONObject(i);
				groupDirEntry = jsonObjectToGroupDirEntry(dirObject,idPrix);
				
				// Keyed by the prefixed fileid, as in jsonToDirEntryMap.
				groupDirIdToEntityMap.put(groupDirEntry.getFileid(),groupDirEntry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return groupDirIdToEntityMap;
	}
	
	public static DirEntry jsonToDirEntry(String json,String idPrix) {
		// Returns null only when the cut text is not a JSON object; a missing field instead gives
		// a partly filled entry.
		String newJson = json.substring(START, json.length() - 1);
		
		DirEntry dirEntry = null;
		
		try {
			JSONObject jsonObject = new JSONObject(newJson);
			dirEntry = JsonUtil.jsonObjectToDirEntry(jsonObject,idPrix);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dirEntry;
	}
	
	public static HashMap<String, String> jsonToUserName(String json) {
		String newJson = json.substring(START, json.length() - 1);
		
		HashMap<String, String> usernamePathMap = new HashMap<String, String>();
		
		try {
			JSONObject jsonObject = new JSONObject(newJson);

			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Each value must be readable as an int and is kept as decimal text, e.g. 12
				// becomes "12"; the first value that fails ends the loop, keeping the keys added
				// so far.
				String value = "" + jsonObject.getInt(key);
				
				usernamePathMap.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return usernamePathMap;
	}
	
	public static boolean isServerError(String json) {
		
		
		return false;
	}
	
	public static DirEntry jsonObjectToDirEntry(JSONObject jsonObject,String idPrix) {
		DirEntry dirEntry = null;
		
		try {
			// Created before any field is read, so a missing or mistyped key gives a partly filled
			// entry, set up to the failing field, rather than null.
			dirEntry = new DirEntry();

			dirEntry.setCtime(jsonObject.getLong("ctime"));
			dirEntry.setMtime(jsonObject.getLong("mtime"));
			
			// e.g. idPrix "r_" and fileid 42 give "r_42".
			dirEntry.setFileid(idPrix + jsonObject.get("fileid").toString());
			
			dirEntry.setFname(jsonObject.getString("fname"));
			dirEntry.setFootprint(jsonObject.getString("footprint"));
			dirEntry.setFsha(jsonObject.getString("fsha"));
			dirEntry.setUserId(jsonObject.getString("userid"));
			dirEntry.setProp(jsonObject.getInt("prop"));
			dirEntry.setFsize(jsonObject.getLong("fsize"));
			dirEntry.setFver(jsonObject.getInt("fver"));
			dirEntry.setFtype(jsonObject.getString("ftype"));
			dirEntry.setOpver(jsonObject.getLong("opver"));
			
			// With the "r_" prefix the parent is always "r_0" and the JSON parent field is not
			// read; other prefixes use the prefixed parent value.
			if("r_".equals(idPrix)){
				dirEntry.setParent("r_" + 0);
			} else{
				dirEntry.setParent(idPrix + jsonObject.get("parent").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dirEntry;
	}
	
	public static DirEntry jsonObjectToShareDirEntry(JSONObject jsonObject,String idPrix) {
		DirEntry dirEntry = null;
		
		try {
			
			dirEntry = new DirEntry();

			// Share objects are read for the share fields plus a subset of the file fields; prop,
			// fver, footprint and parent are not set here.
			dirEntry.setRight(jsonObject.getString("right"));
			dirEntry.setSopver(jsonObject.getLong("sopver"));
			dirEntry.setUsername_from(jsonObject.getString("username_from"));
			dirEntry.setUsername_to(jsonObject.getString("username_to"));
			dirEntry.setCtime(jsonObject.getLong("ctime"));
		
			dirEntry.setFileid(idPrix + jsonObject.get("fileid").toString());
			
			dirEntry.setFname(jsonObject.getString("fname"));
			dirEntry.setFtype(jsonObject.getString("ftype"));
			dirEntry.setFsha(jsonObject.getString("fsha"));
			dirEntry.setFsize(jsonObject.getLong("fsize"));
			dirEntry.setMtime(jsonObject.getLong("mtime"));
			dirEntry.setOpver(jsonObject.getLong("opver"));
			
		    // Every share entry gets "i_0" as its share parent.
		    dirEntry.setShareParent("i_" + 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dirEntry;
	}
	
	public static DirEntry jsonObjectToGroupDirEntry(JSONObject jsonObject,String idPrix) {
		DirEntry groupDirEntry = null;
		
		try {
			groupDirEntry = new DirEntry();
			
			groupDirEntry.setCreator(jsonObject.get("creator").toString());
			groupDirEntry.setCtime(jsonObject.getLong("ctime"));
			
			groupDirEntry.setFileid(idPrix + jsonObject.get("fileid").toString());
			
			groupDirEntry.setFname(jsonObject.getString("fname"));
			groupDirEntry.setFootprint(jsonObject.getString("footprint"));
			groupDirEntry.setFsha(jsonObject.getString("fsha"));
			groupDirEntry.setFsize(jsonObject.getLong("fsize"));
			groupDirEntry.setFver(jsonObject.getInt("fver"));
			groupDirEntry.setMtime(jsonObject.getLong("mtime"));
			groupDirEntry.setFtype(jsonObject.getString("ftype"));
			groupDirEntry.setOpver(jsonObject.getLong("opver"));
			
			groupDirEntry.setEntId(jsonObject.get("entid").toString());
			groupDirEntry.setGroupId(jsonObject.get("groupid").toString());
			
			// With "c_" the parent is the empty string; any other prefix uses the prefixed parent
			// from the JSON.
			if("c_".equals(idPrix)){
				groupDirEntry.setParent("");
			} else{
				groupDirEntry.setParent(idPrix + jsonObject.get("parent").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return groupDirEntry;
	}
	
	public static EnterpriseUser jsonObjectToEnterpriseUser(JSONObject jsonObject) {
		EnterpriseUser enterpriseUser = null;
		try {
			enterpriseUser = new EnterpriseUser();
			
			enterpriseUser.setUsername(jsonObject.getString("username"));
			// Ids are read as long and kept as decimal strings, so a non-numeric orgid or uid
			// stops the read there.
			enterpriseUser.setOrgid("" + jsonObject.getLong("orgid"));
			enterpriseUser.setUid("" + jsonObject.getLong("uid"));
			enterpriseUser.setEnt(jsonObject.getString("ent"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return enterpriseUser;
	}

	public static EnterpriseUnit jsonObjectToEnterpriseUnit(JSONObject jsonObject) {
		EnterpriseUnit enterpriseUnit = null;
		try {
			enterpriseUnit = new EnterpriseUnit();
			
			enterpriseUnit.setEnt(jsonObject.getString("ent"));
			enterpriseUnit.setOrgid("" + jsonObject.getLong("orgid"));
			// parentid is converted to decimal text the same way as orgid.
			enterpriseUnit.setParentid("" + jsonObject.getLong("parentid"));
			enterpriseUnit.setOrgname(jsonObject.getString("orgname"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return enterpriseUnit;
	}
	
}
