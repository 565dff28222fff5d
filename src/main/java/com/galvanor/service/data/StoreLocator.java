package com.galvanor.service.data;

import com.galvanor.service.v2.data.WPStoreLocator;

/**
 * The store locator's nearest neighborhood and its chains by category.
 */
public class StoreLocator extends WPStoreLocator
{
}
