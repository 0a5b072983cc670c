/*
 * Manages the signed-in session as a lazily created singleton. login, autoLogin and reLogin send
 * credentials or a token through AccountAPI. They all hand the reply to dealLoginResult, which
 * fills the shared User and the service-url map. It then fetches a stub for each required service,
 * and that fetch needs the map and the token set first. Lock-screen and navigation settings are
 * kept in SharedPreferences, one key per getter and setter pair. buildEnterpriseUnit builds the
 * organisation tree in CacheDataManager, and cleanData wipes caches, preferences and downloads.
 */
package com.velberia.filesystem.core;

import android.content.Context;
import android.util.Log;

import com.velberia.filesystem.api.AccountAPI;
import com.velberia.filesystem.api.OrganizationAPI;
import com.velberia.filesystem.bean.EnterpriseUnit;
import com.velberia.filesystem.bean.EnterpriseUser;
import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.thread.DownloadTaskManager;
import com.velberia.filesystem.util.DesUtil;
import com.velberia.filesystem.util.FileUtil;
import com.velberia.filesystem.util.JsonUtil;
import com.velberia.filesystem.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Account {
	
	private static final String TAG = "Account";
	
	/**
	 * Maps each service name to a JSON string that holds its url. It is replaced on every
	 * successful login reply and read by getServiceStub, so stubs can only be fetched after such a
	 * reply.
	 */
	private HashMap<String, String> mServerMap = null;
	
	private static Account accountManager;
	
	private User user;
	
	private Account() {
		
	}
	
	/**
	 * The lazy creation is synchronized so that two threads cannot make two instances. After
	 * creation, the instance's fields are used without locking.
	 */
	public static synchronized Account getInstances() {
		if (accountManager == null) {
			accountManager = new Account();
		}
		
		return accountManager;
	}
	
	/**
	 * Expects a JSON array whose first element is a status word. On "ok", the second element is a
	 * user-info JSON map with username, token and a nested service map. Known error words map to
	 * their codes, and any other word yields OTHER_ERROR. On "ok", the user fields are set before
	 * the stubs are fetched. If fetching the stubs fails, the User already holds the new token and
	 * OTHER_ERROR is returned.
	 */
	private int dealLoginResult(String loginResult) {
		String strings[] = JsonUtil.jsonToStringArray(loginResult);
		int result = Constants.OTHER_ERROR;
		
		if (strings == null || strings.length <= 0) {
			Log.e(TAG, "login fail:"+loginResult);
			return result;
		}
		
		if (strings[0].equals(Constants.OK_MESSAGE)) {
			assert strings.length == 2;
			
			HashMap<String, String> userInfoMap = JsonUtil.jsonToStringMap(strings[1]);
			mServerMap = JsonUtil.jsonToStringMap(userInfoMap.get(Constants.KEYWORD_SERVICE));
			
			// Reuses the existing User when there is one, so the new username and token replace
			// the old values on that same object.
			if (this.user == null) {
				this.user = new User();	
			}

			this.user.setUsername(userInfoMap.get(Constants.KEYWORD_USER));
			this.user.setOnline(true);
			this.user.setToken(userInfoMap.get(Constants.KEYWORD_TOKEN));
			// 登录成功取得token，标记为有效
			this.user.setTokenFail(false);
			// Must come after the token and mServerMap are set above, because getServiceStubs
			// reads both.
			HashMap<String, ServiceStub> serviceStubs = getServiceStubs();
			if (serviceStubs == null) {
				
				// 取得serviceStubs失败
				return result;
			}
			this.user.setServiceStubs(serviceStubs);
			
			result = Constants.SUCCESS;
			
		} else if (Constants.USER_NOT_EXISTS_MESSAGE.equals(strings[0])) {
			result = Constants.USER_NOT_EXISTS;
		} else if (Constants.WRONG_PASSWORD_MESSAGE.equals(strings[0])) {
			result = Constants.WRONG_PASSWORD;
		} else if (Constants.SERVER_ERROR_MESSAGE.equals(strings[0])) {
			result = Constants.SERVER_ERROR;
		} else if (Constants.INVALID_TOKEN_MESSAGE.equals(strings[0])) {
			result = Constants.INVALID_TOKEN;
		}

		return result;
	}
	
	/**
	 * Returns true only when both username and token are stored non-empty. saveInfoForAutoLogin
	 * writes only the token, so the username key must also be present for this to return true.
	 */
	public boolean isAutoLogin(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		
		String username = sp.getString(Constants.KEYWORD_USER);
		String token = sp.getString(Constants.KEYWORD_TOKEN);
		
		return username != null && !"".equals(username) 
				&& token != null && !"".equals(token);
	}
	
	public int login(Context context, String username, String password) {
		String loginResult = AccountAPI.login(username, password);
		return dealLoginResult(loginResult);
	}
	
	public void saveInfoForAutoLogin(Context ctx) {
		assert this.user != null;

		SharedPreferencesUtil sp = new SharedPreferencesUtil(ctx);
		sp.putString(Constants.KEYWORD_TOKEN, user.getToken());
	}
	
	/**
	 * Uses the token saved in preferences rather than this.user. With no saved token it returns
	 * OTHER_ERROR and makes no network call.
	 */
	public int autoLogin(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		String token = sp.getString(Constants.KEYWORD_TOKEN);
		
		if (token == null || "".equals(token)) {
			return Constants.OTHER_ERROR;
		}
		
		String loginResult = AccountAPI.relogin(token);
		return dealLoginResult(loginResult);
	}
	
	/**
	 * An "ok" reply and an invalidToken reply both count as SUCCESS. An empty or unparseable
	 * reply, or any other word, gives OTHER_ERROR. It does not clear this.user or the stored
	 * token.
	 */
	public int logout(String token) {
		int result = Constants.SUCCESS;
		String logoutResult = AccountAPI.logout(token);
		String strings[] = JsonUtil.jsonToStringArray(logoutResult);
		
		if (strings == null || strings.length <= 0) {
			result = Constants.OTHER_ERROR;
			Log.e(TAG, "logout fail: empty");
		} else if (!strings[0].equals(Constants.OK_MESSAGE)
				&& !strings[0].equals(Constants.INVALID_TOKEN_MESSAGE)) {
			result = Constants.OTHER_ERROR;
			Log.e(TAG, "logout fail: "+strings[0]);
		}
		
		return result;
	}
	
	/**
	 * Relogs with the token held in memory, so a User must already be set, normally by an earlier
	 * login.
	 */
	public int reLogin() {
		assert this.user != null;
		
		String token = user.getToken();
		String loginResult = AccountAPI.relogin(token);
		
		return dealLoginResult(loginResult);
	}
	
	/**
	 * All or nothing: stubs are fetched in the listed order. The first service that yields null
	 * stops the loop, and null is returned instead of a partial map, so dealLoginResult treats the
	 * whole login as failed.
	 */
	public HashMap<String, ServiceStub> getServiceStubs() {
		assert this.user != null;
		
		HashMap<String, ServiceStub> serviceStubs = new HashMap<String, ServiceStub>();
		boolean bfail = false;
		String token = this.user.getToken();
		final String[] serviceNames = {Constants.GROUP_FILE_SERVICE, Constants.FILE_SYS_SERVICE, Constants.FILE_SHARE_SERVICE, Constants.WEB_CLIENT_SERVICE, Constants.ORG_SERVICE};
		for (int i=0; i<serviceNames.length; ++i) {
			ServiceStub serviceStub = getServiceStub(token, serviceNames[i]);
			if (serviceStub == null) {
				bfail = true;
				break;
			}
			
			serviceStubs.put(serviceNames[i], serviceStub);
		}
		
		if (bfail) {
			serviceStubs = null;
		}
		
		return serviceStubs;
	}
	
	/**
	 * A reply of ["ok", stub] produces a ServiceStub. Its url comes from parsing this service's
	 * entry in mServerMap as JSON and reading the url key. Any other reply is logged and null is
	 * returned.
	 */
	public ServiceStub getServiceStub(String token, String serviceName) {
		ServiceStub serviceStub = null;
		String serviceStubResult = AccountAPI.getServiceStub(token, serviceName);
		String strings[] = JsonUtil.jsonToStringArray(serviceStubResult);

		if (strings != null && strings.length > 0) {
			if (strings[0].equals(Constants.OK_MESSAGE)) {

				serviceStub = new ServiceStub();
				serviceStub.setServiceName(serviceName);
				assert this.mServerMap != null;
				String urlinfo = this.mServerMap.get(serviceName);
				HashMap<String, String> urlmap = JsonUtil.jsonToStringMap(urlinfo);
				serviceStub.setUrl(urlmap.get(Constants.KEYWORD_URL));
				serviceStub.setServiceStub(strings[1]);
			} else {
				Log.e(TAG, "getServiceStub fail:"+serviceStubResult);
			}
		} else {
			Log.e(TAG, "getServiceStub fail:"+serviceStubResult);
		}

		return serviceStub;
	}
	
	/**
	 * The stored value is decrypted with DesUtil under Constants.DES_KEY, the same key
	 * setLockPassword encrypts with.
	 */
	public String getLockPassword(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		String lockPassword = sp.getString("lockPassword");
		lockPassword = DesUtil.decryption(lockPassword, Constants.DES_KEY);
		
		return lockPassword;
	}
	
	/**
	 * Also turns isLock on, so setting a password always enables the lock.
	 */
	public void setLockPassword(String lockPassword, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		sp.putBoolean("isLock", true);
		sp.putString("lockPassword", DesUtil.encryption(lockPassword, Constants.DES_KEY));
	}

	/**
	 * The key is spelled "currentAcvitiyName" in both the getter and the setter. Keep that
	 * spelling in both, or values already stored can no longer be read.
	 */
	public  String getCurrentActivityName(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getString("currentAcvitiyName");
	}
	
	public void setCurrentActivityName(String currentActivityName, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		
		sp.putString("currentAcvitiyName", currentActivityName);
	}
	
	public  int getParentLayoutId(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getInt("parentLayoutId");
	}
	
	public void setParentLayoutId(int parentLayoutId, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		
		sp.putInt("parentLayoutId", parentLayoutId);
	}
	public  int getParentLayout(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getInt("parentLayout");
	}
	
	public void setParentLayout(int parentLayout, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		
		sp.putInt("parentLayout", parentLayout);
	}
	
	public long getTimeOut(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getLong("timeOut");
	}
	
	public boolean getIsLock(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getBoolean("isLock");
	}
	
	public int getErrorCount(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getInt("errorCount");
	}
	
	public long getLeaveTime(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		return sp.getLong("leaveTime");
	}
	
	/**
	 * Records the current wall-clock time in milliseconds under "leaveTime", not a value passed by
	 * the caller.
	 */
	public void setLeaveTime(Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		sp.putLong("leaveTime", System.currentTimeMillis());
	}
	
	public void setErrorCount(int count, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		sp.putInt("errorCount", count);
	}
	
	public void setTimeOut(long timeOut, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		sp.putLong("timeOut", timeOut);
	}
	
	public void setIsLock(boolean isLock, Context context) {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		sp.putBoolean("isLock", isLock);
	}
	
	/**
	 * Reads the enterprise name from the second element of the reply and returns early without it.
	 * It loads units and users through the org service stub and hands both maps to
	 * CacheDataManager. Next it adds a synthetic root unit, links each unit to its parent and
	 * computes paths, then attaches users. Every parentid and user orgid must resolve through
	 * CacheDataManager, because the results are dereferenced without null checks.
	 */
	public void buildEnterpriseUnit() {
		String enterpriseNameResult = AccountAPI.getEntNameByUser(this.user.getUsername());
		String enterpriseNames[] = JsonUtil.jsonToStringArray(enterpriseNameResult);
		// 无应答或出错时没有企业名，不建部门树
		if (enterpriseNames == null || enterpriseNames.length < 2) {
			return;
		}
		String enterpriseName = enterpriseNames[1];
		
		String enterpriseUnitResult = OrganizationAPI.getEntUnits(enterpriseName, this.user.getServiceStubs().get(Constants.ORG_SERVICE));

		String enterpriseUserResult = OrganizationAPI.getEntUsers(enterpriseName, this.user.getServiceStubs().get(Constants.ORG_SERVICE));

		HashMap<String, EnterpriseUnit> enterpriseUnitMap = JsonUtil.jsonToEnterpriseUnitMap(enterpriseUnitResult);
		HashMap<String, EnterpriseUser> enterpriseUserMap = JsonUtil.jsonToEnterpriseUserMap(enterpriseUserResult);
		
		HashMap<String, EnterpriseUnit> enterpriseUnitPathMap = new HashMap<String, EnterpriseUnit>();
		CacheDataManager cacheDataManager = CacheDataManager.getInstances();
		cacheDataManager.setPathEnterpriseUnitMap(enterpriseUnitPathMap);
		cacheDataManager.setEnterpriseUserMap(enterpriseUserMap);
		cacheDataManager.setEnterpriseUnitMap(enterpriseUnitMap);
		
		EnterpriseUnit rootEnterpriseUnit = new EnterpriseUnit();
		rootEnterpriseUnit.setOrgid(Constants.UNIT_ROOT_ID);
		rootEnterpriseUnit.setOrgname("root");
		// The root is registered before the loop because path building and parent lookup both stop
		// at this exact object.
		cacheDataManager.putEnterpriseUnitWithId(rootEnterpriseUnit);

		Set<String> unitKeySet = enterpriseUnitMap.keySet();
		Iterator<String> unitIterator = unitKeySet.iterator();
		while (unitIterator.hasNext()) {
			String orgId = unitIterator.next();
			EnterpriseUnit enterpriseUnit = cacheDataManager.getEnterpriseUnitById(orgId);
			// Units are linked as they come up in HashMap order. This works because path building
			// climbs by parentid and does not need the parents processed first.
			if (!orgId.equals(Constants.UNIT_ROOT_ID)) {
				String parentOrgId = enterpriseUnit.getParentid();
				EnterpriseUnit parentEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(parentOrgId);
				parentEnterpriseUnit.getChildEnterpriseUnits().add(enterpriseUnit);
				
				buildEnterpriseUnitPath(enterpriseUnit);
			} else {
				enterpriseUnit.setPath(rootEnterpriseUnit.getOrgname()+"");
			}
			cacheDataManager.putEnterpriseUnitWithPath(enterpriseUnit);
		}

		Set<String> userKeySet = enterpriseUserMap.keySet();
		Iterator<String> userIterator = userKeySet.iterator();
		while (userIterator.hasNext()) {
			String username = userIterator.next();

			EnterpriseUser enterpriseUser = cacheDataManager.getEnterpriseUser(username);
			String orgId = enterpriseUser.getOrgid();
			EnterpriseUnit enterpriseUnit = cacheDataManager.getEnterpriseUnitById(orgId);
			enterpriseUnit.getUsers().add(enterpriseUser);
 
			buildEnterpriseUserPath(enterpriseUser);
		}
	
		// The root is marked complete only after every unit and user has been attached.
		rootEnterpriseUnit.setComplete(true);
	}

	/**
	 * Collects the unit's own name, then each ancestor's name, climbing by parentid until the
	 * lookup returns the root object. The climb compares by reference, not by id. The list is
	 * joined in reverse with backslashes and the root's name is left out. Example: Sales under
	 * East under root gives the list [Sales, East] and the path "East\Sales".
	 */
	public void buildEnterpriseUnitPath(EnterpriseUnit enterpriseUnit) {
		CacheDataManager cacheDataManager = CacheDataManager.getInstances();
		
		StringBuffer stringBuffer = new StringBuffer();
		
		List<String> stringList = new ArrayList<String>();
		stringList.add(enterpriseUnit.getOrgname());
		
		EnterpriseUnit rootEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(Constants.UNIT_ROOT_ID);
		EnterpriseUnit parentEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(enterpriseUnit.getParentid());

		while (!(parentEnterpriseUnit == rootEnterpriseUnit)) {
			stringList.add(parentEnterpriseUnit.getOrgname());
			parentEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(parentEnterpriseUnit.getParentid());
		}
		
		for (int i=stringList.size()-1; i>=0; --i) {
			stringBuffer.append(stringList.get(i));
			if (i != 0) {
				stringBuffer.append("\\");
			}
		}

		enterpriseUnit.setPath(stringBuffer.toString()+"");
	}

	/**
	 * Works like buildEnterpriseUnitPath but starts from the user's name and the user's own unit.
	 * For example, user li in Sales under East gives "East\Sales\li"; a user placed directly in
	 * the root gets just "li".
	 */
	public void buildEnterpriseUserPath(EnterpriseUser enterpriseUser) {
		CacheDataManager cacheDataManager = CacheDataManager.getInstances();
		
		StringBuffer stringBuffer = new StringBuffer();

		List<String> stringList = new ArrayList<String>();
		stringList.add(enterpriseUser.getUsername());
		
		EnterpriseUnit rootEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(Constants.UNIT_ROOT_ID);
		EnterpriseUnit parentEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(enterpriseUser.getOrgid());

		while (!(parentEnterpriseUnit == rootEnterpriseUnit)) {
			stringList.add(parentEnterpriseUnit.getOrgname());
			parentEnterpriseUnit = cacheDataManager.getEnterpriseUnitById(parentEnterpriseUnit.getParentid());
		}
		
		for (int i=stringList.size()-1; i>=0; --i) {
			stringBuffer.append(stringList.get(i));
			if (i != 0) {
				stringBuffer.append("\\");
			}
		}

		enterpriseUser.setPath(stringBuffer.toString()+"");
	}
	
	/**
	 * Clears both caches and all preferences, which removes the saved token, lock password and
	 * lock settings. It then deletes the download directory. this.user and mServerMap stay as they
	 * are.
	 */
	public void cleanData(Context context) {
		CacheDataManager cacheDataManager = CacheDataManager.getInstances();
		cacheDataManager.clear();
		
		DownloadCacheDataManager.getInstances().clear();
		
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		sp.clean();
		
		FileUtil.delete(DownloadTaskManager.getInstances().getDownloadDirectory());
	}
	
	public User getUser() {
		return user;
	}

	public void setUser(User user){
		this.user = user;
	}
}
