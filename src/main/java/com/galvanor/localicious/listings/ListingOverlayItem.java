/*
 * Wraps a business listing as a map marker, turning degree coordinates into the integer
 * microdegree form by multiplying by 1e6 and truncating, e.g. 37.4219 becomes 37421900. A chain is
 * placed at its nearest listing and flagged so the balloon treats it as a chain.
 */
package com.galvanor.localicious.listings;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.galvanor.service.data.BusinessChain;
import com.galvanor.service.data.BusinessListing;

public class ListingOverlayItem extends OverlayItem {

	private BusinessListing mListing;
	private Boolean mTypeChain;

	public ListingOverlayItem(BusinessListing listing) {
		super(new GeoPoint((int) (listing.geoData.latitude * 1e6),
				(int) (listing.geoData.longitude * 1e6)), listing.displayName,
				null);
		mListing = listing;
		mTypeChain = false;
	}

	public ListingOverlayItem(BusinessChain chain) {
		super(new GeoPoint(
				(int) (chain.nearestListing.geoData.latitude * 1e6),
				(int) (chain.nearestListing.geoData.longitude * 1e6)),
				chain.nearestListing.displayName, null);
		mListing = chain.nearestListing;
		mTypeChain = true;
	}

	public BusinessListing getListing() {
		return mListing;
	}

	/**
	 * Never null, as both constructors set the flag.
	 */
	public Boolean isBusinessChain() {
		return mTypeChain;
	}
}
