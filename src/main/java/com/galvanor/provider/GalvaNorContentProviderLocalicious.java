/*
 * An empty subclass that inherits GalvaNorContentProvider's behavior unchanged.
 */
package com.galvanor.provider;

public class GalvaNorContentProviderLocalicious extends GalvaNorContentProvider {
}
