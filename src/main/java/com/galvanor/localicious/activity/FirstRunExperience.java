/*
 * Runs the first-run tips dialog. A ViewFlipper of tip pages is paired, index by index, with the
 * first_run_help_text string array. The next-tip button advances, the done button closes, and a
 * checkbox turns the first-run experience off in preferences. mCurrentFirstRunViewIndex is the
 * only state: updateUI shows the page and header text for it, and onRetainNonConfigurationInstance
 * carries it across configuration changes.
 */
package com.galvanor.localicious.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppPreferenceUtil;

public class FirstRunExperience extends Activity implements View.OnClickListener {

  private TextView mFirstRunHelpText;

  private Button mDoneBtn;
  private Button mNextTipBtn;

  private ViewFlipper mFirstRunViewFlipper ;

  /**
   * Indexes both the flipper's children and the help text array, so the array needs at least as
   * many entries as the flipper has children.
   */
  private int mCurrentFirstRunViewIndex = 0;


  @Override
  public void onCreate( Bundle savedInstanceState) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.first_run_dialog );
    CheckBox doNotShowAgainBox = (CheckBox) findViewById( R.id.first_run_show_check );

    doNotShowAgainBox.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                // Checking "do not show again" stores enabled = false; unchecking it stores true
                // again, on every toggle.
                AppPreferenceUtil.getInstance( getApplicationContext() ).setFirstRunExperienceEnabled( !isChecked );
              }
            }
    );

    mFirstRunHelpText = (TextView) findViewById( R.id.first_run_header_text );

    mDoneBtn      = (Button) findViewById( R.id.first_run_done_btn);
    mNextTipBtn   = (Button) findViewById( R.id.first_run_next_btn);

    mFirstRunViewFlipper = ( ViewFlipper ) findViewById(R.id.first_run_flipper );
    // Page 0 uses 16sp text; updateUI switches to 14sp, so the intro page keeps the larger header
    // only until the first advance.
    mFirstRunHelpText.setTextSize(16.0f);
    mFirstRunHelpText.setText(getResources().getStringArray(R.array.first_run_help_text)[mCurrentFirstRunViewIndex]);

    // Restore the tip index kept across a configuration change
    if( getLastNonConfigurationInstance() != null ) {
      // The retained value is an Integer, read back through toString and parseInt; index 0 needs
      // no updateUI because page 0's text is already set above.
      mCurrentFirstRunViewIndex = Integer.parseInt(getLastNonConfigurationInstance().toString());
      if( 0 != mCurrentFirstRunViewIndex )
        updateUI( );
    }

    mDoneBtn.setOnClickListener( this );
    mNextTipBtn.setOnClickListener( this );
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return mCurrentFirstRunViewIndex;
  }


  @Override
  public void onClick( View view ) {
    if( view != null ) {
      switch ( view.getId() ) {
        case R.id.first_run_done_btn:
          finish();
          break;
        case R.id.first_run_next_btn:
          // Cycle through the tips, skipping the first page on wrap-around
          mCurrentFirstRunViewIndex =  ( ++mCurrentFirstRunViewIndex % mFirstRunViewFlipper.getChildCount() );
          if( 0 == mCurrentFirstRunViewIndex ) {
            mCurrentFirstRunViewIndex = 1;
          }
          updateUI( );
          break;
        default:
          break;
      }
    }
  }

  private void updateUI( ) {
    mFirstRunViewFlipper.setDisplayedChild(mCurrentFirstRunViewIndex);
    mFirstRunHelpText.setText(getResources().getStringArray(R.array.first_run_help_text)[mCurrentFirstRunViewIndex]);
    // Page 3 also shows a second logo to the right of the header; every other page shows only the
    // app icon on the left.
    if( 3 == mCurrentFirstRunViewIndex ) {
      mFirstRunHelpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon, 0, R.drawable.first_run_foursquare_logo, 0);
    } else {
      mFirstRunHelpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon, 0, 0, 0);
    }
    mFirstRunHelpText.setTextSize(14.0f);
    mDoneBtn.setText(R.string.done);
    mNextTipBtn.setText(R.string.next_tip);
  }

}
