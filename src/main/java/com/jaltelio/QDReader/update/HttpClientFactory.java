/*
 * Builds the HTTP clients and GET requests the app uses, downloads a URL to a file, and reports
 * the active network's state. Every client is new, with 20 s connect and 30 s read timeouts and
 * proxy routing. Every request carries the app's user agent, and gzip is asked for only when both
 * the caller and the app allow it.
 */
package com.jaltelio.QDReader.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltelio.QDReader.ui.BaseApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpClientFactory
{
  private static final int CONNECT_TIMEOUT = 20000;
  private static final int READ_TIMEOUT = 30000;

  public static HttpClient createClient(Context context)
  {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
    DefaultHttpClient client = new DefaultHttpClient(params);
    // routes follow http.proxyHost/http.proxyPort, which Android fills from the network's proxy
    client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
    return client;
  }

  public static HttpGet newHttpGet(String url, Context context, boolean gzip)
  {
    // The context's application must be a BaseApplication, or the cast throws ClassCastException.
    BaseApplication app = (BaseApplication)context.getApplicationContext();
    HttpGet get = new HttpGet(url);
    get.setHeader("User-Agent", app.userAgent);
    if ((gzip) && (app.isGzipEnabled()))
      get.setHeader("Accept-Encoding", "gzip");
    return get;
  }

  public static void downloadFile(Context context, String url, String path) throws IOException
  {
    // Passes gzip true, so the server may compress the body; the code below decodes it by
    // Content-Encoding.
    HttpResponse response = createClient(context).execute(newHttpGet(url, context, true));
    int statusCode = response.getStatusLine().getStatusCode();
    // A non-200 status is thrown as IOException before anything is written to path.
    if (statusCode != 200) {
      throw new IOException("HTTP " + statusCode + " for " + url);
    }
    HttpEntity entity = response.getEntity();
    InputStream in = entity.getContent();
    Header encoding = entity.getContentEncoding();
    // Only a gzip Content-Encoding is decoded; a body with any other encoding is written as
    // received.
    if ((encoding != null) && ("gzip".equalsIgnoreCase(encoding.getValue())))
      in = new GZIPInputStream(in);
    // A read that fails midway leaves the bytes already written at path.
    OutputStream out = new FileOutputStream(path);
    try {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    } finally {
      out.close();
      in.close();
    }
  }

  public static boolean isNetworkAvailable(Context context)
  {
    NetworkInfo info = getActiveNetworkInfo(context);
    // False when there is no active network or it is not yet connected.
    return (info != null) && (info.isConnected());
  }

  public static boolean isWifi(Context context)
  {
    NetworkInfo info = getActiveNetworkInfo(context);
    // Looks only at the active network's type, not at whether it is connected.
    return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI);
  }

  private static NetworkInfo getActiveNetworkInfo(Context context)
  {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }
}
