/*
 * Sends an HTTPS POST, with any parameter string appended to the URL as a query instead of a
 * request body, and returns the response body as text, or null on any failure or non-success
 * status.
 */
package com.alvaza.base.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class UrlClient {
	public static String post(String strUrl, String param) {
		String resultstr = null;
		HttpsURLConnection conn = null;
		try {
			// null trust managers: use the platform's default certificate validation
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			SSLSocketFactory sf = sc.getSocketFactory();
			URL url;
			if (!TextUtils.isEmpty(param)) {
				url = new URL(strUrl + "?" + param);
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpsURLConnection) new URL(strUrl).openConnection();
			}
			if (conn != null) {
				conn.setSSLSocketFactory(sf);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-type",
						"application/x-java-serialized-object");
				conn.setRequestMethod("POST");
				conn.setRequestProperty("connection", "Keep-Alive");
				conn.setRequestProperty("Charsert", "UTF-8");
				// A chunk length of 0 selects the default chunk size.
				conn.setChunkedStreamingMode(0);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.connect();
				int code = conn.getResponseCode();
				// A 2xx or 3xx status has its body read; 404, for example, is only logged, so null
				// is returned.
				if (code >= 200 && code < 400) {
					InputStream is = conn.getInputStream();
					if (is != null) {
						StringBuffer sb = new StringBuffer();
						char[] buf = new char[4096];
						// No charset is given, so the platform default decodes the bytes.
						InputStreamReader mConInStrReader = new InputStreamReader(
								is);
						int i = -1;
						while ((i = mConInStrReader.read(buf)) != -1) {
							sb.append(buf, 0, i);
						}
						mConInStrReader.close();
						is.close();
						resultstr = sb.toString();
					}
				} else {
					Log.e("UrlClient", "responseCode:" + code);
				}
			}

		} catch (Exception e) {
			// A non-HTTPS URL fails the cast above and also ends here with a null result.
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return resultstr;

	}
}
