package com.galvanor.geoservices.checkin;

import android.location.Location;

import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

/**
 * Timer task that checks in the pending check-ins due at the current location and time.
 */

public class TargetTimeCheckin extends TimerTask
{
    public static final String TAG = "TargetTimeCheckin";

    protected DeferredCheckinManager DCManager = null;
    protected TargetTimeManager mTManager = null;
    public TargetTimeCheckin(DeferredCheckinManager dcMgr, TargetTimeManager tm){
    	DCManager = dcMgr;
    	mTManager = tm;
    }
    
    @Override
    public void run()
    {
    	WPLog.d(TAG, "Executing TargetTimeCheckin.run");
    	// The emptiness check uses the singleton manager, while the query below uses the manager
    	// passed to the constructor.
    	ArrayList<DeferredCheckin> dcAllList = DeferredCheckinManager.getDCManager().getDataStore().getAllPendingCheckinList();
    	if (dcAllList.size() == 0){
    		WPLog.d(TAG,"Executing run - NO pending checkins - Skip");
    	}
    	else{
    		Date now = new Date();
    		Location locNow = LocationTimeBase.getCurrentLocation(DCManager.getContext());
    		// With no stored location nothing can be matched, so this run does nothing.
    		if(locNow != null){
    			try{
					ArrayList<DeferredCheckin> dcList = DCManager.getDataStore().getCheckinListByLocationAndTime(
															locNow.getLatitude(), 
															locNow.getLongitude(), 
															null, 
															now); 
					DCManager.doCheckinList(dcList);
					// if some need to be check in, WPLocationMgr does not need to set execution timer for the next stage
					if(dcList.size() > 0){
						// The same time used for matching is passed along so the manager can
						// cancel the timer for this stage.
						mTManager.cancel(now.getTime());
					}
    			}
    			catch (Throwable e) {
    				// Throwables are logged here so they do not escape run(), where an uncaught
    				// exception would stop the java.util.Timer thread.
    				WPLog.e(TAG, "Exception occured: \n" +e.toString());
    			}
    		}
    	}
    		
    }
}
