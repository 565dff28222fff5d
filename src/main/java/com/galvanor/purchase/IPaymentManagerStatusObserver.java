/*
 * Receives, together with the asking manager and the billing type, whether billing is supported.
 */
package com.galvanor.purchase;

/**
 * Is told whether a payment manager supports billing.
 */
public interface IPaymentManagerStatusObserver
{
    public void onBillingSupported(IPaymentManager inAppPaymentManager, boolean supported, String type);
}
