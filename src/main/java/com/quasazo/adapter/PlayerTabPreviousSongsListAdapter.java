/*
 * Shows PlaylistItem rows with thumbnail, title, source label, vote count and a like indicator,
 * for display only. The adapter wraps the caller's list by reference: add, addAll and setItem
 * change it and updateListData swaps it, each followed by notifyDataSetChanged. getView reuses
 * recycled rows through a ViewHolder stored as the row's tag and rebinds every field per call.
 * Unlike the other playlist adapters, its constructor takes no click listener, and getView clears
 * any listener on the like button.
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
import com.quasazo.fragment.PlayerTabPreviousSongsFragment;
import com.quasazo.model.PlaylistItem;

import java.util.ArrayList;

public class PlayerTabPreviousSongsListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * A null list counts as empty in getCount; the other methods access it without checking.
     */
    private ArrayList<PlaylistItem> listData;
    private MainActivity mainActivity;
    public PlayerTabPreviousSongsFragment playerTabPreviousSongsFragment;

    public PlayerTabPreviousSongsListAdapter(MainActivity mainActivity, ArrayList<PlaylistItem> listData) {
        this.listData = listData;
        this.layoutInflater = LayoutInflater.from(mainActivity);
        this.mainActivity = mainActivity;
    }

    public void add(PlaylistItem playlistItem) {
        listData.add(playlistItem);
        notifyDataSetChanged();
    }

    /**
     * Appends into the held list itself, which is the same object the caller supplied.
     */
    public void addAll(ArrayList<PlaylistItem> listData) {
        this.listData.addAll(listData);
        notifyDataSetChanged();
    }

    /**
     * Swaps the backing list; the old list no longer receives add or setItem changes.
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

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so an item's id shifts when rows above it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        PlaylistItem playlistItem = listData.get(position);

        // Throws ClassCastException if the application object is not a PartyPlayerApplication.
        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
        ImageLoader imageLoader = partyPlayerApplication.getImageLoader();

        Debug.LogMessage("position: " + position);
        // Without a recycled row, inflate one, find its child views once, apply the regular font
        // and attach the holder as the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.fragment_player_tab_previous_songs_list_item, parent, false);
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
            // The recycled row still holds old values, so each field is set again below.
            holder = (ViewHolder) convertView.getTag();
        }

        Debug.LogMessage("holder: " + holder);

        // The default drawable shows while the thumbnail loads and the error drawable if loading
        // fails.
        holder.networkImageViewPicture.setDefaultImageResId(R.drawable.cover_photo_default);
        holder.networkImageViewPicture.setErrorImageResId(R.drawable.cover_photo_default);
        holder.networkImageViewPicture.setImageUrl(playlistItem.song_youtube_thumbnail_url, imageLoader);
        holder.textViewSong.setText(playlistItem.song_song);
        // Non-empty YouTube id gives the YouTube label; null or empty gives the local-file label.
        if (!TextUtils.isEmpty(playlistItem.song_youtube_id)) {
            holder.textViewSongInfo.setText(mainActivity.getString(R.string.song_youtube));
        } else {
            holder.textViewSongInfo.setText(mainActivity.getString(R.string.song_local_file));
        }
        holder.textViewVotes.setText(DeviceInfo.formatNumber(playlistItem.playlist_votes, 0).toString());

        // Only the drawable depends on vote_id: a positive id shows liked, zero or negative shows
        // the plain like icon.
        if (playlistItem.vote_id > 0) {
            holder.imageButtonSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_liked));
        } else {
            holder.imageButtonSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_like));
        }

        // Placed after both branches so the button ignores taps for every row, including recycled
        // views.
        holder.imageButtonSongLike.setOnClickListener(null);

        return convertView;
    }

    /**
     * Holds a row's child views; non-static, so each holder also references its adapter.
     */
    public class ViewHolder {
        NetworkImageView networkImageViewPicture;
        TextView textViewSong;
        TextView textViewSongInfo;
        TextView textViewVotes;
        ImageButton imageButtonSongLike;
    }

}
