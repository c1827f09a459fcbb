/*
 * Keeps a disk cache of bitmaps named by sanitized ids, plus a usage list stored as a JSON array
 * string under sharedPrefKey in the application's localVariable store. Each entry in that list
 * holds a key, a use counter and a last-access time in epoch seconds. incrementImageUsage and
 * removeOldImageFromCache each read the whole list, change it and write it back through
 * getStoredImageList and setStoredImageList. The image files are handled separately by
 * getImageFromCache and setImageToCache, which sanitize ids the same way so that file names match
 * list keys.
 */
package com.quasazo.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quasazo.app.PartyPlayerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheFileManager extends Application {
	/**
	 * JSON field names of each usage entry; every value, including the counter and the timestamp,
	 * is stored as a string.
	 */
	public static final String ITEM_KEY = "key";
	public static final String ITEM_COUNTER = "counter";
	public static final String ITEM_LAST_ACCESS = "last_access";
	
	private final String cacheDir;
	private final String sharedPrefKey;
	private final Context context;
	
	public CacheFileManager(Context context, String cacheDir, String sharedPrefKey) {
		this.context = context;
		this.cacheDir = cacheDir;
		this.sharedPrefKey = sharedPrefKey;
	}
	
	/**
	 * Records one use of a key: an existing entry gets its counter raised by one and a fresh
	 * last-access time, a new entry starts with counter "0", and the list is saved in either case.
	 */
	public void incrementImageUsage(String itemKeyValue) {
		itemKeyValue = replaceSpecialCharactersFromString(itemKeyValue);
		Debug.LogMessage("CacheFileManager - incrementImageUsage, itemKeyValue: " + itemKeyValue);
		
		JSONArray jsonArray = getStoredImageList();
		final JSONObject item = getItemByKey(jsonArray, itemKeyValue);
		if (item != null) {
			int index = getItemIndexByKey(jsonArray, itemKeyValue);
			Debug.LogMessage("CacheFileManager - incrementImageUsage, item find, index: " + index);
			if (index > -1) {
				// The counter is parsed from its string form, incremented and written back as a
				// string, so "4" becomes "5".
				setItemValue(item, ITEM_COUNTER, String.valueOf(Long.valueOf(getItemValue(item, ITEM_COUNTER)) + 1));
				setItemValue(item, ITEM_LAST_ACCESS, String.valueOf(getUnixTimestampUTC0()));
				jsonArray = setItem(jsonArray, item, index);
			}
		} else {
			try {
				Debug.LogMessage("CacheFileManager - incrementImageUsage, item not find, create now");
				JSONObject newItem = new JSONObject();
				newItem = setItemValue(newItem, ITEM_KEY, itemKeyValue);
				newItem = setItemValue(newItem, ITEM_COUNTER, "0");
				newItem = setItemValue(newItem, ITEM_LAST_ACCESS, String.valueOf(getUnixTimestampUTC0()));
				jsonArray = setItem(jsonArray, newItem, -1);
			} catch (Exception e) {}
		}
		setStoredImageList(jsonArray);
	}

	/**
	 * Ages the usage list against a cutoff of now plus daysBefore days, so -7 selects entries last
	 * used more than a week ago. A stale entry with a counter below 2 loses its file and its
	 * entry. Other stale entries have their counter lowered by one without a new access time, so a
	 * stale entry at 3 survives two passes and is removed on the third. Any exception ends the
	 * pass before the list is saved.
	 */
	public synchronized void removeOldImageFromCache(int daysBefore) {
		Calendar calendarDateBeforeDays;
		
		try {
			calendarDateBeforeDays = Calendar.getInstance();
			calendarDateBeforeDays.add(Calendar.DAY_OF_YEAR, daysBefore);
			
			JSONArray jsonArray = getStoredImageList();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				
				long lastAccess = Long.valueOf(getItemValue(item, ITEM_LAST_ACCESS));
				// The stored value is in seconds and is multiplied by 1000 because Date takes
				// milliseconds.
				Date date = new Date(lastAccess * 1000);
				if (date.before(calendarDateBeforeDays.getTime())) {
					int counter = Integer.valueOf(getItemValue(item, ITEM_COUNTER));
					String fileName = getItemValue(item, ITEM_KEY);
					
					if (counter < 2) {
						File file = new File(cacheDir, fileName);
						if (file.exists()) {
							file.delete();
						}
						
						jsonArray = removeItemByKey(jsonArray, fileName);
						// the next entry moved into this index
						i--;
						Debug.LogMessage("CacheFileManager - removeOldImageFromCache, item: " + item.toString());
					} else {
						counter--;
						item = setItemValue(item, ITEM_COUNTER, String.valueOf(counter));
						jsonArray = setItem(jsonArray, item, i);
					}
				}
			}
			
			setStoredImageList(jsonArray);
		} catch (Exception e) {}
	}
	
	/**
	 * Returns an empty array when nothing is stored yet (the default is "[]") or when the stored
	 * string fails to parse.
	 */
	public JSONArray getStoredImageList() {
		PartyPlayerApplication appState = ((PartyPlayerApplication)context.getApplicationContext());
		String jsonArrayString = appState.localVariable.getString(sharedPrefKey, "[]");
		JSONArray jsonArray = new JSONArray();
        try {
			jsonArray = new JSONArray(jsonArrayString);
		} catch (JSONException e) {}
        
        return jsonArray;
	}
	
	private void setStoredImageList(JSONArray jsonArray) {
		PartyPlayerApplication appState = ((PartyPlayerApplication)context.getApplicationContext());
		appState.localVariable.setString(sharedPrefKey, jsonArray.toString());
	}
	
	/**
	 * A negative index appends the item; any other index replaces the entry at that position.
	 */
	private JSONArray setItem(JSONArray jsonArray, JSONObject item, int index) {
		try {
			if (index < 0) {
				jsonArray.put(item);
			} else {
				jsonArray.put(index, item);
			}
		} catch (Exception e) {}
		return jsonArray;
	}
	
	/**
	 * Builds a new array of every entry whose key differs, so all entries with that key are
	 * dropped.
	 */
	private JSONArray removeItemByKey(JSONArray jsonArray, String itemKeyValue) {
		JSONArray returnJsonArray = new JSONArray();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				if (! item.getString(ITEM_KEY).equals(itemKeyValue)) {
					returnJsonArray.put(item);
				}
			}
		} catch (Exception e) {}
		return returnJsonArray;
	}
	
	private JSONObject getItemByKey(JSONArray jsonArray, String itemKeyValue) {
		JSONObject returnJsonObject = null;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				if (object.getString(ITEM_KEY).equals(itemKeyValue)) {
					returnJsonObject = object;
					break;
				}
			}
		} catch (Exception e) {}
		return returnJsonObject;
	}
	
	private int getItemIndexByKey(JSONArray jsonArray, String itemKeyValue) {
		int returnIndex = -1;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				if (object.getString(ITEM_KEY).equals(itemKeyValue)) {
					returnIndex = i;
					break;
				}
			}
		} catch (Exception e) {}
		return returnIndex;
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	private String getItemValue(JSONObject item, String key) {
		String returnValue = null;
		try {
			returnValue = item.getString(key);
		} catch (Exception e) {}
		return returnValue;
	}
	
	private JSONObject setItemValue(JSONObject item, String key, String value) {
		try {
			item.put(key, value);
		} catch (Exception e) {}
		return item;
	}
	
	/**
	 * Seconds since the epoch, truncated by integer division, so 1700000000999 ms gives
	 * 1700000000.
	 */
	private long getUnixTimestampUTC0() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
	}
	
	/**
	 * Returns null when no file exists under the sanitized id, or when BitmapFactory cannot decode
	 * it.
	 */
	public Bitmap getImageFromCache(String photoId) {
		Bitmap imageBitmap = null;
		
		photoId = replaceSpecialCharactersFromString(photoId);
		File imageFile = new File(cacheDir + File.separator + photoId);
		if (imageFile.exists()) {
			Debug.LogMessage("CacheFileManager - getImageFromCache, file: " + imageFile.getPath());
			imageBitmap = BitmapFactory.decodeFile(cacheDir + File.separator + photoId);
		}
		return imageBitmap;
	}
	
	/**
	 * Any old file with the same sanitized name is deleted first, and the usage list is left
	 * unchanged.
	 */
	public void setImageToCache(String photoId, Bitmap imageBitmap) {
		photoId = replaceSpecialCharactersFromString(photoId);
		
		File imageFile = new File(cacheDir + File.separator + photoId);
		if (imageFile.exists()) {
			imageFile.delete();
		}
		
		writeImageFile(cacheDir + File.separator + photoId, imageBitmap);
	}
	
	/**
	 * Writes the bitmap as PNG, whose lossless encoding ignores the quality value. Failures are
	 * printed rather than thrown, and the stream is closed in finally.
	 */
	public void writeImageFile(String filePath, Bitmap bm) {
		Debug.LogMessage("CacheFileManager - writeImageFile start");
		
	    FileOutputStream out = null;

	    try {
	    	out = new FileOutputStream(filePath);
	        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
	    	
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try{
	            if (out != null){
	                out.close();
	            }
	        }catch(IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    Debug.LogMessage("CacheFileManager - writeImageFile end");
	}
	
	/**
	 * Turns each run of characters outside a-z, A-Z and 0-9 into one underscore, so "a//b.c"
	 * becomes "a_b_c" and ids become flat file names.
	 */
	public String replaceSpecialCharactersFromString(String id) {
		return (id.replaceAll("[^a-zA-Z0-9]+", "_"));
	}
}
