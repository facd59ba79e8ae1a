/*
 * IOException that carries an HTTP status code. Every constructor delegates down to the
 * four-argument one, which alone sets the code and the optional cause.
 */
package app.net;

import java.io.IOException;

/**
 * Exception for unexpected http response codes.
 */
@SuppressWarnings("serial")
public final class HttpException extends IOException {
  private final int statusCode;

  public HttpException(int statusCode) {
    this("Http request failed with status code: " + statusCode, statusCode);
  }

  public HttpException(String message) {
    // -1 marks that no status code is known.
    this(message, -1);
  }

  public HttpException(String message, int statusCode) {
    this(message, statusCode, null);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

}
