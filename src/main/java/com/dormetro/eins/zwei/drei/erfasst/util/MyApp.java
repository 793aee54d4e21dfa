/*
 * Application subclass that stores the most recently constructed instance in a static field, so
 * code without a Context can reach it. It keeps user rights in memory only, for the lifetime of
 * the process.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.app.Application;

public class MyApp extends Application {

    private UserRights mUserRights = null;
    private static MyApp _instance;

    public MyApp() {
        _instance = this;
    }

    public static MyApp getContext() {
        return _instance;
    }

    public UserRights getTempUserRights() {
        return mUserRights;
    }

    public void setTempUserRights(UserRights userRights) {
        this.mUserRights = userRights;
    }
}
