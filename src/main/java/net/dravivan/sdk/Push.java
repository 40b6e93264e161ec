/*
 * Posts the package name and the push token as a URL-encoded form to a URL read from the host
 * app's manifest meta-data, then checks the HTTP status. The call blocks for one full HTTP round
 * trip.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Push {

    /**
     * Tells the SDK's push server, at the host app's net.dravivan.sdk.push_url meta-data, which
     * token reaches this app. Failures are logged, not thrown: the caller is a service callback.
     */
    public void registerDevice(Context context, String token) {
        try {
            String pkgName = context.getPackageName();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null and this throws; if the key is
            // missing, url is null and new URL fails below. Either case ends in the catch and is
            // logged.
            String url = ai.metaData.getString("net.dravivan.sdk.push_url");

            // For example, package com.example and token a:b give
            // "package=com.example&token=a%3Ab"; a null token throws here.
            byte[] body = ("package=" + URLEncoder.encode(pkgName, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            // getResponseCode sends the request and waits for the answer; any status other than
            // 200, including other 2xx codes, is logged as a failure.
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e("appC", "push register failed: " + status);
            }
        } catch (Exception e) {
            Log.e("appC", "push register failed", e);
        }
    }
}
