package com.galvanor.localicious.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.WPLog;

public class About extends Activity implements View.OnClickListener {


  private ImageView mFacebook;
  private ImageView mTwitter;
  private TextView mChangeSetting;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView(R.layout.about_screen);
    AppConfig config = AppConfig.getInstance( this );
    TextView version = (TextView) findViewById(R.id.about_version);
    // The label is the "version" string, a space, and the build version from AppConfig.
    version.setText( getString(R.string.version) + " " + config.getBuildVersion() );

    TextView copyright = (TextView) findViewById(R.id.about_copyright);
    // Both links are added to the same view first; aboutPageLinkStyle must run after them, because
    // it only restyles URL spans that already exist.
    CommonUtils.linkifyText(copyright, "terms of use", config.getTermsOfUseURL());
    CommonUtils.linkifyText(copyright, "privacy", config.getPrivacyStatementURL());
    aboutPageLinkStyle( copyright );

    TextView localiciousPage = (TextView) findViewById(R.id.localicious_page_link);
    Linkify.addLinks( localiciousPage, Linkify.WEB_URLS );
    aboutPageLinkStyle( localiciousPage );


    mChangeSetting = ( TextView) findViewById(R.id.change_foursquare_setting_link);
    // The settings label is coloured blue and underlined along its whole length so that it reads
    // as a link, but it holds no URL span; its target is chosen in onClick.
    Spannable span =
            new SpannableString(getResources().getString(R.string.foursquare_setting));
    int length = getResources().getString(R.string.foursquare_setting).length();
    span.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.blue)), 0, length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    span.setSpan(new UnderlineSpan(), 0,  length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mChangeSetting.setText(span);
    mChangeSetting.setClickable(true);
    mChangeSetting.setOnClickListener(this);
    mFacebook = (ImageView) findViewById(R.id.localicious_facebook_link);
    mTwitter= (ImageView) findViewById(R.id.localicious_twitter_link);
    mFacebook.setOnClickListener(this);
    mTwitter.setOnClickListener(this);

      ImageView logo = (ImageView) findViewById(R.id.about_logo);
    logo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            WPLog.d("About","Usage report:"+UsageMonitor.getDebugUsageString(About.this.getApplicationContext()));
        }
    });
  }

  private void aboutPageLinkStyle( TextView textView ) {
    // Replace each URLSpan with a blue-styled link span.
    // The text must already be Spannable, or this cast throws ClassCastException.
    Spannable span = (Spannable) textView.getText();

    // The spans are collected into an array before the loop, so replacing them does not disturb
    // the iteration; start and end are read before removal because a removed span no longer has a
    // position.
    URLSpan[] urlSpans = span.getSpans(0, span.length(), URLSpan.class);
    for( URLSpan urlSpan : urlSpans ) {
      int start = span.getSpanStart(urlSpan);
      int end = span.getSpanEnd(urlSpan);
      span.removeSpan(urlSpan);
      span.setSpan( new LightBlueLink(urlSpan.getURL()), start, end, 0 );
    }

    textView.setText(span);
  }

  /**
   * Keeps URLSpan's click behaviour and underline by calling super.updateDrawState, then overrides
   * only the colour; as an inner class it can read the activity's resources.
   */
  private class LightBlueLink extends URLSpan {
    public LightBlueLink( String url ) {
      super( url );
    }

    @Override
    public void updateDrawState( TextPaint tp ) {
      super.updateDrawState( tp );
      tp.setColor( getResources().getColor( R.color.blue ) );
    }
  }

  @Override
  public void onClick(View view) {
    // Views are matched by identity against the stored fields; any other view leaves uri null, so
    // nothing is launched.
    Uri uri = null;
    if (view == mFacebook) {
      uri = Uri.parse(getResources().getString(R.string.localicious_facebook));
    } else if (view == mTwitter) {
      uri = Uri.parse(getResources().getString(R.string.localicious_twitter));
    } else if (view == mChangeSetting) {
      uri = Uri.parse(getResources().getString(R.string.foursquare_setting_link));
    }
    if (uri != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
    }
  }
}
