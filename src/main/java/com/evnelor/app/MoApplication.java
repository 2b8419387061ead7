/*
 * Keeps the one running Application object in a static field for code that has no Context, and
 * reads version data from the package manager. onCreate stores that instance and then sets
 * ThemeHelper's light-theme flag. The version methods return "" or 0 when the package lookup
 * fails.
 */
package com.evnelor.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Base application: keeps the running instance and reads the version from the package info.
 */
public class MoApplication extends Application {
    /**
     * Set only in onCreate, so it is null until the application has been created.
     */
    static MoApplication instance;

    public static MoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs after the instance is stored, so the theme flag is ready before any screen starts.
        ThemeHelper.update(this);
    }

    /** A debuggable build is a test version. */
    public boolean isTestVersion() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode() {
        // Reads the static instance, so it needs onCreate to have run first.
        PackageInfo info = instance.getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package name is not expected to fail; null makes the
            // callers fall back to "" or 0.
            return null;
        }
    }
}
