/*
 * A session's spec can name only one kind of id: a phone number.
 */
package com.galvanor.share;

/**
 * What a session's id is.
 */
public enum IdType
{
    phone
}
