/*
 * Boots the app through AppHost, asks the package manager for every launcher activity in this
 * package, and launches each one in turn. After printing a screen it pauses, stops and destroys
 * it, then calls host.run() before the next launch. The host is closed after the last screen.
 */
package com.mivorio.dev629509.app623843;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here: each launcher activity that the manifest names,
 * in turn, with the services it starts, and prints what the screen shows. Not part of the test
 * run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void startEachLauncherActivity() throws Exception {
        AppHost host = new AppHost();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Activity class names from the manifest are loaded by reflection; asSubclass fails
            // for any class that is not an Activity.
            ActivityController<? extends Activity> screen =
                    host.launch(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            print(screen.get());
            // Each screen is torn down before the next launch, so only one is live at a time.
            screen.pause().stop().destroy();
            host.run();
        }
        host.close();
    }

    /**
     * Prints the title, then each laid-out recycler row ("  > " when its row_state marker is
     * visible). Next comes "[track] current / total, seek bar p of max", then the visible buttons
     * by content description, with disabled ones marked "(off)".
     */
    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows currently laid out, not every item in the adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            boolean marked = row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
            System.out.println((marked ? "  > " : "    ") + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        System.out.println("  [" + text(screen, R.id.track_title) + "] " + text(screen, R.id.time_current) + " / "
                + text(screen, R.id.time_total) + ", seek bar " + seekBar.getProgress() + " of " + seekBar.getMax());
        StringBuilder buttons = new StringBuilder("  buttons:");
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageButton button = (ImageButton) screen.findViewById(id);
            // Hidden buttons are left out of the buttons line.
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(button.getContentDescription()).append(button.isEnabled() ? "" : " (off)");
            }
        }
        System.out.println(buttons);
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
