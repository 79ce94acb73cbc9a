/*
 * Receives a Response before the result handlers and may change it or stop its dispatch.
 */
package com.wiyun.game.event;

public interface EventFilter {
  void filter(Response response);
}
