/*
 * Binds a list of PlaylistItem rows to a list view, showing each row's thumbnail, song title,
 * source label, vote count and a like button. The adapter keeps the caller's list reference rather
 * than a copy, so add, addAll and setItem change that list in place, while updateListData swaps in
 * another; each then calls notifyDataSetChanged so the view redraws. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag and sets every field again on each call. Like clicks
 * go to the listener given to the constructor, with the row position stored in the button's tag.
 */
package com.quasazo.adapter;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.fragment.PlayerTabFavoriteSongsFragment;
import com.quasazo.model.PlaylistItem;

import java.util.ArrayList;

public class PlayerTabFavoriteSongsListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * getCount treats a null list as empty, while the other methods index into it directly.
     */
    private ArrayList<PlaylistItem> listData;
    /**
     * One listener shared by every row; it is attached only to buttons of songs not yet liked.
     */
    private final View.OnClickListener addLikeClickListener;
    private MainActivity mainActivity;
    public PlayerTabFavoriteSongsFragment playerTabFavoriteSongsFragment;

    public PlayerTabFavoriteSongsListAdapter(MainActivity mainActivity, ArrayList<PlaylistItem> listData,
                                             View.OnClickListener addLikeClickListener) {
        this.listData = listData;
        this.layoutInflater = LayoutInflater.from(mainActivity);
        this.mainActivity = mainActivity;
        this.addLikeClickListener = addLikeClickListener;
    }

    public void add(PlaylistItem playlistItem) {
        listData.add(playlistItem);
        notifyDataSetChanged();
    }

    /**
     * Appends to the held list, so the list the caller passed in at construction grows as well.
     */
    public void addAll(ArrayList<PlaylistItem> listData) {
        this.listData.addAll(listData);
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference; later add and setItem calls act on the new list, not the old one.
     */
    public void updateListData(ArrayList<PlaylistItem> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (listData != null ? listData.size() : 0);
    }

    @Override
    public PlaylistItem getItem(int position) {
        return listData.get(position);
    }

    public ArrayList<PlaylistItem> getItems() {
        return listData;
    }

    public void setItem(int position, PlaylistItem playlistItem) {
        listData.set(position, playlistItem);
        notifyDataSetChanged();
    }

    /**
     * The id is the row index, so an item's id changes when items are inserted before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        PlaylistItem playlistItem = listData.get(position);

        // The application object must be a PartyPlayerApplication, or this cast throws
        // ClassCastException.
        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
        ImageLoader imageLoader = partyPlayerApplication.getImageLoader();

        Debug.LogMessage("position: " + position);
        // No recycled row is available: inflate one, look up its child views once, apply the
        // regular font, and store the holder in the tag so later reuse skips findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.fragment_player_tab_favorite_songs_list_item, parent, false);
            holder = new ViewHolder();
            holder.networkImageViewPicture = (NetworkImageView) convertView.findViewById(R.id.networkImageViewPicture);
            holder.textViewSong = (TextView) convertView.findViewById(R.id.textViewSong);
            holder.textViewSongInfo = (TextView) convertView.findViewById(R.id.textViewSongInfo);
            holder.textViewVotes = (TextView) convertView.findViewById(R.id.textViewClientVotes);
            holder.imageButtonSongLike = (ImageButton) convertView.findViewById(R.id.imageButtonSongLike);

            holder.textViewSong.setTypeface(mainActivity.fontRegular);
            holder.textViewSongInfo.setTypeface(mainActivity.fontRegular);
            holder.textViewVotes.setTypeface(mainActivity.fontRegular);
            convertView.setTag(holder);
        } else {
            // A recycled row still shows the previous item's data, so every field below is set
            // again for this position.
            holder = (ViewHolder) convertView.getTag();
        }

        Debug.LogMessage("holder: " + holder);

        // The default image shows while the thumbnail loads and the error image if loading fails.
        holder.networkImageViewPicture.setDefaultImageResId(R.drawable.cover_photo_default);
        holder.networkImageViewPicture.setErrorImageResId(R.drawable.cover_photo_default);
        holder.networkImageViewPicture.setImageUrl(playlistItem.song_youtube_thumbnail_url, imageLoader);
        holder.textViewSong.setText(playlistItem.song_song);
        // A non-empty YouTube id labels the row as a YouTube song; a null or empty id labels it as
        // a local file.
        if (!TextUtils.isEmpty(playlistItem.song_youtube_id)) {
            holder.textViewSongInfo.setText(mainActivity.getString(R.string.song_youtube));
        } else {
            holder.textViewSongInfo.setText(mainActivity.getString(R.string.song_local_file));
        }
        holder.textViewVotes.setText(DeviceInfo.formatNumber(playlistItem.playlist_votes, 0).toString());

        // A positive vote_id marks a song already liked: the button shows the liked drawable and
        // has no click listener, so tapping it does nothing; zero or negative shows the like
        // drawable and attaches the listener.
        if (playlistItem.vote_id > 0) {
            holder.imageButtonSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_liked));
            // Clearing is needed because a recycled button may still hold the listener set for an
            // earlier unliked item.
            holder.imageButtonSongLike.setOnClickListener(null);
        } else {
            holder.imageButtonSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_like));
            // The tag carries the row position for the shared listener and is set on each bind,
            // since a recycled button keeps its old tag.
            holder.imageButtonSongLike.setTag(position);
            holder.imageButtonSongLike.setOnClickListener(addLikeClickListener);
        }

        return convertView;
    }

    /**
     * Caches a row's child views; as an inner, non-static class, each holder also keeps a
     * reference to its adapter.
     */
    public class ViewHolder {
        NetworkImageView networkImageViewPicture;
        TextView textViewSong;
        TextView textViewSongInfo;
        TextView textViewVotes;
        ImageButton imageButtonSongLike;
    }

}
