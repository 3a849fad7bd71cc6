package com.yw.maputils;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.yw.model.YWLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Looks places up by name with the platform's Geocoder, off the main thread, and answers on the
 * main thread.
 */
public class AddressSearcher {

	public interface AddressResultListener {
		void onResult(ArrayList<YWLatLng> ywLatLngs);
	}

	public interface SuggestionListener {
		void onSuggestions(List<String> keywords);
	}

	private final Activity activity;
	private final Geocoder geocoder;

	public AddressSearcher(Activity activity) {
		this.activity = activity;
		this.geocoder = new Geocoder(activity);
	}

	public void search(final String keyword, final AddressResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<YWLatLng> results = new ArrayList<YWLatLng>();
				for (Address address : lookUp(keyword)) {
					YWLatLng latLng = new YWLatLng(address.getLatitude(), address.getLongitude());
					latLng.label = describe(address);
					results.add(latLng);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onResult(results);
					}
				});
			}
		}).start();
	}

	public void suggest(final String keyword, final SuggestionListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> keywords = new ArrayList<String>();
				for (Address address : lookUp(keyword)) {
					keywords.add(describe(address));
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onSuggestions(keywords.isEmpty() ? null : keywords);
					}
				});
			}
		}).start();
	}

	private List<Address> lookUp(String keyword) {
		if (keyword.length() == 0) {
			return new ArrayList<Address>();
		}
		try {
			List<Address> found = Build.VERSION.SDK_INT >= 33 ? await(keyword) : geocoder.getFromLocationName(keyword, 10);
			return found != null ? found : new ArrayList<Address>();
		} catch (IOException e) {
			return new ArrayList<Address>();
		}
	}

	/** From API 33 the platform answers through a listener; this waits for it on the calling thread. */
	private List<Address> await(String keyword) throws IOException {
		final List<Address> found = new ArrayList<Address>();
		final String[] error = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		geocoder.getFromLocationName(keyword, 10, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				found.addAll(addresses);
				done.countDown();
			}

			@Override
			public void onError(String message) {
				error[0] = message;
				done.countDown();
			}
		});
		try {
			if (!done.await(15, TimeUnit.SECONDS)) {
				throw new IOException("The geocoder did not answer");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (error[0] != null) {
			throw new IOException(error[0]);
		}
		return found;
	}

	private static String describe(Address address) {
		return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
	}
}
