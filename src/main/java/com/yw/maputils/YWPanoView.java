/*
 * A fragment that hosts a Baidu PanoramaView and keeps the last position and heading in fields.
 * Setters always store their value and also push it to the panorama while the view exists;
 * onCreateView reapplies the stored values to each new view it builds. Panorama load errors are
 * passed on to the optional error listener, and the create listener is called once the view has
 * been built. Pause, resume and destroy are forwarded to the panorama from the matching fragment
 * callbacks.
 */
package com.yw.maputils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.yw.model.YWLatLng;

/**
 * Street view in a fragment: a PanoramaView that takes the position and heading given to it, also
 * before its view exists.
 */
public class YWPanoView extends Fragment {

	public interface OnPanoLoadErrorListener {
		void onLoadError(String msg);
	}

	public interface PanoCreateListener {
		void onCreate();
	}

	private PanoramaView panorama;
	private OnPanoLoadErrorListener errorListener;
	private PanoCreateListener createListener;
	private YWLatLng position;
	private float heading;

	public void setOnLoadErrorListener(OnPanoLoadErrorListener listener) {
		errorListener = listener;
	}

	public void setPanoCreateListener(PanoCreateListener listener) {
		createListener = listener;
	}

	/**
	 * While the view exists, latLng must not be null, because its fields are read directly and a
	 * null would throw a NullPointerException.
	 */
	public void setPosition(YWLatLng latLng) {
		position = latLng;
		if (panorama != null) {
			// PanoramaView takes longitude first and latitude second, the reverse of the usual
			// order.
			panorama.setPanorama(latLng.longitude, latLng.latitude);
		}
	}

	public void setHeading(float degrees) {
		heading = degrees;
		if (panorama != null) {
			panorama.setPanoramaHeading(degrees);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		panorama = new PanoramaView(getActivity());
		panorama.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
		panorama.setPanoramaViewListener(new PanoramaViewListener() {
			@Override
			public void onLoadPanoramaError(String error) {
				if (errorListener != null) {
					errorListener.onLoadError(error);
				}
			}

			@Override
			public void onMessage(String message, int type) {
			}

			@Override
			public void onLoadPanoramaBegin() {
			}

			@Override
			public void onLoadPanoramaEnd(String json) {
			}

			@Override
			public void onCustomMarkerClick(String key) {
			}

			@Override
			public void onMoveStart() {
			}

			@Override
			public void onMoveEnd() {
			}

			@Override
			public void onDescriptionLoadEnd(String json) {
			}
		});
		// The heading is applied even if setHeading was never called, in which case it is the
		// field default of 0.
		panorama.setPanoramaHeading(heading);
		// With no position set yet, no panorama is requested; a later setPosition call loads it.
		if (position != null) {
			panorama.setPanorama(position.longitude, position.latitude);
		}
		return panorama;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// By now onCreateView has assigned panorama, so setters called from this callback reach
		// the live view.
		if (createListener != null) {
			createListener.onCreate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The fragment lifecycle runs onPause and onResume only while the view exists, so panorama
		// is non-null here.
		panorama.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		panorama.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		panorama.destroy();
		// Clearing the field makes later setters only store values until onCreateView builds a new
		// view.
		panorama = null;
	}
}
