/*
 * Collects ContentProviderOperations and applies them through one ContentResolver.applyBatch call
 * for a given authority. Callers add operations, may check size, then call execute, which empties
 * the list afterwards so the same object can gather the next batch.
 */
package com.galvanor.data;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.galvanor.util.WPLog;

import java.util.ArrayList;

/*
A thin utility class to make it easier to create batches of ContentProviderOperation's
 */
public class WPProviderOperationsBatch {

    private final String TAG = "WPProviderOperationsBatch";

    /**
     * Created in the constructor and reused across execute calls.
     */
    ArrayList<ContentProviderOperation> mOperations = null;

    public WPProviderOperationsBatch(){
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    public int size(){
        return mOperations.size();
    }

    public void add(ContentProviderOperation op){
        mOperations.add(op);
    }

    /**
     * An empty batch returns without touching the resolver. Failures are logged and not rethrown,
     * and the list is cleared in every case that reaches the try, so operations of a failed batch
     * are dropped rather than kept for another attempt.
     */
    public void execute(Context context, String authority) {
        if (mOperations.size() == 0){
            return;
        }
        WPLog.d(TAG, "applying batch size = " + mOperations.size());
        try {
            context.getContentResolver().applyBatch(authority, mOperations);
        } catch (OperationApplicationException e) {
            WPLog.e(TAG, e.toString());
            e.printStackTrace();
        } catch (RemoteException e) {
            WPLog.e(TAG, e.toString());
        }
        mOperations.clear();
    }


}
