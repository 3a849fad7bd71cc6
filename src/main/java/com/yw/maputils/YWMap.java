/*
 * Keeps the camera (centre and zoom), several groups of markers and the lines in fields, and draws
 * them on a MapCanvas inside a FrameLayout. It converts between degrees and screen pixels through
 * Web Mercator world coordinates, in which the world is 256·2^zoom pixels wide. Most overlay and
 * camera changes end in refresh. When a view exists, refresh redraws the canvas and places the
 * host's label and info-window views; before the view exists it does nothing, and onCreateView
 * attaches those views later. Canvas gestures come back here as marker selection, listener calls
 * and camera pans. Location fixes are requested only while the fragment is resumed and a listener
 * or the own-position dot needs them.
 */
package com.yw.maputils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.utils.WebRequest;

import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map in a fragment: markers, lines and a camera in Web Mercator geometry, drawn as plain shapes
 * on a plain background (the icon resources the hosts pass are not drawn). Listeners and overlays
 * given before the view exists are kept and shown once it exists, and the ready listener is called
 * then. A marker name given again moves that marker; an empty name is no name.
 */
public class YWMap extends Fragment {

	public interface LocationChangeListener {
		void onLocationChanged(double lat, double lng);
	}

	public interface MapReadyListener {
		/**
		 * Called from a runnable posted in onCreateView, so it runs once for each view the
		 * fragment creates.
		 */
		void onCreate();
	}

	/**
	 * Told about a tap on a marker, with whether its info window is shown now; the answer says
	 * whether it is shown after the tap.
	 */
	public interface MarkerSelectListener {
		boolean onMarkerSelect(String name, boolean infoWindowShown);
	}

	/** Takes marker taps instead of the info window; the id is the marker name as a number. */
	public interface MarkerClickListener {
		void onMarkerClick(int id);
	}

	public interface InfoWindowAdapter {
		/**
		 * Gives the view shown above the selected marker; null shows none.
		 */
		View getInfoWindow(String name);
	}

	public interface AddressCallback {
		/**
		 * Receives "" when the reply is not JSON or has no Address. A failed request gives no call
		 * at all.
		 */
		void onAddressResult(String address);
	}

	public interface CameraChangeListener {
		void onCameraChanged(double lat, double lng);
	}

	public interface OnMapClickListener {
		void onMapClick(double lat, double lng);
	}

	public interface OnMapLongClickListener {
		void onLongClick(double lat, double lng);
	}

	/** Metres per pixel at the equator at zoom 0, for 256 pixel wide world tiles. */
	private static final double METRES_PER_PIXEL_ZOOM_0 = 156543.03392;
	/**
	 * Mean Earth radius in metres, used by calculateDistance.
	 */
	private static final double EARTH_RADIUS = 6371008.8;
	/**
	 * The latitude at which the Mercator world is square; worldY clamps to it.
	 */
	private static final double MAX_LATITUDE = 85.05112878;
	/**
	 * setZoomLevel clamps every zoom into this range.
	 */
	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 20f;
	/** The zoom a camera move asks for when it should come close. */
	private static final float CLOSE_ZOOM = 16f;

	private static final int BACKGROUND = Color.rgb(242, 239, 233);
	private static final int TRAFFIC_BACKGROUND = Color.rgb(229, 234, 240);
	private static final int TRACK_COLOUR = Color.rgb(59, 125, 221);
	private static final int DISTANCE_COLOUR = Color.rgb(224, 64, 64);
	private static final int MARKER_COLOUR = Color.rgb(46, 125, 50);
	private static final int MOVING_COLOUR = Color.rgb(21, 101, 192);
	private static final int SEARCH_COLOUR = Color.rgb(239, 108, 0);
	private static final int LOCATION_COLOUR = Color.rgb(211, 47, 47);
	private static final int POINT_COLOUR = Color.rgb(142, 36, 170);
	private static final int MY_LOCATION_COLOUR = Color.rgb(30, 136, 229);
	private static final int RING_COLOUR = Color.rgb(255, 193, 7);
	private static final int TEXT_COLOUR = Color.rgb(51, 51, 51);

	/**
	 * One point on the map. The same class serves device markers, labels (which carry a view),
	 * search results and single pins; the name is what lookups and replacement go by.
	 */
	private static class Marker {
		double lat;
		double lng;
		String name;
		/**
		 * Flat markers are drawn as 3dp dots instead of 8dp.
		 */
		boolean flat;
		/**
		 * Set only for labels.
		 */
		View view;

		Marker(double lat, double lng, String name, boolean flat) {
			this.lat = lat;
			this.lng = lng;
			this.name = name;
			this.flat = flat;
		}
	}

	private LocationChangeListener locationListener;
	private MapReadyListener readyListener;
	private MarkerSelectListener selectListener;
	private MarkerClickListener clickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private CameraChangeListener cameraListener;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener longClickListener;

	/**
	 * The camera centre in degrees; it is 0,0 until something moves the camera.
	 */
	private double centerLat;
	private double centerLng;
	private float zoom = CLOSE_ZOOM;
	private boolean scrollEnabled = true;
	private boolean controlsVisible = true;
	private boolean trafficVisible;
	private boolean trackVisible = true;
	private boolean followEnabled;
	private boolean myLocationEnabled;

	/**
	 * Device markers, one per non-empty name; addMarkerIcon reuses an entry when its name is
	 * already present.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Labels carrying the host's views, keyed by name in the same way.
	 */
	private final List<Marker> labels = new ArrayList<Marker>();
	/**
	 * Search results are only appended and never replaced; clearOverlays empties them.
	 */
	private final List<Marker> searchMarkers = new ArrayList<Marker>();
	private Marker moving;
	/**
	 * Lets deviceMarker match the moving marker by device id even when its name differs.
	 */
	private int movingDeviceId;
	private Marker locationMarker;
	private Marker pointMarker;
	private List<YWLatLng> polyline;
	/**
	 * When set, entry i colours the piece that ends at point i; entry 0 is never read.
	 */
	private List<Integer> polylineColors;
	private YWLatLng[] distanceLine;
	/**
	 * Each entry is {lat1, lng1, lat2, lng2}.
	 */
	private final List<double[]> segments = new ArrayList<double[]>();

	/**
	 * The marker whose info window is shown; it is drawn with a ring.
	 */
	private Marker selected;
	private View infoWindow;
	/**
	 * The name drawn above the other device markers with a ring.
	 */
	private String highlightedName;
	/**
	 * The name the camera follows in place of the selected marker while following is on.
	 */
	private String trackedName;

	/**
	 * Stays false until the first fix, so the own-position dot is never drawn at 0,0.
	 */
	private boolean hasMyLocation;
	private double myLat;
	private double myLng;
	private boolean resumed;
	/**
	 * Mirrors whether fixListener is registered, so updateLocationRequests registers or removes it
	 * only when the wanted state changes.
	 */
	private boolean requestingLocation;

	private FrameLayout root;
	private MapCanvas canvas;

	/**
	 * Runs on the main looper. Each fix is stored, redraws the own-position dot and is passed on
	 * to the host's location listener.
	 */
	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLat = location.getLatitude();
			myLng = location.getLongitude();
			hasMyLocation = true;
			refresh();
			if (locationListener != null) {
				locationListener.onLocationChanged(myLat, myLng);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each view gets a fresh root and canvas. Labels given earlier are added above the canvas
		// in list order and the info window after them, so the info window stays on top.
		root = new FrameLayout(getActivity());
		canvas = new MapCanvas(getActivity());
		root.addView(canvas, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		for (Marker label : labels) {
			attach(label.view);
		}
		if (infoWindow != null) {
			attach(infoWindow);
		}
		// Posted, so the host has set its listeners and the view has its size when this runs.
		root.post(new Runnable() {
			@Override
			public void run() {
				if (readyListener != null) {
					readyListener.onCreate();
				}
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is set before the update, so the update sees the new state.
		resumed = true;
		updateLocationRequests();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		updateLocationRequests();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets the host's views be shown again by a later view of this fragment.
		root.removeAllViews();
		// With root and canvas null, refresh, attach and detach do nothing until the next view;
		// the overlays stay in the fields.
		root = null;
		canvas = null;
	}

	public void setOnLocationChangeListener(LocationChangeListener listener) {
		locationListener = listener;
		// Setting or clearing the listener can start or stop location updates.
		updateLocationRequests();
	}

	public void setOnMapReadyListener(MapReadyListener listener) {
		readyListener = listener;
	}

	public void setMarkerSelectListener(MarkerSelectListener listener) {
		selectListener = listener;
	}

	public void setMarkerClickListener(MarkerClickListener listener) {
		clickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(CameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setYWMapOnClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		longClickListener = listener;
	}

	/** Centres the camera on the point; closeUp also zooms to street level. */
	public void moveCamera(double lat, double lng, boolean closeUp) {
		centerLat = lat;
		centerLng = lng;
		if (closeUp) {
			// Without closeUp the zoom stays as it is.
			zoom = CLOSE_ZOOM;
		}
		cameraChanged();
	}

	public float getZoomLevel() {
		return zoom;
	}

	public void setZoomLevel(float level) {
		// For example, 25 becomes 20, so zoomIn at 20 stays at 20.
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		cameraChanged();
	}

	public void zoomIn() {
		setZoomLevel(zoom + 1);
	}

	public void zoomOut() {
		setZoomLevel(zoom - 1);
	}

	/** The zoom at which a circle of this radius around the centre spans half the map's shorter side. */
	public float zoomLevelForRadius(int metres) {
		// Falls back to the screen size before the canvas has been laid out. The result is not
		// clamped to the zoom range.
		double side = Math.min(mapWidth(), mapHeight());
		// The circle's diameter spread over half the side. For example, a 1000 m radius on a 1080
		// px side gives 2000 m over 540 px, about 3.7 m per pixel, which at the equator is zoom
		// log2(156543 / 3.7), about 15.4.
		double metresPerPixel = 2.0 * metres / (side / 2);
		return (float) log2(METRES_PER_PIXEL_ZOOM_0 * Math.cos(Math.toRadians(centerLat)) / metresPerPixel);
	}

	/** Centres the camera on the points and zooms so all of them are on the map. */
	public void zoomToFit(List<YWLatLng> points) {
		if (points.isEmpty()) {
			return;
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (YWLatLng point : points) {
			// World coordinates at zoom 0, where the world is 256 px wide, so a scale of s pixels
			// per world pixel is zoom log2(s).
			double x = worldX(point.longitude, 0);
			double y = worldY(point.latitude, 0);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// The middle is taken in world coordinates rather than degrees, which centres the points
		// correctly under Mercator stretching.
		centerLng = lngAt((minX + maxX) / 2, 0);
		centerLat = latAt((minY + maxY) / 2, 0);
		// A fifth of the map is kept free around the points.
		double scale = Math.min(mapWidth() * 0.8 / (maxX - minX), mapHeight() * 0.8 / (maxY - minY));
		// A single point, or points at one spot, gives an infinite scale, and the cap turns that
		// into zoom 16. For example, points 1 world pixel apart on a 1000 px map give scale 800,
		// about zoom 9.6.
		setZoomLevel((float) Math.min(log2(scale), CLOSE_ZOOM));
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	/** Whether the point is on the map where the given view covers it on screen. */
	public boolean isVisibleOnMap(double lat, double lng, View area) {
		int[] mapOrigin = new int[2];
		// Needs a created view, since it reads canvas; both rectangles are in screen coordinates.
		canvas.getLocationOnScreen(mapOrigin);
		int[] areaOrigin = new int[2];
		area.getLocationOnScreen(areaOrigin);
		Rect visible = new Rect(mapOrigin[0], mapOrigin[1], mapOrigin[0] + canvas.getWidth(),
				mapOrigin[1] + canvas.getHeight());
		// intersect shrinks visible to the overlap with the area. The point's screen position must
		// then fall inside that overlap.
		return visible.intersect(areaOrigin[0], areaOrigin[1], areaOrigin[0] + area.getWidth(),
				areaOrigin[1] + area.getHeight())
				&& visible.contains(mapOrigin[0] + (int) screenX(lng), mapOrigin[1] + (int) screenY(lat));
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLng() {
		return centerLng;
	}

	/** The length in map pixels of this many metres at the camera centre. */
	public double meterToPixel(int metres, View container) {
		// Uses the latitude of the camera centre, so the same distance covers more pixels away
		// from the equator.
		return metres / metresPerPixel();
	}

	/** Shows or hides the map's own controls, the scale bar. */
	public void setControlsVisible(boolean visible) {
		controlsVisible = visible;
		refresh();
	}

	/** While on, the camera keeps the tracked device's marker (or else the selected one) centred. */
	public void setFollowEnabled(boolean enabled) {
		followEnabled = enabled;
		// Following takes effect at once, not only on the next marker move.
		follow();
	}

	public void setTrackedDevice(int id) {
		// The id is compared with marker names as text.
		trackedName = String.valueOf(id);
		follow();
	}

	/** Shows a dot at the phone's own position; fixes are also handed to the location listener. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationRequests();
		refresh();
	}

	public void setTrafficVisible(boolean visible) {
		trafficVisible = visible;
		refresh();
	}

	/** Places the marker of this name, or moves it there if the name is on the map already. */
	public void addMarkerIcon(double lat, double lng, int icon, String name, boolean flat) {
		// Because find returns null for an empty name, markers with empty names are always added
		// as new ones.
		Marker marker = find(markers, name);
		if (marker == null) {
			markers.add(new Marker(lat, lng, name, flat));
		} else {
			marker.lat = lat;
			marker.lng = lng;
			marker.flat = flat;
		}
		// follow runs before refresh, so a followed marker and the camera move in the same redraw.
		follow();
		refresh();
	}

	/** Shows the view under the point as the label of the marker with this name. */
	public void addMarkerView(double lat, double lng, View view, String name, boolean flat) {
		Marker label = find(labels, name);
		if (label == null) {
			label = new Marker(lat, lng, name, flat);
			labels.add(label);
		} else {
			// The old view is swapped for the new one. An existing label keeps its original flat
			// value.
			detach(label.view);
			label.lat = lat;
			label.lng = lng;
		}
		label.view = view;
		attach(view);
		// Keeps the info window above labels added after it.
		if (infoWindow != null) {
			infoWindow.bringToFront();
		}
		refresh();
	}

	/** Places the one moving marker, replacing where it was. */
	public void showMarker(double lat, double lng, int icon, String name, boolean flat) {
		if (moving == null) {
			moving = new Marker(lat, lng, name, flat);
		} else {
			moving.lat = lat;
			moving.lng = lng;
			// The moving marker's name is replaced too, so deviceMarker and follow match the
			// latest name.
			moving.name = name;
			moving.flat = flat;
		}
		follow();
		refresh();
	}

	/** The device the moving marker stands for, so selecting that device selects it. */
	public void setDeviceId(int id) {
		movingDeviceId = id;
	}

	/** Places the own-position pin with its title, replacing the previous one. */
	public void addLocationMarker(double lat, double lng, int icon, String title, boolean flat) {
		locationMarker = new Marker(lat, lng, title, flat);
		refresh();
	}

	public void clearTempMarker() {
		locationMarker = null;
		refresh();
	}

	public void addPointMarker(double lat, double lng, int icon, String title, boolean flat) {
		pointMarker = new Marker(lat, lng, title, flat);
		refresh();
	}

	public void removePointMarker() {
		pointMarker = null;
		refresh();
	}

	public void addSearchMarker(double lat, double lng, int icon, String label, boolean flat) {
		// Search markers accumulate until clearOverlays.
		searchMarkers.add(new Marker(lat, lng, label, flat));
		refresh();
	}

	/** Removes every marker, label, line and the info window; the camera stays. */
	public void clearOverlays() {
		// The info window is detached first, while root can still remove it. The highlighted and
		// tracked names are kept.
		hideSelected();
		for (Marker label : labels) {
			detach(label.view);
		}
		labels.clear();
		markers.clear();
		searchMarkers.clear();
		moving = null;
		locationMarker = null;
		pointMarker = null;
		polyline = null;
		polylineColors = null;
		distanceLine = null;
		segments.clear();
		refresh();
	}

	/** Selects the device's marker and shows the info window the adapter gives for it. */
	public void selectMarker(int id) {
		// Looks in the device markers first, then at the moving marker.
		Marker marker = deviceMarker(id);
		if (marker != null) {
			select(marker);
		}
	}

	public void hideInfoWindow(int id) {
		// Hides the window only when it belongs to this device's marker.
		if (selected != null && selected == deviceMarker(id)) {
			hideSelected();
			refresh();
		}
	}

	/** Draws the device's marker above the others, with a ring. */
	public void setSelectedDevice(int id) {
		highlightedName = String.valueOf(id);
		refresh();
	}

	/** Draws the track through the points; colours, if given, colour each piece. */
	public void drawPolyline(List<YWLatLng> points, List<Integer> colors) {
		// The points are copied, but the colour list is kept as passed, so later changes to that
		// list appear on the next draw.
		polyline = new ArrayList<YWLatLng>(points);
		polylineColors = colors;
		refresh();
	}

	/** Draws the one distance line between the two points, replacing the previous one. */
	public void drawLineBetween(YWLatLng from, YWLatLng to) {
		distanceLine = new YWLatLng[] { from, to };
		refresh();
	}

	public void clearDistanceLine() {
		distanceLine = null;
		refresh();
	}

	/** Adds one piece of track. */
	public void drawSegment(double lat1, double lng1, double lat2, double lng2) {
		segments.add(new double[] { lat1, lng1, lat2, lng2 });
		refresh();
	}

	public void setTrackVisible(boolean visible) {
		trackVisible = visible;
		refresh();
	}

	/** Great-circle distance in metres. */
	public static double calculateDistance(YWLatLng from, YWLatLng to) {
		// Haversine formula. One degree of latitude gives 6371008.8·π/180, about 111195 m.
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from.latitude))
				* Math.cos(Math.toRadians(to.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Looks the address of the point up in the given locale (as Locale.toString writes it) with the
	 * place service, and answers on the main thread; no address gives "".
	 */
	public void reverseGeocode(double lat, double lng, String locale, final AddressCallback callback) {
		WebRequest request = new WebRequest(getActivity(), AddressSearcher.PLACE_SERVICE, 0, false, "ReverseGeocode");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The coordinates are sent as decimal text.
		params.put("lat", String.valueOf(lat));
		params.put("lng", String.valueOf(lng));
		params.put("language", locale);
		request.setResponseListener(new WebRequest.ResponseListener() {
			@Override
			public void onResponse(String method, int requestCode, String result) {
				try {
					// optString gives "" when Address is missing.
					callback.onAddressResult(new JSONObject(result).optString("Address"));
				} catch (JSONException e) {
					callback.onAddressResult("");
				}
			}
		});
		request.execute(params);
	}

	private void select(Marker marker) {
		// The adapter is asked again even for the same marker, and its new view replaces the old
		// one.
		View old = infoWindow;
		selected = marker;
		infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker.name) : null;
		detach(old);
		attach(infoWindow);
		follow();
		refresh();
	}

	private void hideSelected() {
		detach(infoWindow);
		infoWindow = null;
		selected = null;
	}

	private void tap(float x, float y) {
		// A tap away from every marker goes to the map click listener with the tapped position.
		Marker marker = markerAt(x, y);
		if (marker == null) {
			if (mapClickListener != null) {
				mapClickListener.onMapClick(latAtScreen(y), lngAtScreen(x));
			}
			return;
		}
		if (clickListener != null) {
			// A click listener takes every marker tap, and no selection happens. Marker names are
			// read as integers here, so a name that is not a number throws NumberFormatException.
			clickListener.onMarkerClick(Integer.valueOf(marker.name));
			return;
		}
		boolean shown = marker == selected;
		// With no select listener each tap toggles the window; with one, the listener decides.
		boolean show = selectListener != null ? selectListener.onMarkerSelect(marker.name, shown) : !shown;
		if (show) {
			select(marker);
		} else if (marker == selected) {
			hideSelected();
			refresh();
		}
	}

	private void longPress(float x, float y) {
		if (longClickListener != null) {
			longClickListener.onLongClick(latAtScreen(y), lngAtScreen(x));
		}
	}

	private void panBy(float dx, float dy) {
		double size = worldSize(zoom);
		// onScroll distances are the previous minus the current finger position. Adding them moves
		// the centre against the finger, so the map follows it. Longitude wraps around, and the
		// vertical position is clamped to the world's height.
		centerLng = lngAt(worldX(centerLng, zoom) + dx, zoom);
		centerLat = latAt(Math.max(0, Math.min(size, worldY(centerLat, zoom) + dy)), zoom);
		cameraChanged();
	}

	/** The device markers, the moving marker and the search results can be tapped. */
	private Marker markerAt(float x, float y) {
		// Search results, then device markers, then the moving marker. The nearest one within 24dp
		// wins, and on equal distance the later candidate wins, because the test is <=.
		List<Marker> candidates = new ArrayList<Marker>(searchMarkers);
		candidates.addAll(markers);
		if (moving != null) {
			candidates.add(moving);
		}
		float reach = 24 * canvas.density;
		Marker nearest = null;
		for (Marker marker : candidates) {
			float distance = (float) Math.hypot(screenX(marker.lng) - x, screenY(marker.lat) - y);
			if (distance <= reach) {
				nearest = marker;
				reach = distance;
			}
		}
		return nearest;
	}

	private Marker deviceMarker(int id) {
		Marker marker = find(markers, String.valueOf(id));
		// The moving marker matches by device id or by a name equal to the id text.
		if (marker == null && moving != null && (movingDeviceId == id || moving.name.equals(String.valueOf(id)))) {
			marker = moving;
		}
		return marker;
	}

	private static Marker find(List<Marker> list, String name) {
		// An empty name is no name: such markers never replace each other.
		if (name.length() == 0) {
			return null;
		}
		for (Marker marker : list) {
			if (marker.name.equals(name)) {
				return marker;
			}
		}
		return null;
	}

	private void follow() {
		// A tracked device takes priority over the selected marker.
		String name = trackedName != null ? trackedName : selected != null ? selected.name : null;
		if (followEnabled && name != null) {
			Marker target = find(markers, name);
			if (target == null && moving != null && moving.name.equals(name)) {
				target = moving;
			}
			// Moves only when the target has moved, so an unchanged position gives no camera
			// event.
			if (target != null && (target.lat != centerLat || target.lng != centerLng)) {
				centerLat = target.lat;
				centerLng = target.lng;
				cameraChanged();
			}
		}
	}

	private void cameraChanged() {
		refresh();
		if (cameraListener != null) {
			cameraListener.onCameraChanged(centerLat, centerLng);
		}
	}

	private void updateLocationRequests() {
		boolean wanted = resumed && (locationListener != null || myLocationEnabled);
		if (wanted == requestingLocation) {
			return;
		}
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (!wanted) {
			manager.removeUpdates(fixListener);
			requestingLocation = false;
		} else if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (manager.getAllProviders().contains(provider)) {
					// Both providers, where present, feed the same listener with a 2 s minimum
					// interval and no distance limit.
					manager.requestLocationUpdates(provider, 2000L, 0f, fixListener, Looper.getMainLooper());
				}
			}
			requestingLocation = true;
		}
	}

	private void refresh() {
		if (canvas == null) {
			// Before the view exists and after onDestroyView.
			return;
		}
		canvas.invalidate();
		for (Marker label : labels) {
			place(label.view, label, false);
		}
		if (infoWindow != null) {
			place(infoWindow, selected, true);
		}
	}

	/** Puts the view's middle under (or above) the marker. */
	private void place(View view, Marker marker, boolean above) {
		int width = root.getWidth();
		// Measured no wider than the root, with free height.
		view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		float gap = 10 * canvas.density;
		// The view is centred horizontally on the marker. Labels sit 10dp below the point; the
		// info window sits with its bottom edge 10dp above it.
		view.setTranslationX(screenX(marker.lng) - view.getMeasuredWidth() / 2f);
		view.setTranslationY(above ? screenY(marker.lat) - gap - view.getMeasuredHeight() : screenY(marker.lat) + gap);
	}

	private void attach(View view) {
		if (root != null && view != null) {
			root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private void detach(View view) {
		if (root != null && view != null) {
			root.removeView(view);
		}
	}

	private double metresPerPixel() {
		return METRES_PER_PIXEL_ZOOM_0 * Math.cos(Math.toRadians(centerLat)) / Math.pow(2, zoom);
	}

	private int mapWidth() {
		// Falls back to the screen size before layout, so zoomToFit and zoomLevelForRadius work
		// before the map is sized.
		return canvas != null && canvas.getWidth() > 0 ? canvas.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	private int mapHeight() {
		return canvas != null && canvas.getHeight() > 0 ? canvas.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	private float screenX(double lng) {
		// A point at the centre longitude lands at half the canvas width; these helpers need the
		// canvas to exist.
		return (float) (canvas.getWidth() / 2.0 + worldX(lng, zoom) - worldX(centerLng, zoom));
	}

	private float screenY(double lat) {
		return (float) (canvas.getHeight() / 2.0 + worldY(lat, zoom) - worldY(centerLat, zoom));
	}

	private double latAtScreen(float y) {
		return latAt(worldY(centerLat, zoom) + y - canvas.getHeight() / 2.0, zoom);
	}

	private double lngAtScreen(float x) {
		return lngAt(worldX(centerLng, zoom) + x - canvas.getWidth() / 2.0, zoom);
	}

	private static double worldSize(double zoom) {
		return 256 * Math.pow(2, zoom);
	}

	private static double worldX(double lng, double zoom) {
		return (lng + 180) / 360 * worldSize(zoom);
	}

	private static double worldY(double lat, double zoom) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat))));
		// Latitude 0 gives sin 0 and log 1 = 0, so y is half the world; latitudes near the clamp
		// limit give y close to 0 at the top.
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
	}

	private static double lngAt(double x, double zoom) {
		double lng = x / worldSize(zoom) * 360 - 180;
		// Wraps into [-180, 180). For example, 190 gives (730 % 360 + 360) % 360 − 180 = −170, and
		// −190 gives 170.
		return ((lng + 540) % 360 + 360) % 360 - 180;
	}

	private static double latAt(double y, double zoom) {
		// The inverse of worldY.
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize(zoom)))));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	/** Draws the overlays and turns touches into taps, long presses and pans. */
	private class MapCanvas extends View {

		final float density;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final GestureDetector gestures;

		MapCanvas(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			paint.setTextSize(12 * density);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Claiming the down lets the detector see the rest of the gesture.
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					tap(e.getX(), e.getY());
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					longPress(e.getX(), e.getY());
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					if (!scrollEnabled) {
						// With scrolling off the map stays put, and the drag is reported as not
						// handled.
						return false;
					}
					panBy(distanceX, distanceY);
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestures.onTouchEvent(event);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Screen positions depend on the canvas size, so the host views are placed again.
			refresh();
		}

		@Override
		protected void onDraw(Canvas c) {
			// Drawn bottom to top: the background, the tracks, the distance line, search results,
			// device markers, the moving marker, the highlighted marker, pins, the own position,
			// the selection ring and the scale bar.
			c.drawColor(trafficVisible ? TRAFFIC_BACKGROUND : BACKGROUND);
			paint.setStrokeWidth(4 * density);
			if (trackVisible) {
				if (polyline != null) {
					for (int i = 1; i < polyline.size(); i++) {
						// The colour list must have an entry for every point index; the piece from
						// point i−1 to i uses entry i.
						paint.setColor(polylineColors != null ? polylineColors.get(i) : TRACK_COLOUR);
						line(c, polyline.get(i - 1).latitude, polyline.get(i - 1).longitude,
								polyline.get(i).latitude, polyline.get(i).longitude);
					}
				}
				paint.setColor(TRACK_COLOUR);
				for (double[] segment : segments) {
					line(c, segment[0], segment[1], segment[2], segment[3]);
				}
			}
			if (distanceLine != null) {
				paint.setColor(DISTANCE_COLOUR);
				line(c, distanceLine[0].latitude, distanceLine[0].longitude, distanceLine[1].latitude,
						distanceLine[1].longitude);
			}
			for (Marker marker : searchMarkers) {
				dot(c, marker, SEARCH_COLOUR);
				title(c, marker);
			}
			Marker highlighted = highlightedName != null ? find(markers, highlightedName) : null;
			for (Marker marker : markers) {
				if (marker != highlighted) {
					dot(c, marker, MARKER_COLOUR);
				}
			}
			if (moving != null) {
				dot(c, moving, MOVING_COLOUR);
			}
			if (highlighted != null) {
				ring(c, highlighted);
				dot(c, highlighted, MARKER_COLOUR);
			}
			if (pointMarker != null) {
				dot(c, pointMarker, POINT_COLOUR);
				title(c, pointMarker);
			}
			if (locationMarker != null) {
				dot(c, locationMarker, LOCATION_COLOUR);
				title(c, locationMarker);
			}
			if (myLocationEnabled && hasMyLocation) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(MY_LOCATION_COLOUR);
				paint.setAlpha(60);
				// A translucent halo of alpha 60 out of 255 first, then the opaque centre dot.
				c.drawCircle(screenX(myLng), screenY(myLat), 18 * density, paint);
				paint.setAlpha(255);
				c.drawCircle(screenX(myLng), screenY(myLat), 6 * density, paint);
			}
			if (selected != null) {
				ring(c, selected);
			}
			if (controlsVisible) {
				scaleBar(c);
			}
		}

		private void line(Canvas c, double lat1, double lng1, double lat2, double lng2) {
			paint.setStyle(Paint.Style.STROKE);
			c.drawLine(screenX(lng1), screenY(lat1), screenX(lng2), screenY(lat2), paint);
		}

		private void dot(Canvas c, Marker marker, int colour) {
			float radius = (marker.flat ? 3 : 8) * density;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colour);
			c.drawCircle(screenX(marker.lng), screenY(marker.lat), radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(Color.WHITE);
			c.drawCircle(screenX(marker.lng), screenY(marker.lat), radius, paint);
			// Restores the 4dp line width that the track drawing uses.
			paint.setStrokeWidth(4 * density);
		}

		private void ring(Canvas c, Marker marker) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(RING_COLOUR);
			c.drawCircle(screenX(marker.lng), screenY(marker.lat), 12 * density, paint);
		}

		private void title(Canvas c, Marker marker) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(TEXT_COLOUR);
			c.drawText(marker.name, screenX(marker.lng) + 12 * density, screenY(marker.lat) + 4 * density, paint);
		}

		/** A bar of a round length near 100dp, with its length in metres or kilometres. */
		private void scaleBar(Canvas c) {
			double metresPerPixel = metresPerPixel();
			double wanted = metresPerPixel * 100 * density;
			double unit = Math.pow(10, Math.floor(Math.log10(wanted)));
			// Rounds down to 1, 2 or 5 times a power of ten. For example, at the equator and zoom
			// 16 (about 2.39 m per pixel) with density 2, wanted is about 478 m, the unit is 100,
			// and the bar shows 200 m over about 84 px.
			double metres = wanted >= 5 * unit ? 5 * unit : wanted >= 2 * unit ? 2 * unit : unit;
			float left = 12 * density;
			float bottom = getHeight() - 12 * density;
			float length = (float) (metres / metresPerPixel);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(TEXT_COLOUR);
			c.drawLine(left, bottom, left + length, bottom, paint);
			c.drawLine(left, bottom, left, bottom - 6 * density, paint);
			c.drawLine(left + length, bottom, left + length, bottom - 6 * density, paint);
			paint.setStyle(Paint.Style.FILL);
			// 1000 m and more is shown as whole kilometres, so 2000 gives "2 km"; less is shown as
			// metres, so 500 gives "500 m".
			c.drawText(metres >= 1000 ? (long) (metres / 1000) + " km" : (long) metres + " m", left,
					bottom - 8 * density, paint);
		}
	}
}
