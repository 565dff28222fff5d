package com.galvanor.geoservices.checkin;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.galvanor.R;
import com.galvanor.service.EventReporter;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.v2.BusinessSearchAPI;
import com.galvanor.service.v2.WPDataRetriever;
import com.galvanor.service.v2.data.WPDataObject;
import com.galvanor.util.WPLibPreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;

/** This class is designed to support checkin process initialize, configuration,
 * finalize and so on.
 * It also support timer based and location based checkin handling. 
 *
 */
public class DeferredCheckinManager
{
    ////////////   Constant/Enum definitions /////////////////
    /** Class name used in logging. */
    public static final String TAG = "DeferredCheckinManager";
    /** Prefix added to listing ids by the checkin service */
    public static final String CHECKIN_ID_PREFIX = "locsvc:";
    /** Value used to indicate CHECKIN_SUCCEEDED */
    public static final String CHECKIN_SUCCEEDED = "CHECKIN_SUCCEEDED";
    /** Value used to indicate CHECKIN_FAILED */
    public static final String CHECKIN_FAILED = "CHECKIN_FAILED";
    /** Value used to indicate CHECKIN_TIMEOUT */
    public static final String CHECKIN_TIMEOUT = "CHECKIN_TIMEOUT";

    ///////////   Data element definitions  //////////////////
    /** this is SearchConfig use to report event*/
    private static SearchConfig mSearchConfig;

    /** Store of the deferred checkins */
    private static DeferredCheckinStore DCStore;
    private static Context mContext;
    private static WPLibPreferenceUtil prefs;
    private static Object SyncLock = new Object();
    private static DeferredCheckinManager DCManager = null;
    private static DeferredCheckinService DCService = null;

    private static IDeferredCheckinLocationHandler LocationHandler = null;
    private static IDeferredCheckinTimeHandler TimeHandler = null;

    /** Callback to endpoint */
    private static List<ISimpleCallback> CallbackList = 
            new ArrayList<ISimpleCallback>();

    private static String Notification_UITicker = "UITicker";
    private static String Notification_UITitle = "UITitle";
    private static String Notification_UIText = "UIText";
    private static int Notification_IconID = 0;
    /** map for current checkin for UI */
    private static Map<String, CheckinState> mCurrentUIStateMap = 
            new HashMap<String, CheckinState>();
    /** If this value set to TRUE: a failed checkin does not reset the stored
     * checkin data, and doCheckin notifies a failure right after the request;
     * otherwise, a failed checkin is stored as pending again. */ 
    private static boolean mbSupportUnitTest = false;

    //////////// Function/Procedure  definitions ////////////

    /** A enum to provide constants for the checkin state/
     *
     */
    public static enum CheckinState
    {
        BEGIN,
        REQUESTED,
        DEFERRED,
        PROCESSING,
        COMPLETED,
        CANCELED,
        SUCCEEDED,
        FAILED
    }

    /**
     * Fills the static store, prefs and context, so every instance shares them. Only initialize()
     * calls this, once per process.
     */
    private DeferredCheckinManager(Context context)
    {
        DCStore = DeferredCheckinStore.getDeferredCheckinStore(context);
        prefs = WPLibPreferenceUtil.forContext(context);
        mContext = context;
    }

    /** Init function.
     * @param context the content of application
     * @return the DeferredCheckinManager instance
     */
    public static DeferredCheckinManager initialize(Context context)
    {
        // Idempotent. Only the first call's context is used, and later calls return the same
        // manager.
        WPLog.d(TAG, "Executing initialize");
        synchronized (SyncLock)
        {
            if (DCManager == null)
            {
                // DCManager must be assigned before the handlers are built, because the
                // LocationAlertHandler constructor reads getDCManager().getContext().
                DCManager = new DeferredCheckinManager(context);
                setNotification_UITicker(context
                        .getString(R.string.status_ticker));
                setNotification_UITitle(context
                        .getString(R.string.status_title));
                setNotification_UIText(context.getString(R.string.status_text));
                setNotification_IconID(R.drawable.ic_status_bar);
                
            }
            // Both handlers are created together. If either one is null, both are replaced by new
            // instances.
            if ((LocationHandler == null) || (TimeHandler == null))
            { // Start location and timer based checkin handlers
                LocationHandler = new LocationAlertHandler();
                TimeHandler = new TargetTimeManager();
            }
            
            return DCManager;
        }
    }

    /**
     * Returns null until initialize() has run.
     */
    public static DeferredCheckinManager getDCManager()
    {
        return DCManager;
    }

    /** Close the DeferredCheckin manager.
     */
    public void close()
    {
        // The static DCManager and handler fields are left set after this call.
        WPLog.d(TAG, "Executing close - closing DataStore");
        DCStore.close();
        if (null != TimeHandler)
        {
            TimeHandler.close();
        }
        if (null != LocationHandler)
        {
            LocationHandler.close();
        }
    }

    /**The getter of DeferredCheckinService.
     * @return the deferred checkin service
     */
    public static DeferredCheckinService getDCService()
    {
        return DCService;
    }

    /**The getter of IDeferredCheckinLocationHandler.
     * @return the deferred checkin loation handler
     */
    public static IDeferredCheckinLocationHandler getLocationHandler()
    {
        return LocationHandler;
    }

    /**The getter of IDeferredCheckinTimeHandler.
     * @return the deferred checkin time handler
     */
    public static IDeferredCheckinTimeHandler getTimeHandler()
    {
        return TimeHandler;
    }

    /**
     * @param dc
     * @throws Throwable
     */
    public void registerCheckin(DeferredCheckin dc, SearchConfig config)
            throws Throwable
    {
        // Records a new checkin and arms exactly one trigger: a timer if the target is soon
        // enough, otherwise a proximity alert. The store entry is created first, so the record
        // exists before any trigger can fire.
        boolean bTimeBasedCheckin = false;
        WPLog.d(TAG, "Executing registerCheckin");
        // Kept statically and overwritten on every registration. completeCheckin later uses it to
        // report the arrival event.
        mSearchConfig = config;
        DCStore.create(dc);
        if (dc.eventPackage != null && mSearchConfig!= null){
            EventReporter.getInstance(mSearchConfig).reportEvent("checkin", dc.eventPackage);
        }
        if (null != TimeHandler)
        {
            Date now = new Date();
            // 7776000000 ms is 90 × 86,400,000 ms. A target already in the past also passes this
            // test and gets a timer.
            long targetTime = dc.getTargetTime().getTime();

            // Timed checkin only for targets within the next 90 days
            if ((targetTime) < (now.getTime() + 7776000000L))
            {
                // The cast relies on initialize() always creating TimeHandler as a
                // TargetTimeManager.
                TargetTimeCheckin timerTask = 
                        new TargetTimeCheckin(this, (TargetTimeManager)TimeHandler);
                TimeHandler.register(targetTime, timerTask);
                bTimeBasedCheckin = true;
                WPLog.d(TAG, "Timed checkin registered with details: \n"
                        + dc.toContentValues().toString());
            }
        }
        // This also covers the case where no TimeHandler exists.
        if (!bTimeBasedCheckin)
        {   // Location based checkin uses proximity alerts
            WPLog.d(TAG , "Deferred checkin location registered for alert with details: \n"
            + dc.toContentValues().toString());
            SystemAlertManager.addLocationProximityAlert(mContext, dc.getLocation());
            SystemAlertManager.registerScheduledAlarmReceiver(mContext);
        }
        WPLog.d(TAG, "Deferred checkin registerred with details: \n"
                + dc.toContentValues().toString());
    }

    /**
     * @param dc
     * @throws Throwable
     */
    public void cancelCheckin(DeferredCheckin dc) throws Throwable
    {
        // Removes only the stored record. Timers and proximity alerts armed by registerCheckin are
        // not touched here.
        WPLog.d(TAG, "Executing cancelCheckin");
        DCStore.delete(dc);
        WPLog.i(TAG, "Deferred checkin cancelled with details: \n"
                + dc.toContentValues().toString());
    }

    /**
     * @param dc
     */
    public synchronized void doCheckin(DeferredCheckin dc)
    {
        // Starts one network checkin. The outcome arrives later through RetrieverListener, which
        // calls completeCheckin or handleCheckinFailure.
        WPLog.d(TAG, "Executing doCheckin");

        try
        {
            // The IN_PROGRESS state is persisted before the request is sent.
            dc.setState(DeferredCheckin.CheckinState.IN_PROGRESS);
            DCStore.update(dc);

            // If no current location is known, the NPE lands in the catch below, which handles it
            // as a failed checkin.
            Location curLoc = LocationTimeBase.getCurrentLocation(mContext);
            String checkinUrl = 
                    BusinessSearchAPI.createLocationCheckinURL(dc.getListingId(),
                            dc.getAuthenticationToken(), curLoc.getLatitude(), 
                            curLoc.getLongitude());

            RetrieverListener wpListener = new RetrieverListener(this, dc);
            WPDataRetriever retriever = new WPDataRetriever(wpListener,
                    getContext());
            retriever.checkin(checkinUrl, wpListener);
            if (mbSupportUnitTest)
            {
                notifyCheckinState(getCheckinStateMap(CHECKIN_FAILED, dc));
            }
        }
        catch (Exception ex)
        {
            WPLog.e(TAG,
                    "Checkin failed with exception: \n" + ex.toString());
            handleCheckinFailure(dc, ex);
        }
    }
    
    /**
     * @param curLocation 
     * @param bizLocation
     * @return true if the current location is within range of the business
     */
    public boolean isCheckinPossible(Location curLocation, Location bizLocation)
    {
        return LocationTimeBase.isLocationWithinRange(
                curLocation, bizLocation);
    }

    /**
     * Each listener is bound to one checkin. userData is ignored.
     */
    private class RetrieverListener implements WPDataRetriever.WPDataRetrieverListener,
            WPDataRetriever.IAuthenticationFailureListener
    {
        DeferredCheckinManager manager;
        DeferredCheckin checkin;

        public RetrieverListener(DeferredCheckinManager mgr, DeferredCheckin dc)
        {
            manager = mgr;
            checkin = dc;
        }

        @Override
        public void retrieveDone(WPDataObject[] results, Object userData)
        {
            manager.completeCheckin(checkin, results);
        }

        @Override
        public void retrieveFailed(int errorCode, Exception e, Object userData)
        {
            manager.handleCheckinFailure(checkin, e);
        }

        @Override
        public void onAuthenticationFailure()
        {
            manager.handleCheckinFailure(checkin,
                    new AuthenticationException(
                            "Authentication Failure for token"));

        }
    }

    /**
     * Order matters here. The record is deleted before anyone is notified, so callbacks never see
     * it as stored. All callbacks share the same result map.
     */
    private synchronized void completeCheckin(DeferredCheckin dc,
            WPDataObject[] results)
    {
        WPLog.d(TAG, "Executing completeCheckin - checkin succeeded with 4sq");
        if (dc.eventPackage != null && mSearchConfig != null) {
             EventReporter.getInstance(mSearchConfig).reportEvent("arrival", dc.eventPackage);
         }
        DCStore.delete(dc);
        Map <String, Object> resultData = 
                getCheckinStateMap(CHECKIN_SUCCEEDED, dc);
        notifyCheckinState(resultData);
        
        // also update the UI for this view detail
        WPLog.d(TAG, "Executing completeCheckin - set the view state");
        String listingID = dc.getListingId();
        setUICheckinState(listingID, CheckinState.SUCCEEDED);
        if (mViewDetailCallback != null)
        {
            WPLog.d(TAG, "Executing completeCheckin - view existing, updating via callback");
            mViewDetailCallback.handleNotification(resultData);
        }
        
        // Now send/update the status bar
        StatusNotifier sn = new StatusNotifier(mContext);
        sn.sendStatusBarNotification(dc);
        WPLog.i(TAG, "Checkin successful with details: \n"
                + dc.toContentValues().toString());
    }

    private void handleCheckinFailure(DeferredCheckin dc, Exception error)
    {
        WPLog.d(TAG, "Executing handleCheckinFailure - checkin FAILED with 4sq");
        // Outside unit-test mode the checkin goes back to PENDING instead of being dropped.
        if (!mbSupportUnitTest)
        {
            dc.setState(DeferredCheckin.CheckinState.PENDING);    
            // A target time in the past makes the checkin due again
            dc.setTargetTime(
                    new Date(63072000000L));
            DCStore.update(dc);
        }

        // A null error is still reported, as "Unknown Error".
        String message;
        if (error == null)
        {
            message = "Unknown Error";
        }
        else
        {
            message = error.toString();
        }
        
        Map <String, Object> resultData =
                getCheckinStateMap(CHECKIN_FAILED, dc);
        notifyCheckinState(resultData);
        
        // also update the UI for this view detail
        WPLog.d(TAG, "Executing handleCheckinFailure - set the view state");
        String listingID = dc.getListingId();
        setUICheckinState(listingID, CheckinState.FAILED);
        if (mViewDetailCallback != null)
        {
            mViewDetailCallback.handleNotification(resultData);
        }
        
        WPLog.e(TAG, "Checkin failed with exception: \n" + message);
    }

    /** Adapted to handle listing from 4sq, where it adds the locsvc prefix
     *  and removes it when it is sent back. However, since we add it, we need 
     *  to know the original id and pass back.
     * 
     * @param checkinListingIdFromTip
     * @return the original checkin id
     */
    protected static String
            getOriginalIdFromCheckinService(String checkinListingIdFromTip)
    {
        // Strips everything up to the last colon, and only when the id starts with "locsvc:". For
        // example, "locsvc:123" becomes "123" and "locsvc:a:b" becomes "b". Null, empty and
        // unprefixed ids come back unchanged.
        int lastDelimiterPosition = -1;
        if (!TextUtils.isEmpty(checkinListingIdFromTip)
                && checkinListingIdFromTip.startsWith(CHECKIN_ID_PREFIX))
        {
            lastDelimiterPosition = checkinListingIdFromTip.lastIndexOf(":");
            // Always true once the prefix matched, since the prefix itself contains a colon.
            if (lastDelimiterPosition != -1)
            { // Found, folowing the last delimiter and get the original id,
                checkinListingIdFromTip = checkinListingIdFromTip
                        .substring(lastDelimiterPosition + 1);
            }
        }
        return checkinListingIdFromTip;
    }
    
    /**
     * Get current checkin ID from the global UI checkin state map
     * @param listingID
     *            either original ID or modified ID
     * @return the state of current checkin if it has STARTED yet; 
     *         it also defines the UI state; otherwise return null
     */
    public static CheckinState getUICheckinState(String listingID)
    {
        // The map is keyed by original id, so prefixed and unprefixed forms of the same listing
        // share one entry. A null id or an unknown listing yields null.
        CheckinState state = null;
        String origID;

        if (listingID != null)
        {
            origID =
                    DeferredCheckinManager.getOriginalIdFromCheckinService(listingID);
            WPLog.d(TAG , "Executing getUICheckinState, where ID = "
                    + listingID + ", originalID= " + origID);
            state = mCurrentUIStateMap.get(origID);
        }
        else
        {
            WPLog.d(TAG , "WARNING - Executing getUICheckinState - NULL ID passed");
        }

        return (state);
    }
    
    /**
     * @param listingID
     * @param state
     */
    public static void setUICheckinState(String listingID, CheckinState state)
    {
        String origID;
        if (listingID != null)
        {
            origID =
                    DeferredCheckinManager.getOriginalIdFromCheckinService(listingID);
            WPLog.d(TAG , "Executing getUICheckinState, where ID = "
                    + listingID + ", originalID= " + origID);
            // A null id is ignored and the map stays unchanged.
            mCurrentUIStateMap.put(origID, state);
        }
        else
        {
            WPLog.d(TAG , "WARNING - Executing setUICheckinState - NULL ID passed");
        }
    }

    public static boolean isbSupportUnitTest()
    {
        return (mbSupportUnitTest);
    }

    public static void setbSupportUnitTest(boolean bSupportUnitTest)
    {
        DeferredCheckinManager.mbSupportUnitTest = bSupportUnitTest;
    }

    /**
     * Holds a single view callback per manager. Each registration replaces the previous one, and
     * passing null clears it.
     */
    private ISimpleCallback  mViewDetailCallback = null; 

    public void registerUICallback(ISimpleCallback callback)
    {
        mViewDetailCallback = callback;
    }
    
    /**
     * @param resultData
     */
    private void notifyCheckinState(Map <String, Object> resultData)
    {
        // Callbacks must not call registerSimpleCallback from inside handleNotification. The
        // ArrayList iterator would then throw ConcurrentModificationException.
        Iterator<ISimpleCallback> iterator = CallbackList.iterator();
        while (iterator.hasNext())
        {
            ISimpleCallback sc = iterator.next();
            sc.handleNotification(resultData);
        }
    }

    /**
     * @return the notification_UITicker
     */
    public static String getNotification_UITicker()
    {
        return Notification_UITicker;
    }

    /**
     * @param notification_UITicker
     *            the notification_UITicker to set
     */
    public static void setNotification_UITicker(String notification_UITicker)
    {
        Notification_UITicker = notification_UITicker;
    }

    /**
     * @return the notification_UITitle
     */
    public static String getNotification_UITitle()
    {
        return Notification_UITitle;
    }

    /**
     * @param notification_UITitle
     *            the notification_UITitle to set
     */
    public static void setNotification_UITitle(String notification_UITitle)
    {
        Notification_UITitle = notification_UITitle;
    }

    /**
     * @return the notification_UIText
     */
    public static String getNotification_UIText()
    {
        return Notification_UIText;
    }

    /**
     * @param notification_UIText the notification_UIText to set
     */
    public static void setNotification_UIText(String notification_UIText)
    {
        Notification_UIText = notification_UIText;
    }

    /**
     * @return the notification_IconID
     */
    public static int getNotification_IconID()
    {
        return Notification_IconID;
    }

    /**
     * @param notification_IconID the notification_IconID to set
     */
    public static void setNotification_IconID(int notification_IconID)
    {
        Notification_IconID = notification_IconID;
    }

    /**
     * @param statusKey
     * @param dc
     * @return a map from the status key to the checkin
     */
    private Map<String, Object> getCheckinStateMap(String statusKey,
            DeferredCheckin dc)
    {
        // Returns a single-entry map. Any key other than SUCCEEDED or TIMEOUT is filed under
        // CHECKIN_FAILED. A null key throws.
        Map<String, Object> map = new HashMap<String, Object>();
        
        if (statusKey.equals(CHECKIN_SUCCEEDED))
        {
            map.put(CHECKIN_SUCCEEDED, dc);
        }
        else if (statusKey.equals(CHECKIN_TIMEOUT))
        {
            map.put(CHECKIN_TIMEOUT, dc);
        }
        else
        {
            map.put(CHECKIN_FAILED, dc);
        }
        return (map);
    }

    /**
     * @param dcList
     */
    public void doCheckinList(ArrayList<DeferredCheckin> dcList)
    {
        WPLog.d(TAG, "Executing doCheckinList");
        // Runs in list order through the static manager. Each doCheckin holds that manager's lock.
        Iterator<DeferredCheckin> iterator = dcList.iterator();
        while (iterator.hasNext())
        {
            DeferredCheckin dc = iterator.next();
            DCManager.doCheckin(dc);
        }
    }

    /**
     * @return the dCStore
     */
    public DeferredCheckinStore getDataStore()
    {
        return DCStore;
    }

    /**
     * @return the mContext
     */
    public Context getContext()
    {
        return mContext;
    }

    /**
     * @return the prefs
     */
    public WPLibPreferenceUtil getPrefs()
    {
        return prefs;
    }

    /** register a callback to MessageHandler 
     * 
     */
    public void registerSimpleCallback(ISimpleCallback callback)
    {
        // Duplicates are detected with equals() and skipped. The list is static, so callbacks
        // outlive any one manager instance.
        if (!CallbackList.contains(callback))
        {
            CallbackList.add(callback);
        }
    }

}
