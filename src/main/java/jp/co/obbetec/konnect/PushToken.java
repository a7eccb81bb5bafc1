/*
 * Holds the device's push token and a flag telling whether the server accepted it; both are fixed
 * when the object is built.
 */
package jp.co.obbetec.konnect;

/**
 * The device's push token and whether the server has accepted it.
 */
class PushToken {
    private final String token;
    private final boolean registered;

    PushToken(String token, boolean registered) {
        this.token = token;
        this.registered = registered;
    }

    String getToken() {
        return token;
    }

    boolean isRegistered() {
        return registered;
    }
}
