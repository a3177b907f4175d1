package com.bralara.common.app;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * SupportMapFragment with a factory method that passes the map options as arguments.
 */
public class PbSupportMapFragment extends SupportMapFragment {
  public static PbSupportMapFragment newInstance(GoogleMapOptions mapOptions) {
    Bundle args = new Bundle();
    // Passing the options in the arguments bundle keeps them available when the fragment is
    // recreated.
    args.putParcelable("MapOptions", mapOptions);
    PbSupportMapFragment mapFragment = new PbSupportMapFragment();
    mapFragment.setArguments(args);
    return mapFragment;
  }
}
