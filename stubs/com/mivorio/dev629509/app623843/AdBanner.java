package com.mivorio.dev629509.app623843;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not rebuilt. This plain stand-in lets the screens run; it shows no
 * ad and leaves the ad layout empty.
 */
public final class AdBanner {

    private AdBanner() {
    }

    /** Would load an ad into adLayout; the stand-in leaves it empty. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would drop the loaded ad so that the next load fetches a new one; nothing to drop here. */
    public static void reset() {
    }
}
