/*
 * Shows a playlist's tracks, one text row each built in code, and routes input to the owning
 * player: a tap goes to playTrack and a long press to showTrackInfo. setPlaylist copies the tracks
 * and redraws the list.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a playlist's tracks, a title and description each; a tap plays a track and a long press
 * shows its info.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    private final PlayerActivity player;
    /**
     * A copy of the playlist's tracks; later changes to the playlist show only after the next
     * setPlaylist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    TrackListAdapter(PlayerActivity player) {
        this.player = player;
    }

    void setPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist empties the list.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Converts 12 dp to pixels by screen density, giving 24 px at density 2, for example.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title + "\n" + item.description);
        // The listeners are set on every bind because a row is reused for other tracks.
        holder.itemView.setOnClickListener(view -> player.playTrack(item));
        holder.itemView.setOnLongClickListener(view -> {
            player.showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}
