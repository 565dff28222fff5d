/*
 * Defines the callbacks through which a search reports how it ended: a list of results on success,
 * an int error code plus an exception that may be null on failure, or a list of Result choices
 * when the user must narrow the query. ServiceBase passes ERROR_CACHE_MISS,
 * ERROR_REQUEST_IN_PROGRESS, ERROR_NETWORK_UNAVAIALABLE and ERROR_SERVICE_UNAVAILABLE to its
 * subclasses' notifyFailure.
 */
package com.galvanor.service;

import com.galvanor.service.data.Result;

import java.util.ArrayList;

/**
 * For receiving data when a search finishes.
 */
public interface SearchListener<E>
{
	/**
	 * Error codes run from 0 to 12 and share the int space with REFINEMENT_AMBIGUOUS_LOCATION,
	 * which is also 0. A number therefore only has meaning together with the callback that
	 * delivered it.
	 */
	public static final int ERROR_NETWORK_UNAVAIALABLE = 0;
	public static final int ERROR_SERVICE_UNAVAILABLE = 1;
	public static final int ERROR_UNKNOWN_SERVER_ERROR = 2;
	public static final int ERROR_INVALID_DATA_RECEIVED = 3;
	public static final int ERROR_UNKNOWN_LOCATION = 4;
	public static final int ERROR_CHECKIN = 5;
	public static final int ERROR_UNAUTHORIZED_ACCESS = 6;
	public static final int ERROR_REQUEST_IN_PROGRESS = 7;
	public static final int ERROR_NAME_TOO_SHORT = 8;
	public static final int ERROR_MISSING_LAST_NAME = 9;
	public static final int ERROR_INSUFFICIENT_PARAMETERS = 10;
	public static final int ERROR_INVALID_PHONE = 11;
	public static final int ERROR_CACHE_MISS = 12;

	//  Refinement required due to an ambiguous location
	public static final int REFINEMENT_AMBIGUOUS_LOCATION = 0;


	/**
	 * Called when a search has finished successfully
	 * @param results The search results
	 */
	public void searchSucceeded(ArrayList<E> results);

	/**
	 * Called when a search has failed.
	 * @param errorCode The error code that resulted from the failure
	 * @param exception The exception associated with the failure. (Can be null) 
	 */
	public void searchFailed(int errorCode, Exception exception);

	/**
	 * Called when a search cannot be completed without some refinement from the user
	 * @param refinements An array of refinements to choose from.
	 * @param refinementDirective The kind of refinement required.
	 */
	public void searchRequiresRefinement(ArrayList<Result> refinements, int refinementDirective);
}
