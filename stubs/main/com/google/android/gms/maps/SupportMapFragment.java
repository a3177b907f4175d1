/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps), which is not served
 * here below 17: a plain support Fragment that draws no map.
 */
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
