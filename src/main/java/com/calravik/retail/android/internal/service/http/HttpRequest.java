/*
 * Holds an HTTP request in final fields set once by the constructor, with equality and hashing
 * over all five fields.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Optional;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Represents an HTTP request with an optional body and optional basic-auth credentials.
 */
public final class HttpRequest {
  private final URI uri;
  private final HttpMethod method;
  private final Map<String, String> headers;
  private final Optional<String> body;
  private final Optional<Credentials> credentials;

  public HttpRequest(
      URI uri,
      HttpMethod method,
      Optional<Credentials> credentials,
      Map<String, String> headers,
      Optional<String> body) {
    this.uri = uri;
    this.method = method;
    this.headers = headers;
    this.body = body;
    this.credentials = credentials;
  }

  public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
  }

  public URI getUri() {
    return uri;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public Optional<String> getBody() {
    return body;
  }

  public Optional<Credentials> getCredentials() {
    return credentials;
  }

  public static class Credentials {
    private final String username;
    private final String password;

    /**
     * Only the password is null-checked; a null password fails with a NullPointerException whose
     * message is "password".
     */
    public Credentials(String username, String password) {
      Objects.requireNonNull(password, "password");

      this.username = username;
      this.password = password;
    }

    public final String getUsername() {
      return this.username;
    }

    public final String getPassword() {
      return this.password;
    }

    /**
     * Two credentials are equal only when both are the exact same class and both the password and
     * the username match.
     */
    public boolean equals(Object o) {
      if(this == o) {
        return true;
      } else if(o != null && this.getClass() == o.getClass()) {
        HttpRequest.Credentials other = (HttpRequest.Credentials)o;
        if(!this.password.equals(other.password)) {
          return false;
        } else {
          return this.username.equals(other.username);
        }
      } else {
        return false;
      }
    }

    /**
     * Combines the hashes as 31 * hash(username) + hash(password), which keeps it consistent with
     * equals.
     */
    public int hashCode() {
      int result = this.username.hashCode();
      result = 31 * result + this.password.hashCode();
      return result;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HttpRequest request = (HttpRequest) o;

    if (body != null ? !body.equals(request.body) : request.body != null) return false;
    if (credentials != null ? !credentials.equals(request.credentials) : request.credentials != null) return false;
    if (headers != null ? !headers.equals(request.headers) : request.headers != null) return false;
    if (method != request.method) return false;
    if (uri != null ? !uri.equals(request.uri) : request.uri != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields as equals, in the order uri, method, headers, body, credentials,
    // using 0 for null.
    int result = uri != null ? uri.hashCode() : 0;
    result = 31 * result + (method != null ? method.hashCode() : 0);
    result = 31 * result + (headers != null ? headers.hashCode() : 0);
    result = 31 * result + (body != null ? body.hashCode() : 0);
    result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
    return result;
  }
}
