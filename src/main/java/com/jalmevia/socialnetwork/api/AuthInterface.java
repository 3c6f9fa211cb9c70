/*
 * Contract for authenticating with one service: login reports through OnAuthenticatedListener, and
 * tokens, token secrets and logout are looked up by a service type number plus a user id.
 */
package com.jalmevia.socialnetwork.api;

public interface AuthInterface {

    /**
     * BaseAuth.login uses this value to pick its client-login path or its OAuth path.
     */
    public static enum AuthType {
        CLIENT_LOGIN, OAUTH,
    }

    public void login(String username, String password, OnAuthenticatedListener listener);

    public boolean logout(int type, String uid);

    public String getToken(int type, String uid);

    public boolean saveAuthInfo(String authToken, String username, String userId, String password, String expireIn);

    public int getServiceType();

    public ServiceEnum getServieEnum();
    
    public String getTokenSecret(int type, String uid);
    
    public void refreshUser();

    public interface OnAuthenticatedListener {
        public void onSuccess(String userId, String username, String password, String authToken, String secret,
                long time);

        public void onError(String username, String password, int type);
    }

}
