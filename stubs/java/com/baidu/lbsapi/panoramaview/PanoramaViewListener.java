// Stand-in for the street-view SDK's listener interface, which cannot be had here.
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
	void onLoadPanoramaError(String error);

	void onMessage(String message, int type);

	void onLoadPanoramaBegin();

	void onLoadPanoramaEnd(String json);

	void onCustomMarkerClick(String key);

	void onMoveStart();

	void onMoveEnd();

	void onDescriptionLoadEnd(String json);
}
