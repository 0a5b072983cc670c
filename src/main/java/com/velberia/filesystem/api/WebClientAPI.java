package com.velberia.filesystem.api;

import android.util.Log;

import com.velberia.filesystem.bean.ServiceStub;
import com.velberia.filesystem.util.JsonUtil;
import com.velberia.filesystem.util.URLUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URLConnection;
import java.util.HashMap;

public class WebClientAPI {

    private static final String TAG = "WebClientAPI";

    /**
     * 简单下载方法
     * 
     * @param fileId
     * @param serviceStub
     * @return
     */
    public static URLConnection simpleDownload(String fileId, ServiceStub serviceStub) {

        String urlPath =
                "http://" + serviceStub.getUrl() + "simpledownload?fileid=" + fileId + "&_stub="
                        + serviceStub.getServiceStub();
        return URLUtil.getUrlConnection(urlPath);
    }


    /**
     * 构造简单上传的URL
     * 
     * @param parentFileId
     * @param vpath
     * @param filePath
     * @param serviceStub
     * @return 上传URL
     */
    public static String simpleUpload(String parentFileId, String vpath, String filePath,
            ServiceStub serviceStub) {

        vpath = URLUtil.urlEncoder(vpath);
        // No request is made here; the caller uploads to the returned URL. vpath is the only
        // encoded value.
        return "http://" + serviceStub.getUrl() + "simpleupload?parentid=" + parentFileId
                        + "&vpath=" + vpath +"&_stub="+serviceStub.getServiceStub();
    }
    
    public static URLConnection webSimpleDownloadGFile(String fileId, ServiceStub serviceStub) {
        
        // Here _stub comes before fileid, the reverse of simpleDownload's order.
        String urlPath = "http://" + serviceStub.getUrl() + "websimpledownloadgfile?_stub="
                + serviceStub.getServiceStub() + "&fileid=" + fileId;
        return _webSimpleDownload(urlPath);
    }

    /**
     * 简单的web端下载方式，返回一个URLConnection，需要从该URLConnection读数据
     * 
     * @param fileId
     * @param serviceStub
     * @return
     */
    public static URLConnection webSimpleDownload(String fileId, ServiceStub serviceStub) {
        
        String urlPath = "http://" + serviceStub.getUrl() + "websimpledownload?_stub="
                + serviceStub.getServiceStub() + "&fileid=" + fileId;
        return _webSimpleDownload(urlPath);
    }
    
    /**
     * 先取得下载地址和meta，再以POST方式提交meta，返回该连接
     */
    private static URLConnection _webSimpleDownload(String urlPath) {
        URLConnection conn = null;
        // The reply must be a JSON array whose first element is the status and whose second is an
        // object with url and meta keys. A status of "OK" passes because the comparison is made
        // after lower-casing.
        String result = URLUtil.getContent(urlPath);
        
        String[] results = JsonUtil.jsonToStringArray(result);
        if (results != null && results.length > 0) {
            if ("ok".equals(results[0].toLowerCase())) {

                assert results.length > 1;

                HashMap<String, String> kvs = JsonUtil.jsonToStringMap(results[1]);

                String url = kvs.get("url");
                String meta = kvs.get("meta");

                // The connection returned here is set up for POST. If it is null, the method
                // returns null without writing anything.
                conn = URLUtil.getPostUrlConnection(url);

                if (conn != null) {
                    try {
                        // Closing the stream completes the form body "meta=..." before the caller
                        // reads the response from conn. If writing throws, the stack trace is
                        // printed and conn is still returned.
                        PrintStream pout = new PrintStream(conn.getOutputStream());
                        
                        pout.print("meta=" + meta);
                        pout.flush();
                        pout.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "webSimpleDownload fail:" + result);
            }
        } else {
            Log.e(TAG, "webSimpleDownload fail:" + result);
        }
        return conn;
    }
}
