package com.mivorio.dev629509.app623843;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: a bind to AudioService gets the binder of one
 * running AudioService, each intent a screen or service starts is handed to its service until none
 * is left, AsyncTasks run their background work at once, and the media player finds each track
 * TRACK_MS long, as a device would read it.
 */
final class AppHost {
    static final int TRACK_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.add(audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /** Has the media framework read these tags (key to value) from any asset a screen opens. */
    static void tagAssets(Map<Integer, String> tags) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (Map.Entry<Integer, String> tag : tags.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), tag.getKey(), tag.getValue());
        }
    }

    /** Starts an activity as its launcher entry does, and runs what it starts. */
    <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        return launch(activityClass, new Intent());
    }

    /** Starts an activity as its launcher entry does, with the extras of extras, and runs what it starts. */
    <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activityClass)
                .putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    /** Hands every started service its intent, and lets the main looper run, until all is done. */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            }
        } while (intent != null);
    }

    private void start(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (serviceClass == AudioService.class) {
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(serviceClass)) {
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        } else {
            services.add(Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId));
        }
    }

    /** Closes the screens still open, then stops the services: their receivers would outlive the run. */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        run();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }
}
