/*
 * Sends a keyword to the place service's SearchPlace method through WebRequest, reads the "Places"
 * array of the JSON reply into labelled points, and hands them to the caller on the main thread.
 * Search gives the caller the points; suggest gives only their names. Both share lookUp, so an
 * empty keyword sends nothing and calls no listener. A request that fails never reaches either
 * listener.
 */
package com.yw.maputils;

import android.app.Activity;

import app.utils.WebRequest;

import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks places up by name with the map vendor's place service, and answers on the main thread.
 */
public class AddressSearcher {

	/** The map vendor's place service: SearchPlace by keyword, ReverseGeocode by lat and lng. */
	public static final String PLACE_SERVICE = "http://api.map.example/PlaceService.asmx";

	public interface AddressResultListener {
		void onResult(ArrayList<YWLatLng> ywLatLngs);
	}

	public interface SuggestionListener {
		void onSuggestions(List<String> keywords);
	}

	private final Activity activity;

	public AddressSearcher(Activity activity) {
		this.activity = activity;
	}

	public void search(final String keyword, final AddressResultListener listener) {
		lookUp(keyword, new WebRequest.ResponseListener() {
			@Override
			public void onResponse(String method, int requestCode, String result) {
				// A reply that does not parse gives an empty list here, not null.
				listener.onResult(places(result));
			}
		});
	}

	public void suggest(final String keyword, final SuggestionListener listener) {
		lookUp(keyword, new WebRequest.ResponseListener() {
			@Override
			public void onResponse(String method, int requestCode, String result) {
				List<String> keywords = new ArrayList<String>();
				for (YWLatLng place : places(result)) {
					keywords.add(place.label);
				}
				// Unlike search, suggest reports an empty result as null.
				listener.onSuggestions(keywords.isEmpty() ? null : keywords);
			}
		});
	}

	private void lookUp(String keyword, WebRequest.ResponseListener listener) {
		// An empty keyword sends nothing and calls no listener; a null keyword throws.
		if (keyword.length() == 0) {
			return;
		}
		// No loading dialog is shown. Request code 0 is enough, because the reply listeners never
		// read it.
		WebRequest request = new WebRequest(activity, PLACE_SERVICE, 0, false, "SearchPlace");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("keyword", keyword);
		request.setResponseListener(listener);
		request.execute(params);
	}

	/** The places of a SearchPlace reply, each labelled with its name; none for a reply without any. */
	private static ArrayList<YWLatLng> places(String result) {
		ArrayList<YWLatLng> places = new ArrayList<YWLatLng>();
		try {
			JSONArray list = new JSONObject(result).getJSONArray("Places");
			// Parsing stops at the first entry that lacks Lat, Lng or Name; the places read before
			// it are still returned.
			for (int i = 0; i < list.length(); i++) {
				JSONObject place = list.getJSONObject(i);
				YWLatLng latLng = new YWLatLng(place.getDouble("Lat"), place.getDouble("Lng"));
				// The name is kept in label, which suggest reads back.
				latLng.label = place.getString("Name");
				places.add(latLng);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return places;
	}
}
