/*
 * Holds one Countries row as read by DBContract.TABLE_COUNTRIES.createItem: its _ID plus the name,
 * alpha-2 code and calling codes, any of which may be null.
 */
package com.alvovan.sdk.data;

public class PDGCountryData {

    private long id;
    private String name;
    private String alpha2Code;
    private String callingCodes;

    public PDGCountryData(long id, String name, String alpha2Code, String callingCodes) {
        this.id = id;
        this.name = name;
        this.alpha2Code = alpha2Code;
        this.callingCodes = callingCodes;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlpha2Code() {
        return alpha2Code;
    }

    public String getCallingCodes() {
        return callingCodes;
    }
}
