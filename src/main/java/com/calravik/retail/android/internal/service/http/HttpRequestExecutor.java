/*
 * Performs HTTP exchanges over HttpURLConnection. send makes one blocking round trip and reduces
 * the outcome to an HttpResult. run exposes send for synchronous callers. execute wraps the
 * request and callback in a RequestRunnable and posts it to the main thread. success is true only
 * for 2xx codes, and a response is kept whenever a status code was read. A thrown exception yields
 * a result with no data but with the error.
 */
package com.calravik.retail.android.internal.service.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends {@link HttpRequest}s through HttpURLConnection. {@link #execute} posts the work
 * to a handler on the main looper.
 */
public final class HttpRequestExecutor implements HttpClient {
  /**
   * Both timeouts are in seconds and are multiplied by 1000 below, because HttpURLConnection takes
   * milliseconds: 30 becomes 30000.
   */
  private final int readTimeoutSeconds = 30;
  private final int connectTimeoutSeconds = 30;
  private final String version;
  private final String userAgent;

  public HttpRequestExecutor(String version, String userAgent) {
    this.version = version;
    this.userAgent = userAgent;
  }

  /**
   * A result takes one of three shapes: success with data for 2xx, failure with data for other
   * codes, and failure with an error and no data.
   */
  public static class HttpResult {
    public final boolean success;
    public final Optional<HttpResponse> data;
    public final Optional<Exception> error;

    private HttpResult(boolean success, Optional<HttpResponse> data, Optional<Exception> error) {
      this.success = success;
      this.data = data;
      this.error = error;
    }
  }

  /**
   * WARN: will do a network request on the current thread.
   */
  public static HttpResult run(HttpRequestExecutor caller, HttpRequest request) {
    return caller.send(request);
  }

  /**
   * Will do a network request
   */
  private HttpResult send(HttpRequest request) {
    HttpURLConnection connection;

    try {
      URL url = request.getUri().toURL();
      connection = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      // Returns before the second try block, so disconnect is never called on a connection that
      // was not opened.
      return new HttpResult(false, Absent.instance(), new Present<Exception>(e));
    }

    try {
      connection.setRequestMethod(request.getMethod().toString());

      connection.setReadTimeout(readTimeoutSeconds * 1000);
      connection.setConnectTimeout(connectTimeoutSeconds * 1000);

      // For example, userAgent "App" and version "1.2" give "App (1.2)".
      connection.setRequestProperty("user-agent", userAgent + " (" + version + ")");
      connection.setRequestProperty("x-plot-version", version);

      // Request headers are set after the defaults, and setRequestProperty replaces existing
      // values, so a header with the same name overrides them.
      for (Map.Entry<String, String> entry: request.getHeaders().entrySet()) {
        connection.setRequestProperty(entry.getKey(), entry.getValue());
      }

      if (!request.getCredentials().isEmpty()) {
        HttpRequest.Credentials credentials = request.getCredentials().get();
        // Encodes "username:password" as UTF-8 and then Base64. NO_WRAP keeps the value on one
        // line, since a newline would break the header.
        String auth = credentials.getUsername() + ":" + credentials.getPassword();

        connection.setRequestProperty(
            "Authorization",
            "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
      }

      if (!request.getBody().isEmpty()) {
        connection.setRequestProperty("Content-type", "application/json");
        byte[] bytes = request.getBody().get().getBytes("UTF-8");

        // setDoOutput must be called before getOutputStream, which otherwise does not allow
        // writing the body.
        connection.setDoOutput(true);
        OutputStream output = connection.getOutputStream();
        output.write(bytes);
      }

      connection.getRequestMethod();
      connection.getURL().toString();

      // Reading the status code is what sends the request; a connection or timeout failure here is
      // caught below with no data.
      final int responseCode = connection.getResponseCode();
      final Map<String, List<String>> responseHeaders = connection.getHeaderFields();

      // Only 2xx responses are read from the input stream; all others from the error stream.
      InputStream stream;
      if (responseCode >= 200 && responseCode < 300) {
        stream = connection.getInputStream();
      } else {
        stream = connection.getErrorStream();
      }

      String responseBody = "";
      // getErrorStream can return null when the server sent no body, and the response body then
      // stays "".
      if (stream != null) {
        responseBody = Streams.readString(stream);
        stream.close();
      }

      HttpResponse response = new HttpResponse(
          responseCode,
          responseBody,
          responseHeaders);

      if (responseCode >= 200 && responseCode < 300) {
        return new HttpResult(true, new Present<>(response), Absent.instance());
      } else {
        // Non-2xx responses keep their body so that callbacks can parse a server error message
        // from it.
        return new HttpResult(false, new Present<>(response), Absent.instance());
      }
    } catch (Exception e) {
      return new HttpResult(false, Absent.instance(), new Present<Exception>(e));
    } finally {
      // Runs after both returns and the catch, so the connection is released on every path once it
      // has been opened.
      connection.disconnect();
    }
  }

  @Override
  public final void execute(HttpRequest request, ResponseCallback callback) {
    // A new handler on the main looper is created per call, so the runnable runs on the main
    // thread and not on the caller's thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new RequestRunnable(this, request, callback, handler, Looper.getMainLooper()));
  }
}
