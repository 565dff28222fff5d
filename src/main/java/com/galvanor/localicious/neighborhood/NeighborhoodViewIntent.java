/*
 * Static helpers that build an intent opening NeighborhoodActivity with a neighborhood name, and
 * that read or write a selected Location extra under fixed keys.
 */
package com.galvanor.localicious.neighborhood;

import android.content.Context;
import android.content.Intent;

import com.galvanor.localicious.activity.NeighborhoodActivity;
import com.galvanor.service.data.Location;

public class NeighborhoodViewIntent extends Intent {

    private static final String LOCATION_NAME = "com.galvanor.localicious.location_name";
    private static final String SELECTED_NEIGHBORHOOD = "com.galvanor.localicious" +
            ".neighborhood_location";

    public static Intent CreateNeighborhoodViewIntent(Context context, String neighborhoodName) {
        // A null name is stored as an empty string, so every intent built here carries the name
        // extra.
        if (neighborhoodName == null) {
            neighborhoodName = "";
        }

        Intent i = new Intent();
        i.setClass(context, NeighborhoodActivity.class);
        i.putExtra(NeighborhoodViewIntent.LOCATION_NAME, neighborhoodName);
        return i;
    }

    public static String GetNeighborhoodName(Intent i) {
        return i != null ? i.getStringExtra(NeighborhoodViewIntent.LOCATION_NAME) : null;
    }

    public static void SetSelectedNeighborhood(Intent i, Location loc) {
        // Both the setter and the getter skip a null intent; the getter then returns null, as it
        // also does when the extra is absent.
        if (i != null) {
            i.putExtra(NeighborhoodViewIntent.SELECTED_NEIGHBORHOOD, loc);
        }
    }

    public static Location GetSelectedNeighborhood(Intent i) {
        return i != null ? (Location) i.getParcelableExtra(NeighborhoodViewIntent.SELECTED_NEIGHBORHOOD) : null;
    }
}
