/*
 * Callback interface with one no-argument, no-result notification method.
 */
package com.wiyun.game.ad;

public interface AdContainerListener {
    void onAdStateChanged();
}
