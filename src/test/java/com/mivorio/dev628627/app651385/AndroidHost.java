package com.mivorio.dev628627.app651385;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part around the app under Robolectric: creates the manifest's services when they are bound or
 * started and hands them the intents the app sends, lets the main looper and the workers run, and gives the media
 * player something to play (Robolectric's MediaPlayer has no media of its own).
 */
class AndroidHost {
    static final int TRACK_MILLIS = 3560;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AndroidHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 100));
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Class<?> type = Class.forName(info.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                ComponentName name = new ComponentName(app, info.name);
                shadowOf(app).setComponentNameAndServiceForBindService(name, service(info.name).get().onBind(new Intent()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, controller);
        }
        return controller;
    }

    /** Runs the app for a while: started services get their intents, the main looper and the workers run. */
    void run(Duration duration) throws Exception {
        for (long end = System.currentTimeMillis() + duration.toMillis(); System.currentTimeMillis() < end; ) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null) {
                    service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the app started last, as Android would. */
    <T extends Activity> T startNextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
