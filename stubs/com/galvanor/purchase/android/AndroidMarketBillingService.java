/*
 * Stand-in of the Android Market in-app billing service, which is not rebuilt here. It answers
 * unpaid: billing is not supported, so no payment manager ever works.
 */
package com.galvanor.purchase.android;

import android.content.Context;

import com.galvanor.purchase.IPaymentManager;
import com.galvanor.purchase.ResponseHandler;

public class AndroidMarketBillingService implements IPaymentManager
{
    private Context mContext;

    public boolean isContextSet()
    {
        return mContext != null;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    @Override
    public boolean checkBillingSupported(String type)
    {
        ResponseHandler.checkBillingSupportedResponse(this, false, type);
        return false;
    }

    public void unbind()
    {
        mContext = null;
    }

    @Override
    public void close()
    {
    }
}
