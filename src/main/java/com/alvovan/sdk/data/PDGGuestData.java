/*
 * Holds one Guest row built from a cursor by DBContract.TABLE_GUEST.createItem. Its values are set
 * once in the constructor.
 */
package com.alvovan.sdk.data;

public class PDGGuestData {

    private long id;
    private String uuid;
    private String guestId;

    public PDGGuestData(long id, String uuid, String guestId) {
        this.id = id;
        this.uuid = uuid;
        this.guestId = guestId;
    }

    public long getId() {
        return id;
    }

    public String getUUID() {
        return uuid;
    }

    public String getGuestId() {
        return guestId;
    }

}
