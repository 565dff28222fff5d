/*
 * Joins a provider's name and that provider's own id into one id string, so ids from different
 * providers don't collide.
 */
package com.galvanor.share;

/**
 * Ids of objects known to a provider.
 */
public class WPObject
{
    /** @return the provider and the provider's id, as "provider:id" */
    public static String getId(String provider, String id)
    {
        return provider + ":" + id;
    }
}
