package com.mivorio.dev629509.app623843;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the playlist screens: sets the screen's layout through the setContentView() hook,
 * sets up the toolbar (the support action bar) with its title, colours and up navigation, and
 * has the screen load its ad once it has started (onDelayedAdLoad).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity's theme is a given one; a screen keeps one in a static field.
     */
    public static class ThemeChecker {

        /** Whether the name of the context's theme (the activity's own, else the app's) holds name, ignoring case. */
        public boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    theme = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: the app's theme stands
                }
            }
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentIntent() != null);
            } else {
                toolbar.hide();
            }
        }
    }

    /**
     * Once the screen has made its views, hands it the toolbar's colour (its text colour is left
     * to the screen: -1), and colours the status bar with it when the screen asks for that.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Sets the screen's layout; called from onCreate. */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its items: with tintIcons the
     * items' icons take the toolbar theme's text colour. Returns true: the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int color = ThemeUtils.getTextColor(
                    ThemeUtils.createThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent screen, or, from a detail screen without one, back. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of getParentClassNamesArray() that the app declares, when isParentReachable(); else null. */
    private Intent getParentIntent() {
        if (!isParentReachable()) {
            return null;
        }
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The toolbar's colours are known: color for the background (-1: none), textColor for text and
     * icons (-1: the screen takes it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called after each start, so the screen loads its ad once it is showing. */
    public void onDelayedAdLoad() {
    }

    /** The screen's title for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens that up may go to, the first one declared being used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return true;
    }

    /** Whether the screen has the toolbar; without it the action bar is hidden. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen always shows up, which goes back when no parent is declared. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
