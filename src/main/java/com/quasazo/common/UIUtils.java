package com.quasazo.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasazo.app.R;

public class UIUtils 
{
	/**
	 * Set back ground color
	 * @param context
	 * @param background
	 * @param color
	 */
	public static void setBackgroundColor(Context context, LinearLayout background, String color)
	{
		Debug.LogMessage("UIUtils - setBackgroundColor, color: " + color);
		StateListDrawable stateListDrawable = (StateListDrawable)background.getBackground();
		DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
		GradientDrawable drawable = (GradientDrawable)drawableContainerState.getChildren()[0];
		drawable.setColor(Color.parseColor(color));
	}
	
	/**
	 * Show circle animation loading
	 * @param context
	 * @param listview
	 * @param loading
	 * @param animation
	 */
	public static AnimationDrawable  showLoading(Context context, SwipeRefreshLayout listview, 
			RelativeLayout loading, ImageView animation)		
	{
		listview.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);			
		animation.setBackgroundResource(R.drawable.loading_animation);
		AnimationDrawable frameAnimation = (AnimationDrawable) animation.getBackground();
		frameAnimation.start();
		return frameAnimation;
	}
	
	/**
	 * Hide circle animation loading
	 * @param listview
	 * @param loading
	 * @param animation
	 */
	public static AnimationDrawable hideLoading(SwipeRefreshLayout listview, 
			RelativeLayout loading, AnimationDrawable animation)		
	{
		listview.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		if (animation != null)
		{
			animation.stop();
		}
		return null;
	}
	
	/**
	 * Convert a value in dips to pixels
	 * @param context
	 * @param dips
	 */
	public static float GetPixelFromDips(Context context, float dips) 
	{
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return dips * scale + 0.5f;
	}

	/**
	 * Convert a value in pixels to dips
	 * @param context
	 * @param pixels
	 */
	public static float GetDipsFromPixel(Context context, float pixels) 
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Convert the pixels to dps, based on the screen density
		return pixels / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public static DisplayMetrics GetScreenSize(Context context)
	{
		return context.getResources().getDisplayMetrics();
	}
}
