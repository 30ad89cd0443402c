package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric from a launcher entry and prints what its screen shows:
 * {@code mvn -q test -Dtest=StartApp -Dscreen=N} (N: the launcher entry, 0 or 1; default 0).
 * Robolectric neither binds nor starts services by itself, so this plays the host's part: it
 * creates the services the app binds and hands each started intent to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }


    /** Hands started intents to their services until none come for a second. */
    private void runServices() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric also records each bindService intent as started; those with no
            // action are skipped.
            final boolean bindIntent = intent != null && intent.getAction() == null
                    && services.containsKey(intent.getComponent().getClassName());
            if (intent != null && !bindIntent) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cache service is bound with a plain intent; the audio service with its actions.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class.getName()).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).onBind(null));

        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        final ActivityInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0)
                .get(Integer.getInteger("screen", 0)).activityInfo;
        final Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(entry.name),
                new Intent(launcher).setClassName(app, entry.name)).setup().get();
        runServices();

        System.out.println("Screen: " + activity.getTitle());
        final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        assertNotNull(adapter);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + ((AudioItem) adapter.getItem(i)).title);
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    }
}
