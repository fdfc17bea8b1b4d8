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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * Plays Android's part around the app under Robolectric: creates the manifest's services when they are bound or
 * started and hands them the intents the app sends, lets the main looper and the workers run, and gives the media
 * player something to play and the metadata retriever the tags of the app's .ogg assets (Robolectric's MediaPlayer and
 * MediaMetadataRetriever have no media of their own). It also shows menus as Android does and hands the chosen item to
 * the activity.
 */
class AndroidHost {
    static final int TRACK_MILLIS = 3560;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AndroidHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 100));
        // An asset descriptor points into the APK: its offset names the asset, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".ogg")) {
                try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
                    registerTags(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength()), app.getAssets().open(asset));
                }
            }
        }
        HostShadows.ServiceBindings bindings = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Class<?> type = Class.forName(info.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                ComponentName name = new ComponentName(app, info.name);
                bindings.setBinder(name, service(info.name).get().onBind(new Intent()));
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

    /**
     * Starts the station stand-in on its default port, the address the track arrays name; the port must be free (no
     * other stand-in running). A server stopped just before may hold it for a moment, so binding is retried.
     */
    static StationServer startStation() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new StationServer(StationServer.DEFAULT_PORT, new File("stubs/station/station.ogg"),
                        "Station Jingle", 32, 64).start();
            } catch (BindException e) {
                if (attempt == 100) {
                    throw new IllegalStateException("Port " + StationServer.DEFAULT_PORT + " stays in use", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** The app's running instance of the service, created as Android would when first needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        try {
            return (T) service(type.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app for a while: started services get their intents, the main looper and the workers run. */
    void run(Duration duration) throws Exception {
        for (long end = System.currentTimeMillis() + duration.toMillis(); System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /** Runs the app until the condition holds; fails after 15 s. */
    void runUntil(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
        }
    }

    private void step() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null) {
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    /** A long press on the view: builds its context menu and chooses the item with this title. */
    boolean chooseContextItem(Activity activity, View view, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("No context item " + title);
    }

    /** Taps the item of the activity's toolbar menu (android.R.id.home: its Up button). */
    boolean chooseOptionsItem(Activity activity, int itemId) {
        if (itemId == android.R.id.home) {
            return shadowOf(activity).clickMenuItem(itemId);
        }
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        if (item == null) {
            throw new AssertionError("No options item " + activity.getResources().getResourceName(itemId));
        }
        return activity.onMenuItemSelected(0, item);
    }

    /** Reads the Vorbis comments of an .ogg file, as Android's extractor does, for MediaMetadataRetriever. */
    static void registerTags(DataSource source, InputStream file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = file) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        byte[] ogg = bytes.toByteArray();
        ByteBuffer header = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        header.position(new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\3vorbis") + 7);
        header.position(header.position() + 4 + header.getInt(header.position()));
        List<String> names = Arrays.asList("TITLE", "ARTIST", "ALBUM", "DATE");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_DATE};
        for (int count = header.getInt(); count > 0; count--) {
            byte[] comment = new byte[header.getInt()];
            header.get(comment);
            String[] tag = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            int name = names.indexOf(tag[0].toUpperCase());
            if (name >= 0 && tag.length == 2) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[name], tag[1]);
            }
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
