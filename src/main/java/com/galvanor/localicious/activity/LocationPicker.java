/*
 * Lets the user pick one location from a list supplied by the caller, and returns the chosen
 * Location as the activity result. CreateLocationPickerIntent packs the list under
 * EXTRA_LOCATIONS. onCreate reads it back, and the inner adapter labels each row. onItemClick puts
 * the selection in EXTRA_CHOSEN_LOCATION and finishes with RESULT_OK.
 */
package com.galvanor.localicious.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvanor.localicious.R;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.Result;
import com.galvanor.util.WPLog;

import java.util.ArrayList;

public class LocationPicker extends ListActivity implements AdapterView.OnItemClickListener {

  private static String TAG = "LocationPicker";
  public static final String EXTRA_LOCATIONS = "com.galvanor.localicious.Locations";
  public static final String EXTRA_CHOSEN_LOCATION = "com.galvanor.localicious.ChosenLocation";
  private ListAdapter mListAdapter;

  public static final int ACTIVITY_REQUEST_CODE = 401;

  private ArrayList<Location> mLocations;

  /**
   * Builds an explicit intent for this activity that carries the caller's list under
   * EXTRA_LOCATIONS.
   */
  public static Intent CreateLocationPickerIntent( Context context, ArrayList<Result> locations ) {
    Intent intent = new Intent( context, LocationPicker.class );
    intent.putExtra( EXTRA_LOCATIONS, locations );
    return intent;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WPLog.d( TAG, "Creating location picker view." );
    setContentView(R.layout.location_picker);

    // The caller must supply this extra: without it mLocations is null, and the adapter's getCount
    // would call size on null.
    mLocations = getIntent().getParcelableArrayListExtra( EXTRA_LOCATIONS );

    mListAdapter = new LocationPickerListAdapter();
    setListAdapter( mListAdapter );

    getListView().setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    // position maps straight into mLocations, the same list the adapter renders, so the returned
    // Location is the row that was tapped.
    Location chosenLocation = mLocations.get( position );
    Intent data = new Intent();
    data.putExtra( EXTRA_CHOSEN_LOCATION, chosenLocation );

    setResult( RESULT_OK, data );

    finish();
  }

  private class LocationPickerListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return mLocations.size();
    }

    @Override
    public Object getItem(int i) {
      return mLocations.get( i );
    }

    @Override
    public long getItemId(int i) {
      // Every row reports id 0, so selection depends only on position.
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

      Location location = (Location)getItem( position );

      if ( view == null ) {
        view = getLayoutInflater().inflate( R.layout.location_picker_list_item, viewGroup, false );
      }
      TextView locationName = (TextView) view.findViewById( R.id.location_name );
      // A row shows the location's name when one is present; otherwise it shows "city, state", so
      // a nameless location in Springfield, IL reads "Springfield, IL".
      if( !TextUtils.isEmpty( location.name ) ) {
        locationName.setText(location.name);
      } else {
        locationName.setText( location.city + ", " + location.state );
      }

      return view;
    }
  }
}
