// Stand-in for Google Play services' CameraUpdate: a new target and/or zoom, or a step of zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final Float zoom;
	private final float zoomBy;

	CameraUpdate(LatLng target, Float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition applyTo(CameraPosition camera) {
		// Zoom is not clamped here, unlike the real map, which keeps zoom between its minimum and
		// maximum levels.
		return new CameraPosition(target != null ? target : camera.target, (zoom != null ? zoom : camera.zoom) + zoomBy);
	}
}
