/*
 * A UI-thread Runnable that redraws UserAppList's rows after a favourite is added or removed, so
 * every visible row is bound again.
 */
package com.wiyun.game;

/**
 * One of the listed apps was added to or removed from the favourites (here or on another
 * screen): redraws the rows so the favourite mark and menu follow.
 */
final class FavoriteChangedTask implements Runnable {
    private UserAppList appList;

    FavoriteChangedTask(UserAppList appList) {
        this.appList = appList;
    }

    @Override
    public final void run() {
        this.appList.notifyListChanged();
    }
}
