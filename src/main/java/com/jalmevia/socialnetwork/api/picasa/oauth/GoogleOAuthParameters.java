package com.jalmevia.socialnetwork.api.picasa.oauth;

/**
 * Adds a scope value, kept in the same baseParameters collection as the inherited OAuth values and
 * read, written and checked through the shared helpers under SCOPE_KEY.
 */
public class GoogleOAuthParameters extends OAuthParameters {
    public static final String SCOPE_KEY = "scope";

    public GoogleOAuthParameters() {
        super();
    }

    /**
     * Returns the scope value.
     * @return scope value, or {@code null} if not set
     */
    public String getScope() {
        return get(SCOPE_KEY, baseParameters);
    }

    /**
     * Sets the given scope string.
     * @param scope scope
     */
    public void setScope(String scope) {
        put(SCOPE_KEY, scope, baseParameters);
    }

    /**
     * Checks if a scope value exists.
     * @return {@code true} if scope is set, {@code false} otherwise
     */
    public boolean checkScopeExists() {
        return checkExists(SCOPE_KEY, baseParameters);
    }

    /**
     * Asserts that a scope value exists.
     * @throws OAuthException if scope is not set
     */
    public void assertScopeExists() throws OAuthException {
        assertExists(SCOPE_KEY, baseParameters);
    }

    /**
     * @see com.jalmevia.socialnetwork.api.picasa.oauth.OAuthParameters#reset()
     */
    @Override
    public void reset() {
        super.reset();
        // The scope is removed after the inherited reset, so a reset instance reports no scope.
        remove(SCOPE_KEY, baseParameters);
    }

}
