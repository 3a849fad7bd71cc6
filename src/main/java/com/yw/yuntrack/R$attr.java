package com.yw.yuntrack;

/**
 * Attribute resource IDs under type prefix 0x7f02. They are passed to styled-attribute lookups, so
 * the numbers must stay in step with the values resolved at build time for this package.
 */
public final class R$attr {
	private R$attr() {}

	public static final int ambientEnabled = 0x7f020000;
	public static final int buttonSize = 0x7f020001;
	public static final int cameraBearing = 0x7f020002;
	public static final int cameraMaxZoomPreference = 0x7f020003;
	public static final int cameraMinZoomPreference = 0x7f020004;
	public static final int cameraTargetLat = 0x7f020005;
	public static final int cameraTargetLng = 0x7f020006;
	public static final int cameraTilt = 0x7f020007;
	public static final int cameraZoom = 0x7f020008;
	public static final int circleCrop = 0x7f020009;
	public static final int colorScheme = 0x7f02000a;
	public static final int font = 0x7f02000b;
	public static final int fontProviderAuthority = 0x7f02000c;
	public static final int fontProviderCerts = 0x7f02000d;
	public static final int fontProviderFetchStrategy = 0x7f02000e;
	public static final int fontProviderFetchTimeout = 0x7f02000f;
	public static final int fontProviderPackage = 0x7f020010;
	public static final int fontProviderQuery = 0x7f020011;
	public static final int fontStyle = 0x7f020012;
	public static final int fontWeight = 0x7f020013;
	public static final int imageAspectRatio = 0x7f020014;
	public static final int imageAspectRatioAdjust = 0x7f020015;
	/**
	 * The four latLngBounds attributes come as consecutive IDs, 0x7f020016 to 0x7f020019, one for
	 * each corner coordinate of a bounding box.
	 */
	public static final int latLngBoundsNorthEastLatitude = 0x7f020016;
	public static final int latLngBoundsNorthEastLongitude = 0x7f020017;
	public static final int latLngBoundsSouthWestLatitude = 0x7f020018;
	public static final int latLngBoundsSouthWestLongitude = 0x7f020019;
	public static final int liteMode = 0x7f02001a;
	public static final int mapType = 0x7f02001b;
	public static final int scopeUris = 0x7f02001c;
	public static final int uiCompass = 0x7f02001d;
	public static final int uiMapToolbar = 0x7f02001e;
	public static final int uiRotateGestures = 0x7f02001f;
	public static final int uiScrollGestures = 0x7f020020;
	/**
	 * This ID sits between uiScrollGestures and uiTiltGestures because entries are numbered in
	 * name order within the type.
	 */
	public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f020021;
	public static final int uiTiltGestures = 0x7f020022;
	public static final int uiZoomControls = 0x7f020023;
	public static final int uiZoomGestures = 0x7f020024;
	public static final int useViewLifecycle = 0x7f020025;
	public static final int zOrderOnTop = 0x7f020026;
}
