// Stand-in for Google Play services' GoogleMap: holds the camera and the map type, and shows each marker as its title.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	final FrameLayout view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType;
	private OnCameraChangeListener onCameraChangeListener;
	private final UiSettings uiSettings = new UiSettings();

	GoogleMap(FrameLayout view) {
		this.view = view;
		setMapType(MAP_TYPE_NORMAL);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Moves at once and calls onFinish before returning, ignoring durationMs, whereas the real map
	 * animates and reports onFinish or onCancel later.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) callback.onFinish();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
		view.setBackgroundColor(type == MAP_TYPE_HYBRID ? Color.rgb(60, 90, 60) : Color.rgb(240, 235, 220));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	/**
	 * The marker's position is ignored here; the real map draws the marker at that position.
	 */
	public Marker addMarker(MarkerOptions options) {
		TextView label = new TextView(view.getContext());
		label.setText(options.title);
		view.addView(label);
		return new Marker(label);
	}
}
