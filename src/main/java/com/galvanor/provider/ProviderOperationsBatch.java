package com.galvanor.provider;

import com.galvanor.data.WPProviderOperationsBatch;

/**
 * The library's name for a batch of content provider operations.
 */
public class ProviderOperationsBatch extends WPProviderOperationsBatch
{
}
