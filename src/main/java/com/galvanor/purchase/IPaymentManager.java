/*
 * A billing back end that reports support through ResponseHandler's observers instead of a return
 * value, and is released with close.
 */
package com.galvanor.purchase;

/**
 * An in-app billing service.
 */
public interface IPaymentManager
{
    /**
     * Asks whether billing of the type ("subs" for subscriptions) is supported; the answer reaches
     * the observers of ResponseHandler.
     *
     * @return false when the question could not be asked
     */
    public boolean checkBillingSupported(String type);

    public void close();
}
