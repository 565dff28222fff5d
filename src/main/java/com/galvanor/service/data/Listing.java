/*
 * Converts a person or business listing between JSON and fields, extending ListingBase with a
 * short ID, type, people, provider, business details and previous addresses. fromJSON lets the
 * superclass read first, then gathers the top-level street, city, state, zip and country keys into
 * an Address and builds the Person and Address arrays. toJSON mirrors this and writes the address
 * parts back as top-level keys, so a round trip keeps that flat layout. CREATOR rebuilds a listing
 * from a Parcel through the superclass constructor. The remaining helpers pick primary entries and
 * display strings from the parsed data.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvanor.util.WPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listing is the information returned about a person or business.
 */
public class Listing extends ListingBase {
	
	//values of a listing type
	public static final String LISTING_TYPE_HOME = "home";
	public static final String LISTING_TYPE_WORK = "work";
	
	//values of a listing rank
	public static final String LISTING_RANK_PRIMARY = "primary";
	/**
	 * getPrimaryPerson and getPrimaryPhone compare against LISTING_RANK_PRIMARY ignoring case,
	 * while getHouseholdMemberString compares against LISTING_RANK_SECONDARY case-sensitively.
	 */
	public static final String LISTING_RANK_SECONDARY = "secondary";
	
	public String shortId;
	public String type;
	/**
	 * Null when the JSON had no people array, which isBusinessLisitng and the helpers treat the
	 * same as an empty array.
	 */
	public Person[] people; 
	public String provider; //provider of this listing 
	/**
	 * businessRank and businessName come from the nested business object and stay null when that
	 * object is absent.
	 */
	public String businessRank; 
	public String businessName;
	/**
	 * Null when the JSON had no previous_locations array; toJSON then omits the key.
	 */
	public Address[] previousLocations;

	/**
	 * Creates a blank listing object.
	 */
	public Listing() {}
	
	/**
	 * Recreates a listing object from a Parcel built from a listing object.
	 * @param in the parcel created from a listing object
	 * @throws JSONException
	 */
	public Listing(Parcel in) throws JSONException
	{
		// All reading from the parcel is delegated to the superclass constructor.
		super(in);
	}
	
	@Override
	public void fromJSON(JSONObject object) throws JSONException {
		
		// The superclass fields are read first; address and uid are then overwritten here from the
		// top-level keys.
		super.fromJSON(object);
		
        address = new Address();
        // A null default makes a missing key produce null rather than an empty string.
        address.street = object.optString("street", null);
        address.city = object.optString("city", null);
        address.state = object.optString("state", null);
        address.zip = object.optString("zip", null);
        address.country = object.optString("country", null);

        
        // An address whose five parts are all empty is discarded, so address != null means at
        // least one part is present; e.g. JSON with only a zip keeps the address.
        if (TextUtils.isEmpty(address.street) &&
        	TextUtils.isEmpty(address.city) && 
        	TextUtils.isEmpty(address.state) && 
        	TextUtils.isEmpty(address.zip) && 
        	TextUtils.isEmpty(address.country)) {
        	address = null;
        }
        
        
        shortId = object.optString("short_id", null);
        type = object.optString("type", null);
        // uid is re-read at the top level, replacing any value the superclass parse may have set.
        uid = object.optString("uid", null);
        

        JSONArray peopleArray = object.optJSONArray("people");
        if (peopleArray != null) {
        	// The array is sized from the JSON length, and getJSONObject throws JSONException if
        	// an element is not an object, which aborts the whole parse.
        	people = new Person[peopleArray.length()];
        	for (int i=0 ; i < peopleArray.length() ; i++) {
        		JSONObject personJSON = peopleArray.getJSONObject(i);
        		Person person = new Person();
        		person.fromJSON(personJSON);
        		people[i] = person;
        	}
        }
        
        provider = object.optString("provider", null);
        
        // A business object lacking business_name or rank leaves that field null.
        JSONObject businessObj = object.optJSONObject("business");
        if (businessObj != null) {
        	businessName = businessObj.optString("business_name", null);
        	businessRank = businessObj.optString("rank", null);
        }
        
        JSONArray previousLocArray = object.optJSONArray("previous_locations");if (previousLocArray != null) {
        	previousLocations = new Address[previousLocArray.length()];
        	for (int i=0; i< previousLocArray.length(); i++) {
        		JSONObject addressObj = previousLocArray.getJSONObject(i);
        		Address addr = new Address();
        		addr.fromJSON(addressObj);
        		previousLocations[i] = addr;
        	}
        }
        
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		// putOpt skips null values, so absent fields are omitted instead of written as JSON null,
		// and fromJSON reads them back as null.
		JSONObject obj = super.toJSON();
		
		  if(address != null) {
			  obj.putOpt("street", address.street);
			  obj.putOpt("city", address.city);
			  obj.putOpt("state", address.state);
			  obj.putOpt("zip", address.zip);
			  obj.putOpt("country", address.country);
		  }
		  
		  obj.putOpt("short_id", shortId);
		  obj.putOpt("type", type);
		  obj.putOpt("uid", uid);
		
		  if(previousLocations != null) {
			  JSONArray prevLocationArray = new JSONArray();
			  for(int i = 0; i < previousLocations.length; ++i) {
				  prevLocationArray.put(previousLocations[i].toJSON());
			  }
			  obj.put("previous_locations", prevLocationArray);
		  }
		
		// People are serialised through Person.toJSON in array order, so indices survive a round
		// trip.
		if (people != null) {
			JSONArray peopleArray = new JSONArray();
			for (int i = 0 ; i < people.length ; i++) {
				peopleArray.put(people[i].toJSON());
			}
			obj.put("people", peopleArray);
			
		}
		
		  obj.putOpt("provider", provider);
		  
		  // The business object is written only when at least one of its fields is set, matching
		  // fromJSON, which leaves both null when the object is missing.
		  if (businessName != null || businessRank != null) {
			  JSONObject businessObj = new JSONObject();
			  businessObj.putOpt("business_name", businessName);
			  businessObj.putOpt("rank", businessRank);
			  obj.put("business", businessObj);
		  }
		
        return obj;
	}
	
	/**
	 * createFromParcel returns null instead of throwing when parsing fails, so callers must be
	 * ready for a null listing.
	 */
	public static final Parcelable.Creator<Listing> CREATOR = new Parcelable.Creator<Listing>() {
		
		@Override
		public Listing createFromParcel(Parcel source) {
			Listing newListing = null;
			try {
				newListing = new Listing(source);
			} catch (JSONException e) {
				WPLog.e("PARCELABLE", "error constructing from Parcel", e);
			}
			return newListing;
		}
		
		@Override
		public Listing[] newArray(int size) {
			return new Listing[size];
		}
	};
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		// Empty or null string fields are skipped, except provider, which is always printed and
		// can show as "null".
		if (!TextUtils.isEmpty(shortId)) {
			result.append("short_id: " + shortId + "\n");
		}

		if (!TextUtils.isEmpty(type)) {
			result.append("type: " + type + "\n");
		}

		if (!TextUtils.isEmpty(displayName)) {
			result.append("displayname: " + displayName + "\n");
		}

		if (!TextUtils.isEmpty(uid)) {
			result.append("uid: " + uid + " \n");
		}

		// Nested objects are numbered from 0 by their array index.
		if (people != null) {
			result.append("--- people ---" + "\n");
			for (int i = 0 ; i < people.length ; i++) {
				result.append("--- person #" + i + " ---\n");
				result.append(people[i].toString() + "\n");
			}
		}

		result.append("provider: " + provider + "\n");

		if (phones != null) {
			result.append("--- phones ---" + "\n");
			for (int i = 0 ; i < phones.length ; i++) {
				result.append("--- phones #" + i + " ---\n");
				result.append(phones[i].toString() + "\n");
			}
		}

		if (address != null) {
			result.append("--- address ---" + "\n");
			result.append(address.toString() + "\n");
		}
		
		if (previousLocations != null) {
			result.append("--- previous_locations ---" + "\n");
			for (int i = 0; i < previousLocations.length; ++i) {
				result.append("--- previous location #" + i + " ---\n");
				result.append(previousLocations[i].toString() + "\n");
			}
		}

		if (geoData != null) {
			result.append("--- geodata ---" + "\n");
			result.append(geoData.toString() + "\n");
		}

		if (!TextUtils.isEmpty(businessName)) {
			result.append("business_name: " + businessName + "\n");
		}

		if (!TextUtils.isEmpty(businessRank)) {
			result.append("rank: " + businessRank + "\n");
		}

		return result.toString();		
	}
	

	/**
	 * Returns the string to be used by UI in the default case when no user data
	 * has been supplied.
	 * 
	 * @param defaultName a string to return if there is no name can be found in this
	 *                    listing object
	 *
	 * @return a usable string for a name for display in a UI
	 * 
	 */
	@Override
	public String getNameForDisplay(String defaultName) {
		// The order of preference is displayName, then businessName, then defaultName, and an
		// empty defaultName becomes null. Example: empty displayName, businessName "Corner Cafe"
		// and default "Unknown" give "Corner Cafe"; all empty with default "" gives null.
		String nameToDisplay = defaultName;
		if (!TextUtils.isEmpty(displayName)) {
			nameToDisplay = displayName;
		} else if (!TextUtils.isEmpty(businessName)) {
			nameToDisplay = businessName;
		} else if (TextUtils.isEmpty(defaultName)) {
			nameToDisplay = null;
		}
		return nameToDisplay;
	}


	/**
	 * Retrieves the primary person in the listing
	 * @return the primary person in the listing
	 * if a primary person can be found.
	 */
	public Person getPrimaryPerson() {
		// Returns the first person whose rank equals "primary" in any case; a null rank never
		// matches, and the result is null when people is null, empty or has no primary.
		Person primaryPerson = null;
		if (people != null && people.length > 0) {
			for (Person person : people) {
				if (LISTING_RANK_PRIMARY.equalsIgnoreCase(person.rank)) {
					primaryPerson = person;
					break;
				}
			}
		}
		return primaryPerson;
	}

	/**
	 * Retrieves the primary phone in the listing
	 * @return the primary phone in the listing
	 * if a primary phone can be found.
	 */
	public Phone getPrimaryPhone() {
		// Same rule as getPrimaryPerson, applied to the inherited phones array.
		Phone primaryPhone = null;
		if (phones != null && phones.length > 0) {
			for (Phone phone : phones) {
				if (LISTING_RANK_PRIMARY.equalsIgnoreCase(phone.rank)) {
					primaryPhone = phone;
					break;
				}
			}
		}
		return primaryPhone;
	}


	/**
	 * Retrieves a string containing the secondary people in the listing
	 * 
	 * @return the full name of the secondary household members of the listing
	 * if they can be found, an empty string otherwise. The names are separated
	 * by commas if more than one household member is found.
	 */
	public String getHouseholdMemberString() {
		// Joins members whose rank is exactly "secondary", separated by ", ". Each available name
		// part is followed by a space, except the last name. Example: F1 L1 and a member with only
		// first name F2 give "F1 L1, F2 " with a trailing space. A member with no names still
		// counts, which can produce adjacent separators.
		StringBuffer householdMembers = new StringBuffer("");
		int householdMembersFound = 0;
		if (people != null && people.length > 0) {
			for (Person person : people) {
				if ((person.rank != null) && person.rank.equals(LISTING_RANK_SECONDARY)) {
					if (householdMembersFound > 0) {
						householdMembers.append(", ");
					}
					if (!TextUtils.isEmpty(person.firstName)) {
						householdMembers.append(person.firstName);
						householdMembers.append(" ");
					}
					if (!TextUtils.isEmpty(person.middleName)) {
						householdMembers.append(person.middleName);
						householdMembers.append(" ");
					}
					if (!TextUtils.isEmpty(person.lastName)) {
						householdMembers.append(person.lastName);
					}
					householdMembersFound++;
				}
			}
		}
		return householdMembers.toString();
	}


	/**
	 * Determines whether or not this listing represents business
	 * @return true if it does not represent a person and has a business name
	 *         false otherwise.
	 */
	public boolean isBusinessLisitng() {
		// A listing with any people is never treated as a business, even if it has a business
		// name.
		return (((people == null) || (people.length == 0)) && !TextUtils.isEmpty(businessName));
	}

	/**
	 * Determines whether the listing has neither a display name nor a business name.
	 * @return true if it does not represent a person or a business
	 *         false otherwise.
	 */
	public boolean isUnidentified() {
	        // Both names must be null or empty; phones, address and people are not considered.
	        return TextUtils.isEmpty(displayName) && TextUtils.isEmpty(businessName);
	}

}
