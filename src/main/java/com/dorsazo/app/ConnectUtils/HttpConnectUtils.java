/*
 * Posts a SOAP body as text/xml and returns the response body as a string. Each call builds its
 * own client and shuts its connection manager down in finally, whether or not the request
 * succeeded.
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

public class HttpConnectUtils {

    /**
     * The system property "dorsazo.server" (for instance http://127.0.0.1:PORT/WSChiefPos.asmx) points
     * the app at a server on this machine for tests and runs; without it the store's URL stays.
     */
    public static final String SERVER_PROPERTY = "dorsazo.server";

    public static String HttpConnectAddSoap(String content) throws IOException {
        HttpPost httppost;
        // The property wins over ConnectData; without it, ConnectData.isFormat picks urlConnect
        // when true and urlTestConnect otherwise.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            httppost = new HttpPost(server);
        } else if (ConnectData.isFormat) {
            httppost = new HttpPost(ConnectData.urlConnect);
        } else {
            httppost = new HttpPost(ConnectData.urlTestConnect);
        }

        HttpParams httpParams = new BasicHttpParams();
        // The connection must open within 10 seconds and each read must see data within 15
        // seconds, or execute throws an IOException to the caller.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);

        HttpClient httpclient = new DefaultHttpClient(httpParams);
        try {

            SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            StringEntity contentEntity = new StringEntity(content);
            contentEntity.setContentType("text/xml");
            httppost.setEntity(contentEntity);
            httppost.setHeader("SOAPAction", "http://pay.example/ChiefPosService");
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            return EntityUtils.toString(entity);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
