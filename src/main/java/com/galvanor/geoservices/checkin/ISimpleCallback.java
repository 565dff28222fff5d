/*
 * Delivers a check-in outcome as a map keyed by outcome name. It also names the class that
 * registered, so registrations can be told apart.
 */
package com.galvanor.geoservices.checkin;

import java.util.Map;

/**
 * Receives the outcome of a check-in, such as CHECKIN_SUCCEEDED mapped to its DeferredCheckin.
 */
public interface ISimpleCallback
{
    public void handleNotification(Map<String, Object> data);

    /** @return the name of the class that registered the callback */
    public String getOwnerClass();
}
