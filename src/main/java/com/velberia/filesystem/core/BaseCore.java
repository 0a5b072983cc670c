package com.velberia.filesystem.core;

import android.util.Log;

import com.velberia.filesystem.constant.Constants;
import com.velberia.filesystem.thread.DownloadTask;
import com.velberia.filesystem.thread.DownloadTaskManager;
import com.velberia.filesystem.thread.UploadTask;
import com.velberia.filesystem.thread.UploadTaskManager;
import com.velberia.filesystem.util.JsonUtil;

public abstract class BaseCore {

    private static final String TAG = "BaseCore";

    /** Set by retryOnce for the next getResultCode of the same thread, the retried request's. */
    private static final ThreadLocal<Boolean> retrying = new ThreadLocal<Boolean>();

    /**
     * 解析出结果信息
     * 
     * @param result
     * @return
     */
    public int getResultCode(String result) {
        // Maps the server reply to a status code. An empty reply, a reply that yields no array, or
        // an unknown message all give 0; otherwise see routeResultMessage. A retried request that
        // fails again gives 0 too, so the caller stops there.
        int i = Constants.OTHER_ERROR;
        boolean retry = retrying.get() != null;
        retrying.remove();

        if (result == null || "".equals(result)) {
            Log.e(TAG, "getResultCode fail: Empty");
            return i;
        }
        // 获取出第一个结果消息
        String[] results = JsonUtil.jsonToStringArray(result);
        // Only the first element of the parsed array decides the code; later elements are ignored.
        if (results != null && results.length > 0) {
            i = routeResultMessage(results[0]);
        } else {
            Log.e(TAG, "getResultCode fail:" + result);
            // 系统出错
        }

        return retry && i > 1 ? Constants.OTHER_ERROR : i;
    }

    /**
     * 出错后只重试一次：在重试的调用之前调用，重试再出错时按0（失败）处理
     */
    protected void retryOnce() {
        retrying.set(Boolean.TRUE);
    }

    /**
     * Codes: 1 ok, 2 userNotExists, 3 wrongPassword, 4 serverError, 5 invalidToken, 6
     * stubNotExists, 0 anything else. Matching is exact and case-sensitive.
     */
    private int routeResultMessage(String resultMsg) {
        int i = Constants.OTHER_ERROR;

        if (resultMsg.equals("ok")) {
            i = Constants.SUCCESS;
        } else {
            Log.e(TAG, "routeResultMessage get error message:" + resultMsg);
            if (resultMsg.equals("invalidToken")) {
                i = Constants.INVALID_TOKEN;// wrongToken
            } else if( resultMsg.equals("stubNotExists")){
            	i = Constants.STUB_NOT_EXISTS;//服务器文件不存在
            } else if (resultMsg.equals("serverError")) {
                i = Constants.SERVER_ERROR;
            } else if (resultMsg.equals("wrongPassword")) {
                i = Constants.WRONG_PASSWORD;
            } else if (resultMsg.equals("userNotExists")) {
                i = Constants.USER_NOT_EXISTS;
            }
        }
        return i;
    }

    public void requestDownload(String fileId) {
        DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstances();
        downloadTaskManager.addDownloadTask(new DownloadTask(fileId));
    }

    public void requestUpload(String filePath) {
        UploadTaskManager uploadTaskManager = UploadTaskManager.getInstances();
        uploadTaskManager.addUploadTask(new UploadTask(filePath));
    }

}
