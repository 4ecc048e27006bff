// Stand-in for Google Play services' Marker: shown on the map stand-in as a label with its title.
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.TextView;

public final class Marker {

	private final TextView label;

	public Marker(TextView label) {
		this.label = label;
	}

	public void remove() {
		((ViewGroup) label.getParent()).removeView(label);
	}
}
