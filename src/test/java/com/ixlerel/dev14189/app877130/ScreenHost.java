package com.ixlerel.dev14189.app877130;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;

/** The host's part in screen tests: the services a screen binds, its rows and their context menus. */
final class ScreenHost {

    private ScreenHost() {
    }

    /** Creates AudioService and binds it, as the system would, for the screens' action intents. */
    static AudioService bindAudioService(Application app) {
        final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        return audio;
    }

    /** Creates AudioCacheService and binds it, as the system would, for a plain intent. */
    static AudioCacheService bindCacheService(Application app) {
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    /** The laid-out row of the screen's playlist at the position. */
    static View row(Activity screen, int position) {
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu item of the given group, or null when the menu has none. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
