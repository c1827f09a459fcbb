package com.quasazo.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;

/**
 * Holds the views of one player row, looked up once when the row is inflated so that rebinding a
 * recycled row needs no further view lookups.
 */
public class PlayerViewHolder extends RecyclerView.ViewHolder {

    // ----------------------------------------
    // Members of object
    // ----------------------------------------

    // Simplification for below Views
    public View itemView = null;

    // RecyclerView presentation member variables
    public final RelativeLayout relativeLayoutPlayerItem;
    public final ImageView imageViewCover;
    public final TextView textViewPlayerName;
    public final TextView textViewPlayerAuthor;
    public final TextView textViewPlayerStat;

    /**
     * Must be non-null and have fontRegular set before any holder is built, because the
     * constructor reads it.
     */
    public MainActivity mainActivity;

    // Construct.
    public PlayerViewHolder(MainActivity mainActivity, View itemView) {
        // Base class constructor
        super(itemView);

        // Store MainActivty
        this.mainActivity = mainActivity;

        // Store access to this item
        this.itemView = itemView;

        // Get view from XML defined in this layout
        this.relativeLayoutPlayerItem = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutPlayerItem);

        // Get the remaining views and apply the regular font
        this.imageViewCover = (ImageView) itemView.findViewById(R.id.imageViewCover);
        this.textViewPlayerName = (TextView) itemView.findViewById(R.id.textViewPlayerName);
        // The font is applied only here, once per inflated row, and recycled rows keep it.
        this.textViewPlayerName.setTypeface(this.mainActivity.fontRegular);
        this.textViewPlayerAuthor = (TextView) itemView.findViewById(R.id.textViewPlayerAuthor);
        this.textViewPlayerAuthor.setTypeface(this.mainActivity.fontRegular);
        this.textViewPlayerStat = (TextView) itemView.findViewById(R.id.textViewPlayerStat);
        this.textViewPlayerStat.setTypeface(this.mainActivity.fontRegular);
    }
}
