package com.quasazo.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.quasazo.config.Config;
import com.quasazo.model.SearchItem;
import com.wang.avi.R;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Searches YouTube videos through the YouTube Data API.
 * 
 */
public class YouTubeSearch 
{
	/**
	 * The developer's API key used for the YouTube Data API requests.
	 */
	public static String KEY = "";

	/**
	 * Define a global instance of a Youtube object, which will be used to make
	 * YouTube Data API requests.
	 */
	private YouTube youtube;

	/**
	 * Search request reused for every search.
	 */
	private YouTube.Search.List query;
	
	private ArrayList<SearchItem> items;
	private String nextPageToken;

	/**
	 * Purpose of the constructor is to initialize the Youtube object and the query variable 
	 * @param context
	 */
	public YouTubeSearch(Context context) 
	{
		KEY = Config.GOOGLE_API_KEY;
        youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
        	@Override
        	public void initialize(HttpRequest request) throws IOException {}
            }).setRootUrl(Config.YOUTUBE_API_URL).setApplicationName(context.getString(R.string.app_name)).build();

			try {
				query = youtube.search().list("id,snippet"); 

				/*
				 * It is important to set your developer key from the Google
				 * Development Console for non-authenticated requests (no OAuth)
				 * for your application.
				 */
				query.setKey(KEY);

				/*
				 * Both 'type' and 'videoSyndicated' parameters prevent a
				 * YouTube Data API request from returning channels or playlists
				 * that match the query parameters.
				 */
				query.setType("video");
				query.setMaxResults(10L);
				query.setVideoSyndicated("true");

				/*
				 * From the complete response, the search() method only returns
				 * a list of search results that match the query parameters.
				 * Specifically, the search results include the title
				 * and thumbnail image of each search result.
				 */
				query.setFields("items(kind,id/kind,id/videoId,snippet/title,"
						+ "snippet/thumbnails/default/url),nextPageToken,pageInfo,prevPageToken");
			} 
			catch (IOException ex)
			{
				Debug.LogMessage("YouTubeSearch - constructor, exception:");
				Debug.LogError(ex);
			}
    }
 	
	public ArrayList<SearchItem> search(String query_term, String pageToken) 
	{
		// Set query
		query.setQ(query_term);
		
		if (!TextUtils.isEmpty(pageToken))
		{
			Debug.LogMessage("YouTubeSearch - search, pageToken: " + pageToken);
			query.setPageToken(pageToken);
		}
		else
		{
			// a new search starts at the first page
			query.setPageToken(null);
		}

		ArrayList<SearchItem> searchResultItems = null;
		SearchListResponse response;
		YouTube.Videos.List listVideosRequest;
		String videoId;
		BigInteger viewCount;
		String duration;
		HashMap<String, String> parameters;
		VideoListResponse listResponse;
		List<Video> videoList;
		try 
		{
			// Execute Search results
			response = query.execute();
			Debug.LogMessage("YouTubeSearch - search, response: " + response.toString());
			
			nextPageToken = response.getNextPageToken();

			List<SearchResult> results = response.getItems();
			
			// Iterate through search result to get Items information such as thumbnail url, Item Title, Item id which is needed
			// to perform another request to get views count
			videoId = "";
			parameters = new HashMap<String, String>();
	        parameters.put("part", "id,statistics,contentDetails");
	        parameters.put("fields", "snippet(id,items/statistics/viewCount,items/contentDetails/duration)");
			
			searchResultItems = new ArrayList<SearchItem>();
			this.items = searchResultItems;
			SearchItem item;
			for (SearchResult result : results) 
			{
				item = new SearchItem();
				item.setTitle(result.getSnippet().getTitle());
				item.setDescription(result.getSnippet().getDescription());
				item.setThumbnailURL(result.getSnippet().getThumbnails().getDefault().getUrl());
				item.setId(result.getId().getVideoId());				
				searchResultItems.add(item);
				 
				videoId += item.getId() + ",";
				Debug.LogMessage("YouTubeSearch - search, SearchItem -> id: " + item.getId());
			}
			
			// Perform another request to get views count
			if (!TextUtils.isEmpty(videoId))
			{
				videoId = videoId.substring(0, videoId.length() - 1);
			
	            listVideosRequest = youtube.videos().list(parameters.get("part").toString());
	            listVideosRequest.setKey(Config.GOOGLE_API_KEY);
	            listVideosRequest.setId(videoId);
	            listResponse = listVideosRequest.execute();

	            Debug.LogMessage("YouTubeSearch - search, video stat response: " + listResponse.toString());
				
				videoList = listResponse.getItems();
				viewCount = BigInteger.valueOf(0);
	            for (Video video : videoList)
	            {
					viewCount = video.getStatistics().getViewCount();
					duration = video.getContentDetails().getDuration();
					setViewCountAndDuration(video.getId(), viewCount, duration);
	            }
			}
			
			searchResultItems = this.items;
		}
		catch (IOException ex)
		{
			Debug.LogMessage("YouTubeSearch - search, exception:");
			Debug.LogError(ex);
			searchResultItems = null;
		}	
		return searchResultItems;
	}
	
	/**
	 * This method is used to set video statistic parameters such as ViewCount and Duration
	 * 
	 * @param id
	 * @param viewCount
	 * @param duration
	 */
	private void setViewCountAndDuration(String id, BigInteger viewCount, String duration)
	{
		int i;
		SearchItem item;
		
		i = 0;
		for (SearchItem currentItem : items)
		{
			item = currentItem;
			if (!item.getId().equals(id))
			{
				i ++;
			}
			else
			{
				Debug.LogMessage("YouTubeSearch - setViewCount, id: " + id + ", viewCount: " + viewCount);
				item.setViewCount(viewCount);
				item.setDuration(duration);
				items.set(i, item);
				break;
			}
		}
	}
	
	/**
	 * Get next page token for search result
	 * @return
	 */
	public String getNextPageToken() {
		return nextPageToken;
	}
}
