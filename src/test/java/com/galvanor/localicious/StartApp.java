/*
 * Drives one launch end to end under Robolectric with native graphics, so views really draw into
 * bitmaps. The single test starts the local API server and points the app at it through a system
 * property. It fixes the device location, then walks from StartupView to Localicious and on to the
 * first-run tips. A PNG of each screen is saved through screenshot.
 */
package com.galvanor.localicious;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvanor.localicious.activity.FirstRunExperience;
import com.galvanor.localicious.activity.Localicious;
import com.galvanor.localicious.activity.StartupView;
import com.galvanor.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in API server, a device in downtown Renton, and the launcher
 * activity started as Android starts it, its Application first. A screenshot of each screen it
 * reaches goes under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /**
     * Renders the activity's whole decor view at a fixed 480 by 800 pixels. The view must be
     * measured with EXACTLY specs and laid out before draw, or it would have no size and paint
     * nothing.
     */
    private static void screenshot(Activity screen, String name) throws Exception
    {
        View view = screen.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use; without it the FileOutputStream constructor would
        // throw.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file.getAbsolutePath());
    }

    @Test
    public void start() throws Exception
    {
        ApiServer.start();
        // Set once the server is up and before any activity is started, so the address is already
        // in place when the screens begin calling the API.
        System.setProperty("galvanor.api.url", ApiServer.BASE_URL);
        App.at(47.4795, -122.2085);

        final StartupView startup = App.start(StartupView.class, null);
        screenshot(startup, "1-startup");
        Intent homeIntent = App.next(startup);
        // The same startup activity is captured again after App.next has handed over the home
        // intent, so this second image shows that screen's later state.
        screenshot(startup, "2-startup-city-splash");

        final Localicious home = App.start(Localicious.class, homeIntent);
        // Read right after start and before the wait below, so it holds the first activity home
        // launched; the last line opens the first-run tips with it.
        Intent tips = shadowOf(home).getNextStartedActivity();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return home.getListView().getCount() > 0 && home.findViewById(R.id.trending_gallery).getVisibility() == View.VISIBLE;
            }
        });
        screenshot(home, "3-home");
        screenshot(App.start(FirstRunExperience.class, tips), "4-first-run-tips");
    }
}
