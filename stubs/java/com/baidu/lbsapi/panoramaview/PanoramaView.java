// Stand-in for the street-view SDK's panorama view, which cannot be had here (no imagery, no
// renderer): a plain View that keeps its position and heading, draws the heading as a line, and
// tells its listener that loading began and ended, or that a position has no panorama.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PanoramaView extends View {
	public enum ImageDefinition {
		ImageDefinitionLow, ImageDefinitionMiddle, ImageDefinitionHigh
	}

	private PanoramaViewListener listener;
	private double lng;
	private double lat;
	private float heading;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PanoramaView(Context context) {
		super(context);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowTopoLink(boolean show) {
	}

	public void setPanoramaImageLevel(ImageDefinition definition) {
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
		if (listener == null) {
			return;
		}
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) {
			listener.onLoadPanoramaError("No panorama at " + lat + "," + lng);
			return;
		}
		listener.onLoadPanoramaBegin();
		listener.onLoadPanoramaEnd("{\"lat\":" + lat + ",\"lng\":" + lng + "}");
		invalidate();
	}

	public void setPanoramaHeading(float heading) {
		this.heading = heading;
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		listener = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(120, 150, 180));
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(6);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		double rad = Math.toRadians(heading);
		canvas.drawLine(cx, cy, cx + (float) (Math.sin(rad) * cy / 2), cy - (float) (Math.cos(rad) * cy / 2), paint);
	}
}
