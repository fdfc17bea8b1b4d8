package com.mivorio.dev628627.app651385;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A radio screen as its user sees it: the views of the layouts every radio screen shares (audio_main, radio_controls,
 * the rows, audio_track_info), read and tapped, with AndroidHost playing Android's part.
 */
class RadioScreen<T extends MivorioActivity> {
    final AndroidHost host;
    final T activity;

    private RadioScreen(AndroidHost host, T activity) {
        this.host = host;
        this.activity = activity;
    }

    /** Starts the screen as Android would and waits until its list shows and the playback service holds it. */
    static <T extends MivorioActivity> RadioScreen<T> open(AndroidHost host, Class<T> type) throws Exception {
        RadioScreen<T> screen = new RadioScreen<>(host, Robolectric.buildActivity(type).setup().get());
        RecyclerView list = screen.activity.findViewById(R.id.recycler);
        host.runUntil("the list", () -> list.getChildCount() > 2 && host.service(AudioService.class).getPlaylist() != null);
        return screen;
    }

    /** The row shown for this position, or null while none is laid out. */
    View row(int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    String rowTitle(int position) {
        View row = row(position);
        return row != null ? ((TextView) row.findViewById(android.R.id.text1)).getText().toString() : null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean isShown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses the row's "Track info" and waits for the dialog that follows the progress dialog. */
    Dialog trackInfo(int position) throws Exception {
        host.chooseContextItem(activity, row(position), activity.getString(R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() != progress);
        return ShadowDialog.getLatestDialog();
    }

    /** A text of the track-info dialog, or null when its section is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
