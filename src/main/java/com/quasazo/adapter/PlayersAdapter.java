/*
 * Feeds a RecyclerView with rows built from a list of PlayerItem objects, each row showing a cover
 * image, the player and user names, and a visitors-and-votes line while a session is active. The
 * list is held by reference and can be swapped with updateListData or extended with addAll, both
 * of which redraw every row. Rows are inflated from one layout, and a single click listener is
 * shared by all rows, with each row's position stored as its view tag. Cover images come from the
 * application's Volley ImageLoader when a URL is present, otherwise from four bundled covers
 * chosen by position.
 */
package com.quasazo.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.DeviceInfo;
import com.quasazo.fragment.FavoritesFragment;
import com.quasazo.fragment.PlayersFragment;
import com.quasazo.holder.PlayerViewHolder;
import com.quasazo.model.PlayerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This Adapter controls all data displayed on RecyclerView with players list.
 */
public class PlayersAdapter extends RecyclerView.Adapter<PlayerViewHolder> {

    // Variables block----------------------------------------------------------------------------------------------
    private List<PlayerItem> listData;
    /**
     * Used as the Context for inflating rows, loading drawables and strings, and reaching the
     * application's ImageLoader.
     */
    private MainActivity mainActivity;
    private final View.OnClickListener itemClickListener;
    public PlayersFragment playersFragment;
    public FavoritesFragment favoritesFragment;
    private ImageLoader imageLoader;


    // Constructor block----------------------------------------------------------------------------------------------
    public PlayersAdapter(MainActivity context, List<PlayerItem> listData, View.OnClickListener itemClickListener) {
        // The list is kept by reference, so addAll below grows the same list object the caller
        // passed in.
        this.listData = listData;
        this.mainActivity = context;
        this.itemClickListener = itemClickListener;
        imageLoader = ((PartyPlayerApplication) context.getApplication()).getImageLoader();
    }

    // Methods block--------------------------------------------------------------------------------------------------
    public void updateListData(ArrayList<PlayerItem> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<PlayerItem> listData) {
        this.listData.addAll(listData);
        notifyDataSetChanged();
    }

    public PlayerItem getItem(int position) {
        return listData.get(position);
    }

    public ArrayList<PlayerItem> getItems() {
        return (ArrayList<PlayerItem>) listData;
    }

    @Override
    public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(mainActivity).inflate(R.layout.fragment_players_list_item, parent, false);
        return new PlayerViewHolder(mainActivity, layoutView);
    }

    @Override
    public void onBindViewHolder(PlayerViewHolder holder, int position) {
        PlayerItem playerItem = listData.get(position);

        // Set common items properties.
        holder.relativeLayoutPlayerItem.setTag(position);
        // One listener serves every row, so the position stored in the tag just above is what
        // tells rows apart; it is rewritten on each bind because recycled views keep the tag of
        // the row they showed before.
        holder.relativeLayoutPlayerItem.setOnClickListener(itemClickListener);

        // Fetched again here if the constructor got no loader from the application.
        if (imageLoader == null)
            imageLoader = ((PartyPlayerApplication) mainActivity.getApplication()).getImageLoader();

        try {
            // Load image from server or set default images.
            if (!TextUtils.isEmpty(playerItem.player_image)) {
                // The loading placeholder is set first so a recycled row does not keep another
                // player's cover while the request runs; cover_1 is given as both the default and
                // the error image.
                holder.imageViewCover.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.cover_photo_loading));
                imageLoader.get(playerItem.player_image, ImageLoader.getImageListener(holder.imageViewCover, R.drawable.cover_1, R.drawable.cover_1));
            } else if (position % 4 == 0) {
                // The four default covers repeat down the list.
                holder.imageViewCover.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.cover_1));
            } else if (position % 4 == 1) {
                holder.imageViewCover.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.cover_2));
            } else if (position % 4 == 2) {
                // For example, position 6 gives 6 % 4 = 2 and shows cover_3; adapter positions are
                // never negative, so one of the four branches always matches.
                holder.imageViewCover.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.cover_3));
            } else if (position % 4 == 3) {
                holder.imageViewCover.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.cover_4));
            }
        } catch (Exception e) {
        }

        // Set player name and author.
        holder.textViewPlayerName.setText(playerItem.player_name);
        holder.textViewPlayerAuthor.setText(playerItem.user_name);

        // Set statistic message if there is an active session.
        if ((playerItem.session_id > 0) && (playerItem.session_end_time == 0) && (playerItem.song_id > 0)) {
            // Both counts are formatted with DeviceInfo.formatNumber, passing 0 as its second
            // argument, and inserted into the players_list_label_stat string, visitors first, then
            // votes.
            holder.textViewPlayerStat.setText(mainActivity.getString(R.string.players_list_label_stat,
                    DeviceInfo.formatNumber(playerItem.session_visitors, 0).toString(),
                    DeviceInfo.formatNumber(playerItem.session_votes, 0).toString()));
        } else {
            // a recycled row may hold another player's statistics
            holder.textViewPlayerStat.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

}
