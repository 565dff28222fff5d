/*
 * Shows a business's menus. It takes a Menu and a business name from the intent, shows a wait
 * dialog and asks MenuHelper to download the menus. On success the listener stores the SPMenu
 * array and posts work to the UI thread that closes the dialog, shows a spinner when there is more
 * than one menu, and fills the list from the selected menu through MenuAdapter. On failure it
 * hides the list and shows the error text. mSelectedMenuIndex links the spinner to the list.
 */
package com.galvanor.localicious.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvanor.localicious.R;
import com.galvanor.menu.MenuAdapter;
import com.galvanor.menu.MenuHelper;
import com.galvanor.menu.data.SPMenu;
import com.galvanor.service.data.Menu;

public class MenuActivity extends Activity {

  /**
   * Builds the intent this activity expects; onCreate reads both extras back.
   */
  public static Intent CreateMenuIntent(Context context, Menu wpMenu, String businessName) {
    Intent i = new Intent(context, MenuActivity.class);
    i.putExtra(MenuActivity.EXTRA_MENU, wpMenu);
    i.putExtra(MenuActivity.EXTRA_MENU_BUSINESS_NAME, businessName);
    return i;
  }

  public static final String EXTRA_MENU = "ExtraMenu";
  public static final String EXTRA_MENU_BUSINESS_NAME = "MenuBusiness";
  private Menu mMenu;
  private SPMenu[] mMenus;
  private ListView mListView;
  private TextView mErrorMessage;
  private Spinner mMenuSelectionSpinner;
  private TextView mBusinessName;
  private ProgressDialog mWaitDialog;
  private Handler mHandler;
  private boolean mFooterAdded;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The Handler is created in onCreate, so the download callbacks post their UI work to the
    // thread that created the activity.
    mHandler = new Handler();
    mFooterAdded = false;

    setContentView(R.layout.menu_view);
    mMenu = getIntent().getParcelableExtra(EXTRA_MENU);
    String businessName = getIntent().getStringExtra(EXTRA_MENU_BUSINESS_NAME);

    mListView = (ListView) findViewById( R.id.menu_listview );
    mBusinessName = (TextView) findViewById(R.id.menu_business_name);
    mMenuSelectionSpinner = (Spinner) findViewById(R.id.menu_selection_spinner);
    mErrorMessage = (TextView) findViewById(R.id.menu_error_text);

    mBusinessName.setText(businessName);
    // The spinner stays hidden until updateSpinner finds at least two menus.
    mMenuSelectionSpinner.setVisibility(View.GONE);

    showWaitDialog();

    downloadMenu();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      return super.onOptionsItemSelected(item);
  }

  private void loadDataIntoList() {
    // An empty array leaves the list without an adapter; mMenus is non-null only after menusReady,
    // so this must not run before that callback.
    if (mMenus.length != 0) {
      SPMenu menu = mMenus[mSelectedMenuIndex];

      MenuAdapter adapter = new MenuAdapter(getLayoutInflater(), menu);

      // The footer comes from the first adapter built and is added only once; each later selection
      // builds a new adapter for the same ListView without stacking extra footers.
      if (!mFooterAdded) {
        mFooterAdded = true;
        mListView.addFooterView(adapter.getListFooter());
      }

      mListView.setAdapter(adapter);
    }
  }

  private int mSelectedMenuIndex;

  private void updateSpinner() {

    // With a single menu no selector appears, and the list shows index 0.
    if (mMenus.length > 1) {
      mMenuSelectionSpinner.setVisibility(View.VISIBLE);

      CharSequence[] choices = new CharSequence[mMenus.length];
      for (int i = 0; i < mMenus.length; i++) {
        choices[i] = mMenus[i].title;
      }
      MenuSpinnerAdapter<CharSequence> adapter =
              new MenuSpinnerAdapter<CharSequence>(getApplicationContext(),
                      android.R.layout.simple_spinner_item, choices);

      // Specify the layout to use when the list of choices appears
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mMenuSelectionSpinner.setAdapter(adapter);

      // A Spinner normally reports its initial selection once it is laid out, so menu 0 may be
      // loaded a second time; that only replaces the adapter with an equivalent one.
      mMenuSelectionSpinner.setSelection(mSelectedMenuIndex);
      mMenuSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          mSelectedMenuIndex = i;
          loadDataIntoList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });
    }

  }

  private class MenuSpinnerAdapter<T> extends ArrayAdapter<T> {
    public MenuSpinnerAdapter(Context context, int textViewResourceId, T[] objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      //Get the current view
      View v = super.getView(position, convertView, parent);

      // Only the closed spinner's view is recoloured black; the drop-down rows keep the default
      // styling.
      if (v instanceof TextView) {
        //Set the color
        ((TextView) v).setTextColor(getContext().getResources().getColor(R.color.black));
      }

      //Return the view
      return v;

    }
  }

  private void downloadMenu() {
    MenuHelper menuHelper = new MenuHelper(new MenuHelper.MenuHelperListener() {
            @Override
            public void menusReady(SPMenu[] menus) {
              // The index and the array are set before posting, so the posted runnable sees the
              // new menus starting at index 0.
              mSelectedMenuIndex = 0;
              mMenus = menus;
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  cancelWaitDialog();
                  updateSpinner();
                  loadDataIntoList();
                }
              });
            }

            @Override
            public void menuDownloadFailed(Exception e) {
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  cancelWaitDialog();
                  mListView.setVisibility(View.GONE);
                  mErrorMessage.setVisibility(View.VISIBLE);
                }
              });
            }
          });
    menuHelper.downloadMenu(mMenu);
  }

  @Override
  protected void onDestroy() {
    // The dialog is dismissed here so it does not outlive the activity's window if the download is
    // still running.
    cancelWaitDialog();
    super.onDestroy();
  }

  private void showWaitDialog() {
    int msg_id = R.string.loading;
    // A second call reuses the existing dialog and only resets its message and shows it again.
    if (mWaitDialog == null) {
      mWaitDialog = ProgressDialog.show(this, "", getString(msg_id), true);
      mWaitDialog.setCancelable(true);
    } else {
      mWaitDialog.setMessage(getString(msg_id));
      mWaitDialog.show();
    }
  }

  private void cancelWaitDialog() {
    // Does nothing if no dialog was created; it can run more than once, for example after the
    // download finishes and again in onDestroy.
    if (mWaitDialog != null) {
      mWaitDialog.dismiss();
    }
  }
}
