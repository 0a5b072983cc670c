/*
 * Classifies the device's active connection through ConnectivityManager and keeps the current
 * user's online flag in step with it. isConnect and checkConnect both read the active network. If
 * it is missing or not connected, they mark the user from Account offline; otherwise they mark the
 * user online, then test wifi before mobile so a device with both reports wifi. checkConnect also
 * calls Account's reLogin when connected and the user is absent or offline. Each check writes the
 * shared isp and connectionType fields, so the getters reflect whichever check ran last.
 */
package com.velberia.filesystem.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.velberia.filesystem.bean.User;
import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.core.Account;

/**
 * Lazy singleton, so isp and connectionType hold the result of whichever check ran most recently.
 */
public class NetWorkCheck {

	/**
	 * Created on the first call to getInstances, which is synchronized so that concurrent first
	 * calls share one instance.
	 */
	private static NetWorkCheck netWorkCheck;
	private int isp; // 运营商
	private int connectionType; // 网络类型

	private NetWorkCheck() {

	}

	public static synchronized NetWorkCheck getInstances() {
		if (netWorkCheck == null) {
			netWorkCheck = new NetWorkCheck();
		}
		return netWorkCheck;
	}

	/**
	 * Returns 1 no network, 2 mobile, 3 wifi, 4 mobile roaming, and 0 when there is no
	 * ConnectivityManager or the active network is neither wifi nor mobile; connectionType is left
	 * unchanged on 0.
	 */
	public int isConnect(Context context) {
		isp = getISP(context);
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Fetched once before the branches so every path updates the same user, and a null
			// user is skipped rather than created.
			User user = Account.getInstances().getUser();
			if (info == null) {
				if (user != null) {
					user.setOnline(false);
				}
				connectionType = Constants.DATA_DISCONNECTED; // 无网
				return Constants.DATA_DISCONNECTED;
			}
			if (info.isConnected()) {
				if (user != null) {
					user.setOnline(true);
				}
				// 没有移动网络（如只有wifi的平板）或没有wifi的设备上，对应的信息为null
				NetworkInfo mobileInfo = connectivity.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = connectivity.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI);
				// A state stays null on devices that lack that radio, and CONNECTED.equals(null)
				// is false, so a missing network is skipped without a null check.
				NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
				NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();

				if (NetworkInfo.State.CONNECTED.equals(wifi)) {
					connectionType = Constants.NETWORK_TYPE_WIFI; // wifi
					return Constants.NETWORK_TYPE_WIFI;
				}
				
				if (NetworkInfo.State.CONNECTED.equals(mobile)) {
					// Roaming is read from the active network, not from mobileInfo, and this
					// branch is only reached when wifi is not connected.
					if (info.isRoaming()) {
						connectionType = Constants.NETWORK_ROAMING; // 2G/3G漫游
						return Constants.NETWORK_ROAMING;
					} else {
						connectionType = Constants.NETWORK_TYPE_MOBILE; // 2G/3G
						return Constants.NETWORK_TYPE_MOBILE;
					}
				}	
			} else {
				if (user != null) {
					user.setOnline(false);
				}
				connectionType = Constants.DATA_DISCONNECTED; // 无网
				return Constants.DATA_DISCONNECTED;
			}
		}
		// Also reached when the active network is connected but neither wifi nor mobile reports
		// CONNECTED; the user has then already been marked online and connectionType keeps its old
		// value.
		return 0; // 其他情况
	}

	public int getISP(final Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46001")) {

			} else if (imsi.startsWith("46003")) {

			}
		}
		return 0;
	}
	
	/**
	 * Same checks as isConnect without a return value; on wifi connectionType keeps its earlier
	 * value.
	 */
	public void checkConnect(Context context) {
		isp = getISP(context);
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		User user = Account.getInstances().getUser();
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			
			if (info == null || !info.isConnected()){
				if (user != null) {
					user.setOnline(false);
				}
				connectionType = Constants.DATA_DISCONNECTED; // 无网
				return;
			} else { // 有网络时，若用户不在线则重新登录
				// Runs before setOnline(true), so the relogin decision uses the user's flag as it
				// was before this check.
				if (user == null || (user != null && !user.isOnline())) {
					Account.getInstances().reLogin();
				}
				
				if (user != null) {
					user.setOnline(true);
				}
				// 没有移动网络（如只有wifi的平板）或没有wifi的设备上，对应的信息为null
				NetworkInfo mobileInfo = connectivity.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = connectivity.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
				NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();

				if (NetworkInfo.State.CONNECTED.equals(wifi)) {
					// wifi 时不修改网络类型
				}
				if (NetworkInfo.State.CONNECTED.equals(mobile)) {
					if (info.isRoaming()) {
						connectionType = Constants.NETWORK_ROAMING; // 2G/3G漫游
						return;
					} else {
						connectionType = Constants.NETWORK_TYPE_MOBILE; // 2G/3G
						return;
					}
				}
			}
		} else if (user != null) {
			user.setOnline(false);
		}
	}

	public int getIsp() {
		return isp;
	}

	public int getConnectionType() {
		return connectionType;
	}
}
