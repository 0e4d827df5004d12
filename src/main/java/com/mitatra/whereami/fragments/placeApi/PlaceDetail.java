/*
 * Mutable holder for one place record: types and name, photo URL and reference, formatted address,
 * URL, website, phone, rating, float coordinates and a loaded flag. The constructor fills every
 * field except the flag, which starts false and changes only through setIsLoaded. Every other
 * member is a plain getter or setter with no validation, so null or out-of-range values are stored
 * as given.
 */
package com.mitatra.whereami.fragments.placeApi;

public final class PlaceDetail {

    // NormalBasic
    private String mTypes;
    private String mName;

    // Advanced
    private String mPhotoUrl;
    private String mReference;

    // With Detail Resolving
    private String mFormattedAddress;
    private String mUrl;
    private String mWebsite;

    private String mPhoneNr;
    /**
     * No range is enforced; any float passed to the constructor or setRating is kept.
     */
    private float mRating;

    /**
     * Coordinates are stored as float, which keeps about 7 significant digits. A latitude such as
     * 51.5073509 keeps roughly five decimals (about a metre).
     */
    private float mLatitude;
    private float mLongitude;

    /**
     * Starts false on every new instance; only setIsLoaded changes it.
     */
    private boolean mIsLoaded = false;

    /**
     * Shared marker constant. This class never assigns it, so a field equals it only if a caller
     * passes it in.
     */
    public static final String UNDEFINED = "undefined";

    /**
     * Parameter order differs from field order: url and website come before formattedAddress.
     * Because all three are Strings, a positional mix-up swaps the text without any compile error.
     */
    public PlaceDetail(String types, String name, String photoUrl, String reference, String url, String website, String formattedAddress, String phoneNr, float rating, float latitude, float longitude) {
        this.mTypes = types;
        this.mName = name;
        this.mPhotoUrl = photoUrl;
        this.mReference = reference;
        this.mFormattedAddress = formattedAddress;
        this.mUrl = url;
        this.mWebsite = website;
        this.mPhoneNr = phoneNr;
        this.mRating = rating;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        this.mIsLoaded = isLoaded;
    }

    public String getPhoneNr() {
        return mPhoneNr;
    }

    public void setPhoneNr(String phoneNr) {
        this.mPhoneNr = phoneNr;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String reference) {
        this.mReference = reference;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.mFormattedAddress = formattedAddress;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        this.mWebsite = website;
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        this.mRating = rating;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float latitude) {
        this.mLatitude = latitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float longitude) {
        this.mLongitude = longitude;
    }

    public String getTypes() {
        return mTypes;
    }

    public void setTypes(String types) {
        this.mTypes = types;
    }
}
