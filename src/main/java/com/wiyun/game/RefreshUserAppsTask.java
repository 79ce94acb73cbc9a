/*
 * Hides the progress indicator over the given app list's root layout, then tells that list its
 * data changed so its rows are redrawn.
 */
package com.wiyun.game;

final class RefreshUserAppsTask implements Runnable {
    private UserAppList appList;

    RefreshUserAppsTask(UserAppList appList) {
        this.appList = appList;
    }
    
    @Override
    public final void run() {
        ViewHelper.hideProgress(this.appList.rootLayout);
        this.appList.notifyListChanged();
    }
}
