/*
 * Posts a prepared SOAP envelope to the maintenance-check endpoint with the Apache HTTP client and
 * returns the raw response body. ConnectData.isFormat picks the production or test URL, and the
 * SOAPAction header names the ChiefPosService operation. A new client is built for each call and
 * shut down afterwards.
 */
package com.dorsazo.app.ConnectUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnectUtilsCheckMaintain {

    public static String HttpConnectCheckMaintainAddSoap(String content) throws IOException {
        HttpPost httppost;
        if (ConnectData.isFormat) {
            httppost = new HttpPost(ConnectData.urlCheckMaintainConnect);
        } else {
            httppost = new HttpPost(ConnectData.urlTestCheckMaintainConnect);
        }

        HttpParams httpParams = new BasicHttpParams();
        // The connect timeout is 10 s and the read timeout 15 s; exceeding either throws an
        // IOException to the caller.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);

        HttpClient httpclient = new DefaultHttpClient(httpParams);
        try {

            // ssl: verify host names
            SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            StringEntity contentEntity = new StringEntity(content);
            contentEntity.setContentType("text/xml");
            httppost.setEntity(contentEntity);
            httppost.setHeader("SOAPAction", "http://pay.example/ChiefPosService");
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        } finally {
            // Runs on success and on failure, so each call's connections are released after the
            // body has been read into a string.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
