/*
 * Lets the user pick one business category from a list supplied by the caller, and returns that
 * category's name and id as the activity result. onCreate reads the parcelable list from
 * EXTRA_CATEGORIES. The inner adapter renders each name from that same list. onItemClick finishes
 * with RESULT_OK and puts the choice in EXTRA_CATEGORY_NAME and EXTRA_CATEGORY_ID.
 */
package com.galvanor.localicious.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvanor.localicious.R;
import com.galvanor.service.data.BusinessCategory;
import com.galvanor.util.WPLog;

import java.util.ArrayList;

public class CategoryPicker extends ListActivity implements AdapterView.OnItemClickListener {

  private static String TAG = "CategoryPicker";
  public  static final String EXTRA_CATEGORIES = "Categories";
  public  static final String EXTRA_CATEGORY_NAME = "CategoryName";
  public  static final String EXTRA_CATEGORY_ID = "CategoryID";
  private ListAdapter mListAdapter;

  public  static final int ACTIVITY_REQUEST_CODE = 301;

  public ArrayList<BusinessCategory> mRelatedCategories;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WPLog.d( TAG, "Creating category picker view." );
    setContentView(R.layout.category_picker);

    // The caller must supply this extra: without it the list is null, and the adapter's getCount
    // would call size on null.
    mRelatedCategories = getIntent().getParcelableArrayListExtra( EXTRA_CATEGORIES );

    mListAdapter = new CategoryPickerListAdapter();
    setListAdapter( mListAdapter );

    getListView().setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    Intent data = new Intent();
    // position indexes the list directly; this matches the rows because the adapter reads the same
    // list and the list view has no header rows.
    BusinessCategory category = mRelatedCategories.get( position );
    data.putExtra( EXTRA_CATEGORY_NAME, category.name );
    data.putExtra( EXTRA_CATEGORY_ID, category.id);

    setResult( RESULT_OK, data );
    finish();
  }

  private class CategoryPickerListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return mRelatedCategories.size();
    }

    @Override
    public Object getItem(int i) {
      return mRelatedCategories.get(i);
    }

    @Override
    public long getItemId(int i) {
      // Every row reports id 0, so onItemClick relies on position and ignores the id.
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

      BusinessCategory category = (BusinessCategory)getItem( position );

      // Recycled row views are reused, and only their name text is rewritten.
      if ( view == null ) {
        view = getLayoutInflater().inflate(R.layout.category_picker_list_item, viewGroup, false );
      }
      TextView categoryName = (TextView) view.findViewById( R.id.category_name );
      categoryName.setText( category.name );

      return view;
    }
  }
}
