/*
 * Mutable result of one service request that the parser fills in and listeners read; headers holds
 * name/value pairs at even and odd indices.
 */
package com.wiyun.game.event;

public final class Response {
  public int requestType;
  public int statusCode;
  public boolean continueDispatch = true;
  public boolean failed;
  public Object data;
  public String[] headers;
  public int totalCount;

  public int appPoints;

  public long timestamp;

  public String getHeader(String name) {
    if (headers != null) {
      // The bound length - 1 skips a trailing name with no value, and the first match wins:
      // {"a","1","b"} finds "a" but not "b".
      for (int i = 0; i < headers.length - 1; i += 2) {
        if (headers[i].equals(name)) {
          return headers[i + 1];
        }
      }
      return null;
    } else {
      return null;
    }
  }
}
