/*
 * Serves Volley's ImageLoader as its image cache by sending every lookup and store to the
 * CacheFileManager given at construction.
 */
package com.quasazo.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class ImageFileCache extends Application implements ImageLoader.ImageCache{
    private final Context context;
    private final CacheFileManager cacheFileManager;


    public ImageFileCache(Context context, CacheFileManager cacheFileManager){
        this.context = context;
        this.cacheFileManager = cacheFileManager;
    }


    @Override
    public Bitmap getBitmap(String url) {

        // The usage count is raised on every lookup, including misses that return null.
        Bitmap image = cacheFileManager.getImageFromCache(url);
        cacheFileManager.incrementImageUsage(url);
        return image;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cacheFileManager.setImageToCache(url, bitmap);
    }

}
