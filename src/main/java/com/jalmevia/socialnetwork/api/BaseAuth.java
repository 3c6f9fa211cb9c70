/*
 * Base for one service's authentication, keeping an in-memory list of credentials backed by an
 * ICertificationStore. The constructor copies the key, secret, app id and type from the
 * ServiceEnum and then loads the saved credentials. login dispatches on AuthType to the subclass's
 * doClientLogin or doOAuthLogin. Token lookups search the list by type and uid, while
 * saveAuthInfo, logout and updateToken write through to the store. refreshUser rebuilds the list
 * from the store.
 */
package com.jalmevia.socialnetwork.api;

import android.content.Context;

import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.socialnetwork.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseAuth implements AuthInterface {

    protected int mServiceType;

    protected String mApiKey;

    protected String mSecret;

    protected Context mContext;

    protected String mAppId;

    protected ServiceEnum mServiceEnum;

    private ICertificationStore mAuthStore;

    protected Transport mTransport;

    protected AuthType mAuthType;
    /**
     * Cached credentials from the store; each entry is stamped with this service's type when it is
     * loaded or saved.
     */
    private ArrayList<CertificationObject> mAuthList;

    private static final String TAG = "BaseAuth";

    public BaseAuth(Context context, ServiceEnum service, AuthType authType, Transport transport,
            ICertificationStore store) {
        this.mContext = context;
        this.mServiceEnum = service;

        mAuthList = new ArrayList<ICertificationStore.CertificationObject>();

        this.mTransport = transport;
        this.mAuthType = authType;
        this.mApiKey = service.apiKey();
        this.mSecret = service.secret();
        this.mAppId = service.appId();
        this.mServiceType = service.type();

        this.mAuthStore = store;

        // Because this runs from the constructor, an override of checkSavedInfo would run before
        // the subclass's own fields are initialised.
        checkSavedInfo();
    }

    /**
     * Appends to the list rather than replacing it, skips null entries and overwrites each entry's
     * type with mServiceType. Without a store, the list stays empty.
     */
    protected void checkSavedInfo() {
        if (mAuthStore != null) {
            CertificationObject[] save = mAuthStore.onLoad(mServiceType);
            if (save != null && save.length > 0) {
                for (CertificationObject o : save) {
                    if (o == null) {
                        continue;
                    }
                    o.type = mServiceType;
                    Log.d(TAG, "certification " + o.uid);
                    mAuthList.add(o);
                }
            }
        }
    }

    @Override
    public void login(String username, String password, OnAuthenticatedListener listener) {
        try {
            if (mAuthType == AuthType.CLIENT_LOGIN) {
                doClientLogin(username, password, listener);
            } else if (mAuthType == AuthType.OAUTH) {
                doOAuthLogin(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean logout(int type, String uid) {
        if (mAuthStore != null && mAuthList != null && mAuthList.size() > 0) {
            CertificationObject obj = findCetificationObject(type, uid);
            if (obj != null && mAuthStore.onLogout(obj)) {
                mAuthList.remove(obj);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean saveAuthInfo(String authToken, String username, String userId, String password, String expireIn) {
        boolean result = false;
        if (mAuthStore != null) {
            CertificationObject o = new CertificationObject();
            o.token = authToken;
            o.uid = userId;
            o.uname = username;
            o.password = password;
            o.expiration = expireIn;
            o.type = mServiceType;

            if (mAuthList == null) {
                mAuthList = new ArrayList<ICertificationStore.CertificationObject>();
            }
            // The list is rebuilt from the store first, so the replacement works against what is
            // stored now rather than a stale cache.
            CertificationObject[] save = mAuthStore.onLoad(mServiceType);
            mAuthList.clear();

            for (CertificationObject singleObj : save != null ? save : new CertificationObject[0]) {
                if (singleObj == null) {
                    continue;
                }
                singleObj.type = mServiceType;
                Log.d(TAG, "certification " + singleObj.uid);
                mAuthList.add(singleObj);
            }
            
            Iterator<CertificationObject> itr = mAuthList.iterator();
            while (itr.hasNext()) {
                CertificationObject certificationObj = itr.next();
                // A stored entry whose uid or uname is null makes this comparison throw a
                // NullPointerException.
                if (certificationObj.uid.equals(o.uid) && certificationObj.uname.equals(o.uname)
                        && certificationObj.type == o.type) {
                    Log.d(TAG, "remove user " + certificationObj.uid + ", type " + certificationObj.type);
                    itr.remove();
                }
            }
            // The new entry is added to the cache before onSave runs, so it stays in the list even
            // when the save returns false.
            mAuthList.add(o);

            result = mAuthStore.onSave(o);
        }
        return result;
    }

    @Override
    public int getServiceType() {
        return mServiceType;
    }

    public AuthType getAuthType() {
        return mAuthType;
    }

    public abstract String getAuthUrl();

    protected abstract void doOAuthLogin(AuthInterface.OnAuthenticatedListener callback);

    protected abstract void doClientLogin(String username, String password,
            OnAuthenticatedListener callback);

    @Override
    public ServiceEnum getServieEnum() {
        return mServiceEnum;
    }

    @Override
    public String getToken(int type, String uid) {
        String result = null;
        CertificationObject o = findCetificationObject(type, uid);
        if (o != null && o.token != null) {
            result = o.token;
        } else {
            Log.e(TAG, "can't find certification object for service " + type + ", uid " + uid);
        }
        return result;
    }

    @Override
    public String getTokenSecret(int type, String uid) {
        String result = null;
        CertificationObject o = findCetificationObject(type, uid);
        if (o != null && o.tokenSecret != null) {
            result = o.tokenSecret;
        } else {
            Log.e(TAG, "can't find certification object for service " + type + ", uid " + uid);
        }
        return result;
    }

    /**
     * Returns the first entry in list order that matches both type and uid. A null uid argument
     * matches nothing, while a cached entry with a null uid makes the equals call throw.
     */
    protected CertificationObject findCetificationObject(int type, String uid) {
        CertificationObject result = null;
        Iterator<CertificationObject> itr = mAuthList.iterator();
        while (itr.hasNext()) {
            CertificationObject o = itr.next();
            String savedUid = o.uid;
            int savedType = o.type;
            if (type == savedType && savedUid.equals(uid)) {
                result = o;
                break;
            }
        }
        return result;
    }
    
    @Override
    public void refreshUser() {
        mAuthList.clear();
        checkSavedInfo();
    }
    
    /**
     * Only an entry that already has a token is updated. The entry is saved whole, keeping its
     * password, expiration and token secret.
     */
    public boolean updateToken(int type, String uid, String newToken) {
        boolean result = false;
        CertificationObject o = findCetificationObject(type, uid);
        if (o != null && o.token != null) {
            o.token = newToken;
            // The cached token changes even when there is no store or the save fails; the result
            // reports only the save.
            result = mAuthStore != null && mAuthStore.onSave(o);
        } else {
            Log.e(TAG, "can't find certification object for service " + type + ", uid " + uid);
        }
        return result;
    }

}
