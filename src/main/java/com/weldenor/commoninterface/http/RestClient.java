package com.weldenor.commoninterface.http;

import android.net.Uri;

import com.weldenor.commoninterface.application.BaseApplication;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient extends InternetBoxClient {

    private static final String TAG = "RestClient";
    
    public static final int UNKNOWN_PORT = -1;

    public static final int DEVICE_NOT_FOUND = -1;
    public static final int DEVICE_INACTIVE = 0;
    public static final int DEVICE_ACTIVE = 1;

    public RestClient(BaseApplication baseApplication) {
        super(baseApplication, false);
    }
    
    @Override
    protected HttpUriRequest prepareRequest(Session session, String... params) throws UnsupportedEncodingException, NumberFormatException, URISyntaxException, JSONException {
        // Layout of params: [0] HttpRequestType name, [1] port or null, [2] path or full URL, [3]
        // query or null, then optional key/value pairs from index 4. valueOf throws
        // IllegalArgumentException for an unknown type name.
        HttpRequestType requestType = HttpRequestType.valueOf(params[0]);
        HttpUriRequest request = null;
        String port = (String) params[1];
        String url = (String) params[2];
        String query = (String) params[3];
        HashMap<String, String> hm = parseParams(params);

        if(port == null) {
            url += query != null ? ("?" + query) : "";
        } else {
            url = "http://127.0.0.1:" + port + Uri.encode(url, "/") + (query != null ? ("?" + query) : "");
        }

        Log.d(TAG, "url=" + url);

        switch (requestType) {
        case POST:
            // Every key/value pair becomes a string field of one JSON object, sent as UTF-8 bytes.
            // HashMap order leaves the field order unspecified.
            JSONObject json = new JSONObject();
            request = new HttpPost(url);
            if (hm == null) {
                request = null;
                break;
            }
            Iterator<String> iterator = hm.keySet().iterator();
            String k;
            while (iterator.hasNext()) {
                k = iterator.next();
                String v = hm.get(k);
                json.put(k, v);
            }
            ((HttpPost) request).setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
            request.setHeader("Content-Type", "application/json");

            break;
        case GET:
            request = new HttpGet(url);
            break;
        case PUT:
            request = new HttpPut(url);
            if (hm == null) {
                request = null;
                break;
            }
            // The PUT body is not built from the pairs but parsed from the JSON text stored under
            // the "details" key. Text that is not a JSON object throws JSONException.
            JSONObject json2 = new JSONObject(hm.get("details"));

            ((HttpPut) request).setEntity(new ByteArrayEntity(json2.toString().getBytes("UTF8")));
            request.setHeader("Content-Type", "application/json");

            break;
        case DELETE:
            request = new HttpDelete(url);
            break;
        }

        return request;
    }

    @Override
    protected JSONObject getJSONFromResponse(InternetBoxResponse response, HttpRequestType requestType) throws JSONException {
        // Returns null when the response is missing, not OK or blank. The result type is
        // JSONObject, so a top-level array such as [1,2] is wrapped as {"array":[1,2]}, and the
        // plain reply test becomes {"test":true}. Any other text must be a JSON object, or
        // JSONException is thrown.
        JSONObject jsonResult = null; 
        if (response != null && response.isOk()) {
            String responseText = response.getText();
            if (!BaseTextUtils.isBlank(responseText)) {
                if (responseText.startsWith("[")) {
                    jsonResult = new JSONObject("{\"array\":"+responseText+"}");
                }else if (responseText.equals("test")){
                   jsonResult = new JSONObject("{\"test\":true}");
                }else {
                    jsonResult = new JSONObject(responseText);
                }
            }
        } 
        
        return jsonResult;
    }

    /**
     * Reads pairs from index 4 onward: for 8 params, i runs over 2 and 3, taking (4,5) and (6,7).
     * An odd count yields an empty map, never null, so POST then sends {}.
     */
    private HashMap<String, String> parseParams(String... params) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();

        if (params.length % 2 == 0) {

            for (int i = 2; i < params.length / 2; i++) {
                paramsMap.put(params[i * 2], params[(i * 2) + 1]);
            }
        }

        return paramsMap;
    }
    
    /**
     * Puts the GET type name ahead of port, URL and query, the order prepareRequest reads them in.
     */
    private InternetBoxAsyncTask sendGetRequest(final InternetBoxResponseCallback callback, String port, String url, String query) {
        return sendGetRequest(callback, HttpRequestType.GET.name(), port, url, query);
    }

    /**
     * A null diskName yields "/". Otherwise a leading slash is added unless diskName is "/" or "",
     * then path, then "/file" unless file is "" or "/", e.g. ("sda1", "/music", "a.mp3") gives
     * "/sda1/music/a.mp3". file must not be null once diskName is set, or equals throws
     * NullPointerException.
     */
    public static String buildPath(String diskName, String path, String file) {
        String destination;
        if (diskName == null) {
            destination = "/";
        } else {
            StringBuilder xPathFile = new StringBuilder("");
    
            if (!diskName.equals("/") && !diskName.equals("")) {
                xPathFile.append("/");
            }
                xPathFile.append(diskName).append(path);
                if (!file.equals("") && !file.equals("/")) {
                    xPathFile.append("/").append(file);
                }
            
            destination = xPathFile.toString();
        }
        return destination;
    }
    
    public InternetBoxAsyncTask getPath(final InternetBoxResponseCallback callback, int port, String diskName, String path) {
        return getPath(callback, port, diskName, path, null);
    }

    /**
     * The int port always becomes a string, so these requests go to 127.0.0.1. The daapUrl
     * overload below passes a null port and uses its URL unchanged.
     */
    public InternetBoxAsyncTask getPath(final InternetBoxResponseCallback callback, int port, String diskName, String path, String query) {
        String url = buildPath(diskName, path, "");
        
        return sendGetRequest(callback, String.valueOf(port), url, query);
    }
    
    public InternetBoxAsyncTask getPath(final InternetBoxResponseCallback callback, String daapUrl) {
        return sendGetRequest(callback, null, daapUrl, null);
    }

    public InternetBoxAsyncTask createNewFolder(final InternetBoxResponseCallback callback, int port, String diskName, String path, String newFolderName) {
        String url = buildPath(diskName, path, newFolderName);
        return sendGetRequest(callback, String.valueOf(port), url, "action=mkdir");
    }

    public InternetBoxAsyncTask removeEntry(final InternetBoxResponseCallback callback, int port, String diskName, String path, String entryName, boolean isDirectory) {
        String url = buildPath(diskName, path, entryName);
        // Directories are removed recursively with rmdir, files with unlink.
        return sendGetRequest(callback, String.valueOf(port), url, isDirectory ? "action=rmdir&recursive=1" : "action=unlink");
    }
    
    public InternetBoxAsyncTask removeFile(final InternetBoxResponseCallback callback, String daapUrl) {
        return sendGetRequest(callback, null, daapUrl, "action=unlink");
    }

    public InternetBoxAsyncTask rename(final InternetBoxResponseCallback callback, int port, String diskName, String path, String oldEntryName, String newEntryName) {
        String url = buildPath(diskName, path, oldEntryName);
        // The target is the encoded path plus the encoded new name, and Uri.encode without allowed
        // characters also escapes the slashes inside path. This sends replace=0, while renameFile
        // sends replace=1.
        return sendGetRequest(callback, String.valueOf(port), url, "action=rename&to=" + Uri.encode(path) + "/" + Uri.encode(newEntryName) + "&replace=0");
    }
    
    public InternetBoxAsyncTask renameFile(final InternetBoxResponseCallback callback, String daapUrl, String destination, String newName) {
        return sendGetRequest(callback, null, daapUrl, "action=rename&to=" + Uri.encode(destination) + "/" + Uri.encode(newName) + "&replace=1");
    }

    public InternetBoxAsyncTask moveFile(final InternetBoxResponseCallback callback, int port, String daapUrl, String destination, String name) {
        // Uses the rename action with transport=stream, whereas moveFileBetweenDisks uses the move
        // action. Both send replace=0.
        return sendGetRequest(callback, String.valueOf(port), daapUrl, "action=rename&to=" + Uri.encode(destination) + "/" + Uri.encode(name) + "&replace=0&transport=stream");
    }
    
    public InternetBoxAsyncTask moveFileBetweenDisks(final InternetBoxResponseCallback callback, int port, String daapUrl, String destination, String name) {
        return sendGetRequest(callback, String.valueOf(port), daapUrl, "action=move&to=" + Uri.encode(destination) + "/" + Uri.encode(name) + "&replace=0");
    }
    
    public InternetBoxAsyncTask cancelCache(final InternetBoxResponseCallback callback, String daapUrl) {
        // Joins cancel=true with '&', so it extends a query already carried by daapUrl.
        return sendGetRequest(callback, null, daapUrl + "&cancel=true", null);
    }
    
    public InternetBoxAsyncTask checkAppVersion(final InternetBoxResponseCallback callback, String url) {
        // files/ is appended directly, so url needs a trailing separator. The v value, the current
        // epoch milliseconds, makes each request URL differ.
        return sendGetRequest(callback, null, url + "files/RemoteNASVersion.json?v=" + (new Date().getTime()), null);
    }
}
