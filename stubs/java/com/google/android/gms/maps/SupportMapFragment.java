// Stand-in for Google Play services' maps, which no registry here serves: a plain view holding a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(new FrameLayout(inflater.getContext()));
		return map.view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
