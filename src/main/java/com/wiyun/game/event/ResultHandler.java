/*
 * Receives each Response that passes the filters, in the order the handlers were registered.
 */
package com.wiyun.game.event;

public interface ResultHandler {
  void handle(Response response);
}
