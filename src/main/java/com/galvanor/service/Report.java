package com.galvanor.service;

import android.text.TextUtils;

import com.galvanor.service.data.ReportResult;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used to report data such as custom events, application exceptions and client messages to the server.
 * The results are returned to the given SearchListener.
 */
public class Report extends ServiceBase
{
    private static final String TAG = "Report";

    /**
     * Cache types for this service are 300 + request type, i.e. 301 to 303. No caching policies
     * are registered here.
     */
    private static final int TYPE_REPORT_EVENT = 1;
    private static final int TYPE_REPORT_EXCEPTION = 2;
    private static final int TYPE_REPORT_MESSAGE = 3;

    private static final String API_REPORT_EVENT = "events/new/";
    private static final String API_EXCEPTION = "clients/exception";
    private static final String API_MESSAGE = "clients/message";

    private static final String KEY_EVENT_TYPE = "type";
    private static final String KEY_EVENT_DATA = "event_data";
    private static final String KEY_MESSAGE_TYPE = "message_type";
    private static final String KEY_MESSAGE = "message";

    private static final int REPORT_CACHE_BASE = 300;

    private SearchListener<ReportResult> mReportListener;


	/**
	 * Constructor
	 */
	public Report(SearchConfig config)
	{
		super(config);

        addSecurityKeys();

        setCacheBase(REPORT_CACHE_BASE);
    }
	
	/**
	 * Reports custom events or analytics information to the server
	 * 
	 * @param listener				SearchListener<ReportResult> to handle callback events from the request
	 * @param eventType				Event type to be reported (string with generally descriptive, short meaning)
	 * @param eventPackage			Event data package to be reported, formatted as a string (JSON or other)
	 */
	public void reportEvent(SearchListener<ReportResult> listener, String eventType, String eventPackage)
	throws IllegalArgumentException
	{
		WPLog.d(TAG, "reportEvent()");
		
		if (listener == null)
			throw new IllegalArgumentException("SearchListener<ReportResult> required.");
		
		// The listener is stored before the arguments are checked, so a rejected call still
		// replaces it.
		mReportListener = listener;

        HashMap<String, String> params = new HashMap<String, String>(8);
		params = addCommonParams(params);

        if (TextUtils.isEmpty(eventType))
			throw new IllegalArgumentException("No event type string provided.");

        params.put(KEY_EVENT_TYPE, eventType);

        if (TextUtils.isEmpty(eventPackage))
			throw new IllegalArgumentException("No event eventPackage provided.");
		
		List<NameValuePair> eventPackageData = new ArrayList<NameValuePair>(1);
        // The package is wrapped in brackets, so a JSON object such as {"a":1} is sent as the
        // one-element array [{"a":1}].
        eventPackageData.add(new BasicNameValuePair(KEY_EVENT_DATA, "[" + eventPackage + "]"));

        String apiUrl = createUrl(API_REPORT_EVENT, params);
        WPLog.d(TAG, "reportEvent(" + apiUrl + ")");

        makePOSTRequest(apiUrl, TYPE_REPORT_EVENT, eventPackageData);
	}

	/**
	 * Reports an application exception to the server
	 * 
	 * @param listener				SearchListener<ReportResult> to handle callback events from the request
	 * @param exceptionData			Exception data to be reported
	 */
	public void reportException(SearchListener<ReportResult> listener, List<NameValuePair> exceptionData)
	throws IllegalArgumentException
	{
		WPLog.d(TAG, "reportException()");
		
		if (listener == null)
			throw new IllegalArgumentException("SearchListener<ReportResult> required.");
		
		mReportListener = listener;

        HashMap<String, String> params = new HashMap<String, String>(9);
        params = addCommonParams(params);

        // Only null is rejected; an empty list is posted as is.
        if (exceptionData == null)
			throw new IllegalArgumentException("Exception data required to report exception.");

        String apiUrl = createUrl(API_EXCEPTION, params);
        WPLog.d(TAG, "reportException(" + apiUrl + ")");

        makePOSTRequest(apiUrl, TYPE_REPORT_EXCEPTION, exceptionData);
	}

	/**
	 *  Reports a client message to the server.
     *
	 * @param listener            SearchListener<ReportResult> to handle callback events from the request
     * @param messageType         The type string for categorizing this message
	 * @param message             Message string
	 */
	public void reportClientMessage(SearchListener<ReportResult> listener, String messageType, String message)
	throws IllegalArgumentException
	{
		WPLog.d(TAG, "reportClientMessage()");
		
		if (listener == null)
			throw new IllegalArgumentException("SearchListener<ReportResult> required.");
		
		mReportListener = listener;

        // Checked before addCommonParams, unlike the other report methods. The listener has still
        // been replaced.
        if (TextUtils.isEmpty(messageType))
			throw new IllegalArgumentException("No message type string provided.");

        if (TextUtils.isEmpty(message))
			throw new IllegalArgumentException("No event eventPackage provided.");

        HashMap<String, String> params = new HashMap<String, String>(8);
		params = addCommonParams(params);

        List<NameValuePair> messageData = new ArrayList<NameValuePair>(2);
        messageData.add(new BasicNameValuePair(KEY_MESSAGE_TYPE, messageType));
        messageData.add(new BasicNameValuePair(KEY_MESSAGE, message));

        String apiUrl = createUrl(API_MESSAGE, params);
        WPLog.d(TAG, "reportClientMessage(" + apiUrl + ")");

        makePOSTRequest(apiUrl, TYPE_REPORT_MESSAGE, messageData);
	}

    /**
     * Only these four common parameter names are passed to setSecurityKeys. Event type and message
     * fields are not among them.
     */
    private void addSecurityKeys()
    {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(KEY_CLIENT_ID);
        keys.add(KEY_DEVICE_ID);
        keys.add(KEY_NONCE);
        keys.add(KEY_API_VERSION);
        setSecurityKeys(keys);
    }

	/**
     * Process received results from the server
	 * 
	 * Inherited implementation from base class, which calls this function upon receipt of
	 * a response from the server.  Based on the request type, calls the appropriate parsing
	 * method(s) for handling of the result.
	 * 
	 * @param jsonResults			The results from the server, in JSONString format
	 * @param requestType			The type of request that originated the response
     * @return boolean              True if results were processed without errors, false if errors were detected
	 */
	@Override
	public boolean processResults(String jsonResults, int requestType, boolean cacheHit)
	{
        boolean success = false;

        WPLog.d(TAG, "processResults(" + requestType + ")");

        try
        {
            JSONObject object = (JSONObject)(new JSONTokener(jsonResults)).nextValue();
            JSONObject result = object.getJSONObject("result");

            String type = result.getString("type");

            if (type.equals("success"))
            {
                success = true;
                switch (requestType)
                {
                    case TYPE_REPORT_EVENT:
                    case TYPE_REPORT_EXCEPTION:
                    case TYPE_REPORT_MESSAGE:
                        // Every success response reaches the listener as a one-element list.
                        processReport(object);
                        break;
                    // An unknown type still returns true, but no listener is called.
                    default:
                        WPLog.d(TAG, "unknown request type passed: " + requestType);
                        break;
                }
            }
            else
            {
                String code = result.getString("code");
                // Server-side failures are reported as code 2 and parse failures as code 3.
                // PeopleSearch uses 2 for both.
                notifyFailure(requestType, SearchListener.ERROR_UNKNOWN_SERVER_ERROR, new Exception("Server result: " + code));
            }
        }
        catch (Exception e)
        {
            WPLog.d(TAG, "Processing results failed: " + e.toString());
            e.printStackTrace();

            notifyFailure(requestType, SearchListener.ERROR_INVALID_DATA_RECEIVED, e);
            success = false;
        }

        return success;
	}

	/**
	 * Parses data from an report response
	 * 
	 * @param object			JSON Object containing parsed response from the server
	 * @throws JSONException	if parsing the response fails for any reason
	 */
	private void processReport(JSONObject object) throws JSONException
	{
		ArrayList<ReportResult> results = new ArrayList<ReportResult>();
		ReportResult reportResult = new ReportResult();
		reportResult.fromJSON(object);
		results.add(reportResult);
		
		mReportListener.searchSucceeded(results);
	}

    /**
     * Public here, and a requestType outside 1 to 3 produces no callback at all.
     */
    @Override
    public void notifyFailure(int requestType, int errorCode, Exception exception)
    {
        switch (requestType)
        {
            case TYPE_REPORT_EVENT:
            case TYPE_REPORT_EXCEPTION:
            case TYPE_REPORT_MESSAGE:
                mReportListener.searchFailed(errorCode, exception);
                break;
        }
    }

}
