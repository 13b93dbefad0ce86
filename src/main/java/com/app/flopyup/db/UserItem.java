/*
 * Holds a user's id and profile fields. It is stored through UserItemDao and passed between
 * activities as a Parcelable, as with HomeActivity's USER_DETAILS extra. writeToParcel and CREATOR
 * must handle the same fields in the same order: id, displayName, email, profileImageURL.
 */
package com.app.flopyup.db;

import android.os.Parcel;
import android.os.Parcelable;

/** Entity mapped to table "USER_ITEM". */
public class UserItem implements Parcelable {

    private Long id;
    private String displayName;
    private String email;
    private String profileImageURL;

    public UserItem() {
    }

    public UserItem(Long id, String displayName, String email, String profileImageURL) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.profileImageURL = profileImageURL;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue rather than writeLong, because it writes a type tag first and so lets a null
        // id survive the trip.
        dest.writeValue(id);
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeString(profileImageURL);
    }

    public static final Creator<UserItem> CREATOR = new Creator<UserItem>() {
        @Override
        public UserItem createFromParcel(Parcel in) {
            // readValue with the Long class loader mirrors writeValue above, and the three
            // readString calls run left to right in the order the strings were written.
            return new UserItem((Long) in.readValue(Long.class.getClassLoader()), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public UserItem[] newArray(int size) {
            // Used by the framework when it unparcels arrays of this type.
            return new UserItem[size];
        }
    };
}
