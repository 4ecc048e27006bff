// Stand-in for Google Play services' UiSettings: the map stand-in draws no zoom controls either way.
package com.google.android.gms.maps;

public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
