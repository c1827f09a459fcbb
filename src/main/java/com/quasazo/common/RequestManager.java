package com.quasazo.common;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.config.Config;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestManager 
{	
	/**
	 * This method is used to perform Login.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void login(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
		final Response.Listener<String> successListener,
		final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "login.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to perform Registration.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void registration(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
		final Response.Listener<String> successListener,
		final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "registration.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}		
	
	/**
	 * This method is used to send FCM ID parameter to server.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void sendFCMID(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "fcm.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}		
	
	/**
	 * This method is used to get players list.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getPlayers(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "players.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}
	
	/**
	 * This method is used to get favorite players list.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getFavorites(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "favorite_players.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	

	/**
	 * This method is used to get player current song.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getPlayerCurrentSong(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_current_song.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to get next song, update song queue and send MQ message.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getNextSongAndSendMQMessage(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "get_next_song_and_send_mq_message.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to get player next songs.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getPlayerNextSongs(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_next_songs.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to get player previous songs.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getPlayerPreviousSongs(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_previous_songs.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to get player favorite songs.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getPlayerFavoriteSongs(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_favorite_songs.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to get notification init information.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void getNotificationInitInformation(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "notification_init_information.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}		
	
	/**
	 * This method is used to bind queue to exchange.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void queueBindToExchange(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "queue_bind_to_exchange.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	

	/**
	 * This method is used to save songs vote.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void saveVote(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_save_vote.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}		
	
	/**
	 * This method is used to save user favorite player.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void saveFavorite(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_save_favorite.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}		
	
	/**
	 * This method is used to save profile default settings data.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void saveProfileDefaultData(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "profile_save_default_data.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to save user's profile password.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void savePassword(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "profile_save_password.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
	
	/**
	 * This method is used to save new player session.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void saveNewSession(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "player_save_new_session.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}		
	
	/**
	 * This method is used to save user's purchase.
	 * 
	 * @param activity
	 * @param context
	 * @param app
	 * @param dataObject
	 * @param successListener
	 * @param errorListener
	 */
	public static void savePurchase(final Activity activity, final Context context, final PartyPlayerApplication app, JSONObject dataObject, 
			final Response.Listener<String> successListener,
			final Response.ErrorListener errorListener)
	{	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", app.localVariable.getToken());
		params.put("data", dataObject.toString());
		
		String url = Config.API_URL + "profile_save_purchase.php";
		app.sendRequest(activity, url, params, successListener, errorListener);
	}	
}
