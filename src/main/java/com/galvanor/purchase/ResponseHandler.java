/*
 * Keeps one process-wide list of status observers and passes each billing-support answer to all of
 * them.
 */
package com.galvanor.purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the billing services' answers to the observers registered for them.
 */
public class ResponseHandler
{
    private static final List<IPaymentManagerStatusObserver> mObservers = new ArrayList<IPaymentManagerStatusObserver>();

    /**
     * Adding an observer that is already in the list (compared by equals) is ignored, so each
     * observer is called once per answer.
     */
    public static synchronized void register(IPaymentManagerStatusObserver observer)
    {
        if (!mObservers.contains(observer))
        {
            mObservers.add(observer);
        }
    }

    /** Tells every observer whether the manager supports billing of the type. */
    public static synchronized void checkBillingSupportedResponse(IPaymentManager manager, boolean supported, String type)
    {
        // Observers run in registration order on the calling thread while the class lock is held.
        for (IPaymentManagerStatusObserver observer : mObservers)
        {
            observer.onBillingSupported(manager, supported, type);
        }
    }
}
