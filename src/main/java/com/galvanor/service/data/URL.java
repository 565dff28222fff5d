package com.galvanor.service.data;

import com.galvanor.service.v2.data.WPURL;

/**
 * A link (its href and name) in the v1 data.
 */
public class URL extends WPURL
{
}
