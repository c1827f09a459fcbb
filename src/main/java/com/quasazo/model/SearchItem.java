/*
 * Plain mutable holder of one search result, filled through setters and read through getters;
 * nothing is checked, so every reference field stays null and liked stays false until set.
 * viewCount is a BigInteger, so counts beyond the range of long still fit.
 */
package com.quasazo.model;

import java.math.BigInteger;

/**
 * One YouTube search result with its statistics, as shown in the search tab.
 */
public class SearchItem {
    private String id;
    private String title;
    private String description;
    private String thumbnailURL;
    private BigInteger viewCount;
    /**
     * Kept as text in whatever form the caller sets; nothing here parses it.
     */
    private String duration;
    private boolean liked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * description has a setter but no getter, so it is stored but cannot be read back through this
     * class.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public BigInteger getViewCount() {
        return viewCount;
    }

    public void setViewCount(BigInteger viewCount) {
        this.viewCount = viewCount;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
