/*
 * Fetches a listing's menus with a GET request to the Menu's url and parses the reply on the main
 * looper into SPMenu objects. Every outcome reaches the listener exactly once, either as
 * menusReady or as menuDownloadFailed. The exception is a cancelled request, which is never
 * reached here because no handle is kept.
 */
package com.galvanor.menu;

import com.galvanor.connection.WPRequest;
import com.galvanor.menu.data.SPMenu;
import com.galvanor.service.data.Menu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the menus of a listing from the address its Menu gives.
 */
public class MenuHelper implements WPRequest.WPRequestListener
{
    public interface MenuHelperListener
    {
        public void menusReady(SPMenu[] menus);

        public void menuDownloadFailed(Exception e);
    }

    private final MenuHelperListener mListener;

    public MenuHelper(MenuHelperListener listener)
    {
        mListener = listener;
    }

    /** Returns at once; the listener is told when the menus are there or the download failed. */
    public void downloadMenu(Menu menu)
    {
        // No reference to the request is kept, so it cannot be cancelled.
        new WPRequest(this, menu.url).process();
    }

    @Override
    public void requestDone(WPRequest request)
    {
        try
        {
            // The reply must be a JSON object with a "menus" array. An empty array yields
            // menusReady with zero menus.
            JSONArray array = new JSONObject(request.getResultsAsString()).getJSONArray("menus");
            SPMenu[] menus = new SPMenu[array.length()];
            for (int i = 0; i < menus.length; i++)
            {
                menus[i] = SPMenu.fromJSON(array.getJSONObject(i));
            }
            mListener.menusReady(menus);
        }
        catch (Exception e)
        {
            // Any parsing failure, including a missing body or an error from SPMenu.fromJSON, is
            // reported the same way as a failed download.
            mListener.menuDownloadFailed(e);
        }
    }

    @Override
    public void requestFailed(WPRequest request, Exception exception)
    {
        mListener.menuDownloadFailed(exception);
    }
}
