package com.mm.player.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtil {
  /**
   * A null parameter list sends the URL as given.
   */
  public static String httpGet(final String url, final List<NameValuePair> queryParams) throws IOException {
    String link = url;
    if (queryParams != null) {
      link += buildQuery(queryParams);
    }
    return execute(new HttpGet(link));
  }

  /**
   * Returns an empty string for an empty list, otherwise "?" then the pairs joined by "&"; for
   * example [a=1, b=x y] gives "?a=1&b=x+y".
   */
  public static String buildQuery(final List<NameValuePair> params) {
    String query = "";
    if (!params.isEmpty()) {
      query += "?";
      for (NameValuePair pair : params) {
        String param = "";
        try {
          // Only values are encoded; names are added as they are.
          param = pair.getName() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        // A length above 1 means a pair already follows the "?", so a separator is needed.
        if (query.length() > 1) {
          query += "&" + param;
        } else {
          query += param;
        }
      }
    }
    return query;
  }

  private static String execute(final HttpRequestBase request) throws IOException {
    BasicHttpParams httpParameters = new BasicHttpParams();
    // Set the timeout in milliseconds until a connection is established.
    // The default value is zero, that means the timeout is not used.
    int timeoutConnection = 60000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    int timeoutSocket = 60000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    // A new client is built per request, so the timeouts apply only to this call; its
    // connections are shut down when the call ends.
    DefaultHttpClient client = new DefaultHttpClient(httpParameters);

    try {
      HttpResponse response = client.execute(request);
      HttpEntity entity = response.getEntity();
      InputStream is = entity.getContent();
      String result = readStream(is);
      // readStream already closes the stream; closing again here is harmless.
      is.close();
      return result;
    } finally {
      client.getConnectionManager().shutdown();
    }
  }

  /**
   * Each line gets a trailing newline, so the result always ends in "\n" unless empty. A read
   * error is thrown to the caller, not returned as partial text.
   */
  private static String readStream(final InputStream is) throws IOException {
    StringBuilder sb = new StringBuilder();

    try {
      BufferedReader bReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String line = null;
      while ((line = bReader.readLine()) != null) {
        sb.append(line + "\n");
      }
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

}
