/*
 * One identity, whose spec names the id's type and its target.
 */
package com.galvanor.share;

/**
 * One signed-in identity of a session.
 */
public class SessionInfo
{
    public Spec spec;

    public static class Spec
    {
        public IdType idType;
        public String target;
    }
}
