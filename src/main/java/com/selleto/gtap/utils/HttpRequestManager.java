/*
 * Sends POST and GET requests against a base server URL through one DefaultHttpClient per
 * instance. POST bodies are form-encoded as UTF-8, and GET can override the User-Agent header. On
 * any failure both request methods log the error, abort the request and return null instead of
 * throwing. With https set, the second constructor builds a client through getClient, which
 * registers http on port 80 and https on 443. getClient falls back to a default client on error.
 */
package com.selleto.gtap.utils;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequestManager {
  /**
   * Set only by the first constructor and null when the second is used.
   */
  private Context mContext;

  /**
   * Shared by every request made through this instance.
   */
  DefaultHttpClient client;

  private String serverUrl;

  public HttpRequestManager(Context ctx, String url) {
    mContext = ctx;
    serverUrl = url;
    client = new DefaultHttpClient();
  }

  public HttpRequestManager(String url, boolean https) {
    serverUrl = url;

    if (https) {
      try {
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        // Any failure while building the SSL client falls back to a plain default client.
        client = getNewHttpClient(sf);
      } catch (Exception e) {
        client = new DefaultHttpClient();
      }
    }
    else {
      client = new DefaultHttpClient();
    }

  }

  public HttpResponse makePostRequest(List<NameValuePair> paramList) {
    return makePostRequest(paramList, null);
  }

  /**
   * addOnUrl is appended to serverUrl as-is, so any slash between them must come from one of the
   * two strings.
   */
  public HttpResponse makePostRequest(List<NameValuePair> paramList, String addOnUrl) {
    // Stays null when any step throws, so callers must check for null.
    HttpResponse res = null;
    HttpPost httpPost = null;
    try {
      // construct request object
      URI uri = new URI(serverUrl + (addOnUrl == null ? "" : addOnUrl));
      httpPost = new HttpPost(uri);

      // add POST data
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, "UTF-8");
      httpPost.setEntity(entity);

      // execute POST
      res = client.execute(httpPost);
    } catch (Exception e) {
      Log.e("HttpRequestManager", "Exception in makePostRequest ", e);
      // httpPost is still null if the URI could not be built, so there is nothing to abort.
      if (httpPost != null) {
        httpPost.abort();
      }
    }
    return res;
  }

  /**
   * Only GET requests are serialized on this instance, because makePostRequest is not
   * synchronized.
   */
  synchronized public HttpResponse makeGetRequest(String path, boolean absolute, String addonHeader) {
    HttpResponse res = null;
    HttpGet httpGet = null;
    try {
      // construct request object
      URI uri = new URI((absolute ? serverUrl : "") + path);
      httpGet = new HttpGet(uri);
      if (addonHeader != null) {
        // setHeader replaces any existing User-Agent value instead of adding a second header.
        httpGet.setHeader("User-Agent", addonHeader);

      }
      // execute GET
      res = client.execute(httpGet);

    } catch (Exception e) {
      Log.e("HttpRequestManager", "Exception in makeGetRequest ", e);
      if (httpGet != null) {
        httpGet.abort();
      }

    }

    return res;
  }

  public HttpResponse makeGetRequest(String path, boolean absolute) {
    return makeGetRequest(path, absolute, null);
  }

  /**
   * Sends a fixed iPhone Safari User-Agent string with the GET.
   */
  public HttpResponse getSourceAsIPhone(String path, boolean absolute) {
    return makeGetRequest(path, absolute,
        "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");

  }

  public static DefaultHttpClient getNewHttpClient(SSLSocketFactory sf) {
    return getClient(sf);
  }

  public static DefaultHttpClient getClient(SSLSocketFactory sf) {
    try {
      // This changes the factory object that was passed in, not a copy.
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      // The thread-safe connection manager lets the returned client run requests from several
      // threads at once.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
      return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      // Any setup failure yields a client with the default configuration.
      return new DefaultHttpClient();
    }

  }

}
