package com.galvanor.service.data;

import com.galvanor.service.v2.data.WPCheckin;

/**
 * The answer to a check-in.
 */
public class Checkin extends WPCheckin
{
}
