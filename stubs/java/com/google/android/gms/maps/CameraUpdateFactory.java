// Stand-in for Google Play services' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Creates camera updates directly and needs no maps initialization first, unlike the library's
 * factory.
 */
public final class CameraUpdateFactory {

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, null, 1);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(null, null, -1);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom, 0);
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, 0);
	}
}
