package com.zenrorio.lfm.start;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The device's search service: an activity's searchable info is read from its android.app.searchable meta-data in
 * the manifest, as the system reads it, so a search view submits its query and launches a tapped suggestion.
 * Robolectric's own shadow gives none. The start registers it on {@link Device}; tests run on Robolectric's.
 */
@Implements(SearchManager.class)
public class Searchables extends ShadowSearchManager {
    @Override
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        try {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), activity, UserHandle.myUserId());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
