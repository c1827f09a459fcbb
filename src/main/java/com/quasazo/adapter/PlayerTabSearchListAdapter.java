/*
 * Lists SearchItem results with a thumbnail, title, formatted view count and a like button. The
 * caller's list is held by reference: add, addAll and setItem modify it and updateListData
 * replaces it, each followed by notifyDataSetChanged so the list redraws. getView reuses recycled
 * rows through a ViewHolder kept in the row's tag and sets every shown field again per call. Items
 * whose getLiked is false get the constructor's click listener, with the row position stored in
 * the button's tag.
 */
package com.quasazo.adapter;

import android.support.v4.content.ContextCompat;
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
import com.quasazo.fragment.PlayerTabSearchFragment;
import com.quasazo.model.SearchItem;

import java.util.ArrayList;

public class PlayerTabSearchListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * getCount returns 0 when this is null; the other methods use it directly.
     */
    private ArrayList<SearchItem> listData;
    /**
     * Attached only to like buttons of results not yet liked.
     */
    private final View.OnClickListener addLikeClickListener;
    private MainActivity mainActivity;
    public PlayerTabSearchFragment playerTabSearchFragment;

    public PlayerTabSearchListAdapter(MainActivity mainActivity, ArrayList<SearchItem> listData,
                                      View.OnClickListener addLikeClickListener) {
        this.listData = listData;
        this.layoutInflater = LayoutInflater.from(mainActivity);
        this.mainActivity = mainActivity;
        this.addLikeClickListener = addLikeClickListener;
    }

    public void add(SearchItem searchItem) {
        listData.add(searchItem);
        notifyDataSetChanged();
    }

    /**
     * The new results go onto the end of the held list, which is the caller's own object.
     */
    public void addAll(ArrayList<SearchItem> listData) {
        this.listData.addAll(listData);
        notifyDataSetChanged();
    }

    /**
     * The previous list is no longer updated once this replaces the reference.
     */
    public void updateListData(ArrayList<SearchItem> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (listData != null ? listData.size() : 0);
    }

    @Override
    public SearchItem getItem(int position) {
        return listData.get(position);
    }

    public ArrayList<SearchItem> getItems() {
        return listData;
    }

    public void setItem(int position, SearchItem searchItem) {
        listData.set(position, searchItem);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The index serves as id, so ids track position rather than the result itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        SearchItem searchItem = listData.get(position);

        // The cast fails with ClassCastException unless the application is a
        // PartyPlayerApplication.
        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
        ImageLoader imageLoader = partyPlayerApplication.getImageLoader();

        Debug.LogMessage("position: " + position);
        // No recycled row: inflate the search row layout, find its views, set the regular font on
        // both text views and store the holder in the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.fragment_player_tab_search_list_item, parent, false);
            holder = new ViewHolder();
            holder.networkImageViewPicture = (NetworkImageView) convertView.findViewById(R.id.networkImageViewPicture);
            holder.textViewSong = (TextView) convertView.findViewById(R.id.textViewSong);
            holder.textViewSongInfo = (TextView) convertView.findViewById(R.id.textViewSongInfo);
            holder.imageButtonSongLike = (ImageButton) convertView.findViewById(R.id.imageButtonSongLike);

            holder.textViewSong.setTypeface(mainActivity.fontRegular);
            holder.textViewSongInfo.setTypeface(mainActivity.fontRegular);
            convertView.setTag(holder);
        } else {
            // Reused rows keep the previous result's values, so each field below is bound again.
            holder = (ViewHolder) convertView.getTag();
        }

        Debug.LogMessage("holder: " + holder);

        // Placeholder for loading and for a failed thumbnail load, set on every bind.
        holder.networkImageViewPicture.setDefaultImageResId(R.drawable.cover_photo_default);
        holder.networkImageViewPicture.setErrorImageResId(R.drawable.cover_photo_default);
        holder.networkImageViewPicture.setImageUrl(searchItem.getThumbnailURL(), imageLoader);
        holder.textViewSong.setText(searchItem.getTitle());
        // The view count is formatted by DeviceInfo.formatNumber and inserted into the
        // player_tab_search_view_count string.
        holder.textViewSongInfo.setText(mainActivity.getString(R.string.player_tab_search_view_count,
                DeviceInfo.formatNumber(searchItem.getViewCount(), 0)));

        // Liked results show the liked drawable with no listener; others show the like drawable
        // and carry the listener.
        if (searchItem.getLiked()) {
            holder.imageButtonSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_liked));
            // Clears a listener a recycled button may still hold from an earlier unliked result.
            holder.imageButtonSongLike.setOnClickListener(null);
        } else {
            holder.imageButtonSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_like));
            // Gives the listener this row's position; reset per bind because recycled buttons keep
            // old tags.
            holder.imageButtonSongLike.setTag(position);
            holder.imageButtonSongLike.setOnClickListener(addLikeClickListener);
        }

        return convertView;
    }

    /**
     * Caches a row's child views; each non-static holder also references its adapter.
     */
    public class ViewHolder {
        NetworkImageView networkImageViewPicture;
        TextView textViewSong;
        TextView textViewSongInfo;
        TextView textViewVotes;
        ImageButton imageButtonSongLike;
    }

}
