/*
 * Finds the launcher activities through the package manager, starts each one with Robolectric,
 * waits for list rows and prints its title, the rows and any of three control texts. The test
 * passes when four screens start, or exactly one when the screen property names it. rows lays out
 * the list at a fixed size and reads each row's title and description; other tests use it.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each launcher screen by its manifest entry and prints what it shows: title, list rows and
 * control texts. `-Dscreen=Audio278736` starts only that screen (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void eachLauncherScreenStartsAndListsItsTracks() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        // An empty value means every launcher screen is started.
        String only = System.getProperty("screen", "");
        int started = 0;
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // Matching "." + only as a suffix keeps a name like XAudio278736 from matching
            // Audio278736.
            if (!only.isEmpty() && !name.endsWith("." + only)) {
                continue;
            }
            Intent start = new Intent(main).setClassName(host.app, name);
            // The manifest's class name is loaded and cast to Activity before it is built with the
            // launcher intent.
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), start).setup().get();
            host.until(name + " rows", () -> rows(screen).size() > 0);
            System.out.println(screen.getTitle());
            for (String row : rows(screen)) {
                System.out.println("  " + row);
            }
            // Controls absent from a screen are skipped.
            for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
                TextView control = screen.findViewById(id);
                if (control != null) {
                    System.out.println("  [" + screen.getResources().getResourceEntryName(id) + "] " + control.getText());
                }
            }
            started++;
        }
        // Four launcher screens unless the property picks one.
        assertTrue(only.isEmpty() ? started == 4 : started == 1);
    }

    /** The title and description of each row the list shows. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 1080×4000 measure and layout makes the RecyclerView create row views; only rows
        // laid out within that height become children and are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each entry is "title - description".
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }
}
