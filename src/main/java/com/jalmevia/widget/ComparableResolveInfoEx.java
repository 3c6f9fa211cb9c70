/*
 * Sorts resolved activities so those whose package name starts with PRIVILEGE_PKG come first. Each
 * group is then ordered by its loaded label, ignoring case. extra rides along for the caller and
 * is not used here.
 */
package com.jalmevia.widget;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

class ComparableResolveInfoEx implements Comparable<ComparableResolveInfoEx> {
    
    public static final String PRIVILEGE_PKG = "com.jalmevia";

    ResolveInfo resolveInfo;
    Object extra;

    private PackageManager mPackageMgr;

    ComparableResolveInfoEx(ResolveInfo resolveInfo, Object extra, PackageManager pkgMgr) {
        this.resolveInfo = resolveInfo;
        this.extra = extra;
        mPackageMgr = pkgMgr;
    }

    @Override
    public int compareTo(ComparableResolveInfoEx another) {
        boolean oneIsMine = resolveInfo.activityInfo.packageName
                .startsWith(PRIVILEGE_PKG);
        boolean twoIsMine = another.resolveInfo.activityInfo.packageName
                .startsWith(PRIVILEGE_PKG);
        if (oneIsMine && !twoIsMine) {
            return -1;
        } else if (!oneIsMine && twoIsMine) {
            return 1;
        }
        
        // Labels are loaded through the package manager on every comparison.
        return resolveInfo.loadLabel(mPackageMgr).toString().compareToIgnoreCase(
                another.resolveInfo.loadLabel(mPackageMgr).toString());
    }

}
