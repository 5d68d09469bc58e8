/*
 * Checks that the package's MAIN/LAUNCHER intent resolves first to MainActivity. Then it sets
 * MainActivity up through its lifecycle and compares the action bar title with app_name, and the
 * list, row by row, with the TITLES strings for the SCREENS entries.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsFromTheManifestAndListsTheScreens() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elvenix.GeorgesWassouf");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        // setup() takes the activity through create, start, resume and visible, so the list has
        // its adapter before it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            // TITLES holds string resource ids in the same order as SCREENS; each adapter item is
            // compared with the resolved string.
            assertEquals(activity.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
        }
    }
}
