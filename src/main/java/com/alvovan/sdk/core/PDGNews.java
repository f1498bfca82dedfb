/*
 * Fetches news data from a WordPress REST API (wp-json/wp/v2) and keeps it in three public
 * collections that callers read after a success callback. getCategories fills categories with
 * category names mapped to ids, then chains getMedia, which fills media with media ids mapped to
 * full-size image URLs. The listener therefore hears success only after both have loaded.
 * getAnnouncements and getEvents build their query from ids in categories, so they depend on
 * getCategories having finished, and both refill the one shared posts list. Every success is
 * reported through onRequestSuccess() with no data, so callers read the fields.
 */
package com.alvovan.sdk.core;

import android.content.Context;

import com.alvovan.sdk.util.PDGListener;
import com.alvovan.sdk.util.PDGLog;
import com.alvovan.sdk.util.PDGRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDGNews {

    Context context;

    /**
     * Category name to id, both as strings, e.g. "News" to "3"; read when building post URLs.
     */
    public HashMap<String, String> categories = new HashMap<>();
    /**
     * Keyed by media id as text, so a post's "featured_media" value can be looked up here
     * directly.
     */
    public HashMap<String, String> media = new HashMap<>();
    /**
     * Each entry has the keys link, title, content and featured_media; shared by getAnnouncements
     * and getEvents, so it holds whichever loaded last.
     */
    public ArrayList<HashMap<String, String>> posts = new ArrayList<>();

    public PDGNews(Context context) {
        this.context = context;
    }

    public void getCategories(final PDGListener.CoreRequestListener listener) {
        Map<String, String> params = new HashMap<>();
        // Cleared before sending, so categories is empty while the request is in flight, and if
        // parsing fails part-way it keeps only the entries read before the error.
        categories.clear();

        new PDGRequest("get", "https://news.example/wp-json/wp/v2/categories/", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                PDGLog.message("error: " + code + "\nmessage:" + message);
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is turned back into its string form and parsed again; a
                        // non-object element throws JSONException and lands in the catch.
                        JSONObject json = new JSONObject(array.getString(i));
                        // getString gives the numeric id as text; a repeated name overwrites the
                        // earlier id.
                        categories.put(json.getString("name"), json.getString("id"));
                    }

                    // The caller's listener is handed on, so its success fires only after media
                    // also loads, and a media failure reports through that same listener.
                    getMedia(listener);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onRequestFailed("json", "Failed to get news data.");
                }
            }
        }).execute();
    }

    public void getMedia(final PDGListener.CoreRequestListener listener) {
        Map<String, String> params = new HashMap<>();
        // Same rule as categories: empty while loading, and only partly filled if a later item
        // fails to parse.
        media.clear();

        new PDGRequest("get", "https://news.example/wp-json/wp/v2/media", params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                PDGLog.message("error: " + code + "\nmessage:" + message);
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        // One item missing media_details, sizes or full aborts the whole loop with
                        // JSONException, so no success is reported.
                        insertMedia(array, i);
                    }

                    listener.onRequestSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onRequestFailed("json", "Failed to get news data.");
                }
            }
        }).execute();
    }

    public void getAnnouncements(final PDGListener.CoreRequestListener listener) {
        // Ids come from categories, so this must run after getCategories; a missing "News" or
        // "Update" key is concatenated as the text null, e.g. "...?categories=3,null".
        String url = "https://news.example/wp-json/wp/v2/posts?categories=" + categories.get("News") + "," + categories.get("Update");
        Map<String, String> params = new HashMap<>();
        // Clearing here also drops any events loaded earlier, because both methods share posts.
        posts.clear();

        new PDGRequest("get", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        insertPostData(array, i);
                    }

                    listener.onRequestSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onRequestFailed("json", "failed to get announcement data.");
                }
            }
        }).execute();
    }

    public void getEvents(final PDGListener.CoreRequestListener listener) {
        // Same dependency on categories, with only the "Event" id in the query.
        String url = "https://news.example/wp-json/wp/v2/posts?categories=" + categories.get("Event");
        Map<String, String> params = new HashMap<>();
        posts.clear();

        new PDGRequest("get", url, params, new PDGListener.RequestListener() {
            @Override
            public void onRequestFailed(String code, String message) {
                listener.onRequestFailed(code, message);
            }

            @Override
            public void onRequestSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        insertPostData(array, i);
                    }

                    listener.onRequestSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onRequestFailed("json", "failed to get event data.");
                }
            }
        }).execute();
    }

    private void insertPostData(JSONArray array, int index) throws JSONException {
        // Nested values are read through their string form and parsed again, the same pattern used
        // for categories and media.
        JSONObject json = new JSONObject(array.getString(index));
        HashMap<String, String> map = new HashMap<>();
        map.put("link", json.getString("link"));
        // title and content are objects whose "rendered" field holds the text, so only that field
        // is kept.
        map.put("title", new JSONObject(json.getString("title")).getString("rendered"));
        map.put("content", new JSONObject(json.getString("content")).getString("rendered"));
        // Kept as id text, so it can be matched against the keys in media.
        map.put("featured_media", json.getString("featured_media"));
        posts.add(map);
    }

    // Maps a media id to the URL of its full-size image
    public void insertMedia(JSONArray array, int index) throws JSONException {
        JSONObject json = new JSONObject(array.getString(index));
        // The media item's own id, used as its key in media.
        String postId = json.getString("id");
        JSONObject mediaDetails = new JSONObject(json.getString("media_details"));
        // The path read is media_details.sizes.full.source_url; a missing level throws
        // JSONException back to getMedia's catch.
        JSONObject sizes = new JSONObject(mediaDetails.getString("sizes"));
        JSONObject full = new JSONObject(sizes.getString("full"));
        String sourceUrl = full.getString("source_url");

        media.put(postId, sourceUrl);
    }


}
