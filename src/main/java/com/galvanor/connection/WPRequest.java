/*
 * Runs one GET or POST over HttpURLConnection on a new thread and keeps the response body for the
 * listener to read. send() performs the exchange and stores the body. process() turns the status
 * or the exception into a single failure value. notifyListener() posts the outcome to the main
 * looper. cancelRequest() may be called from any thread: it sets a volatile flag that the posted
 * callback checks and disconnects the live connection. Type, user data and POST parameters have to
 * be set before process(), because the worker thread reads them.
 */
package com.galvanor.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.galvanor.util.WPLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * One HTTP request. process() returns at once: the request runs on a thread of its own, and its
 * listener gets one callback on the main looper, requestDone for a 2xx answer and requestFailed
 * for any other answer or a failed connection, or none once the request is cancelled.
 */
public class WPRequest
{
    private static final String TAG = "WPRequest";

    public enum HttpRequestMethod
    {
        GET, POST
    }

    public interface WPRequestListener
    {
        public void requestDone(WPRequest request);

        public void requestFailed(WPRequest request, Exception exception);
    }

    private final WPRequestListener mListener;
    private final String mUrl;
    private final HttpRequestMethod mMethod;
    private Object mUserData;
    private Integer mRequestType;
    private List<NameValuePair> mPostParams;
    private byte[] mResult;
    /**
     * Both fields are volatile because cancelRequest runs on another thread than send().
     */
    private volatile boolean mCancelled;
    private volatile HttpURLConnection mConnection;

    public WPRequest(WPRequestListener listener, String url)
    {
        this(listener, url, HttpRequestMethod.GET, null);
    }

    public WPRequest(WPRequestListener listener, String url, HttpRequestMethod method, Object userData)
    {
        mListener = listener;
        mUrl = url;
        mMethod = method;
        mUserData = userData;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setRequestType(Integer requestType)
    {
        mRequestType = requestType;
    }

    public Integer getRequestType()
    {
        return mRequestType;
    }

    public void setUserData(Object userData)
    {
        mUserData = userData;
    }

    public Object getUserData()
    {
        return mUserData;
    }

    /**
     * The parameters are sent form-encoded as the body of a POST.
     */
    public void setPostParams(List<NameValuePair> postParams)
    {
        mPostParams = postParams;
    }

    public byte[] getResultBytes()
    {
        return mResult;
    }

    public int bytesRead()
    {
        return mResult == null ? 0 : mResult.length;
    }

    public String getResultsAsString()
    {
        try
        {
            // UnsupportedEncodingException is an IOException, so this catch covers it. The result
            // is null when no body was read.
            return mResult == null ? null : new String(mResult, "UTF-8");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public void process()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Exception failure = null;
                try
                {
                    int status = send();
                    // Only 200 to 299 count as success. Example: 204 / 100 is 2, so it passes; 304
                    // / 100 is 3, so it fails.
                    if (status / 100 != 2)
                    {
                        failure = new IOException("HTTP status " + status + " for " + mUrl);
                    }
                }
                catch (Exception e)
                {
                    failure = e;
                }
                notifyListener(failure);
            }
        }, TAG).start();
    }

    private int send() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        mConnection = connection;
        try
        {
            connection.setRequestMethod(mMethod.name());
            if (mMethod == HttpRequestMethod.POST)
            {
                // With no parameters the POST body is empty. Otherwise the pairs are joined
                // form-encoded, for example a=1 and b="x y" become "a=1&b=x+y".
                byte[] body = (mPostParams == null ? "" : URLEncodedUtils.format(mPostParams, "UTF-8")).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Answers of 400 and above are read from the error stream, which can be null. In that
            // case the result stays an empty array instead of null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1)
                {
                    result.write(buffer, 0, length);
                }
                in.close();
            }
            // The body is kept even for a non-2xx status, so requestFailed can still read the
            // error text through getResultBytes.
            mResult = result.toByteArray();
            return status;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void notifyListener(final Exception failure)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                // Checked on the main looper, so a cancel issued before the callback runs
                // suppresses it. This holds even when the disconnect had already made send()
                // throw.
                if (mCancelled)
                {
                    return;
                }
                if (failure == null)
                {
                    mListener.requestDone(WPRequest.this);
                }
                else
                {
                    WPLog.d(TAG, "request failed: " + failure);
                    mListener.requestFailed(WPRequest.this, failure);
                }
            }
        });
    }

    /**
     * Stops the request; its listener is not called.
     */
    public void cancelRequest()
    {
        mCancelled = true;
        // The field is copied to a local first, so send() cannot swap it between the null check
        // and the disconnect. Before send() opens a connection there is nothing to disconnect; the
        // request still runs, but only the flag silences it.
        HttpURLConnection connection = mConnection;
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    public static boolean isOnline(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check alone
        // reports offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
