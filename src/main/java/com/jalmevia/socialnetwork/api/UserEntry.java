/*
 * A plain mutable record of one account's identity, credentials, login state and profile details,
 * all in public fields.
 */
package com.jalmevia.socialnetwork.api;

public class UserEntry {
    public String mUserId;
    public int mServiceType;
    public String mUserName;
    public String mToken;
    public String mPassword;
    public String mSecret;
    public long mAuthTime;
    public boolean mIsAuthenticated;
    public String mBuddyIconUrl;
    public String mNickName;
    public long mDateUpdated;
}
