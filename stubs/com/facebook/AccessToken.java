// Sign-in stand-in for Facebook's access token: the signed-in user's id. Setting the current
// token tells every AccessTokenTracker.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        AccessTokenTracker.tell(old, token);
    }

    @Override
    public String toString() {
        return "AccessToken { userId = " + userId + " }";
    }
}
