// Stand-in for Google Play services' Projection: the visible region of a camera over a view of the given size,
// at 256 pixels for the whole world at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

	private final LatLngBounds bounds;

	Projection(CameraPosition camera, int width, int height) {
		// The same degrees per pixel are used for latitude and longitude here, whereas the real
		// projection is Mercator.
		double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
		double halfLat = height / 2.0 * degreesPerPixel;
		double halfLon = width / 2.0 * degreesPerPixel;
		bounds = new LatLngBounds(new LatLng(camera.target.latitude - halfLat, camera.target.longitude - halfLon),
				new LatLng(camera.target.latitude + halfLat, camera.target.longitude + halfLon));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(bounds);
	}
}
