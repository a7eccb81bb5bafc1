/*
 * An immutable snapshot of the stored account and its login settings, built from the user table.
 * The password and token have package-private getters, so only this package can read them, and
 * toString leaves both out.
 */
package jp.co.obbetec.konnect;

/**
 * The account of this device's user and the settings the server sent at the last login.
 */
public class User {
    private final String id;
    /**
     * Decrypted text, or null when the stored value could not be decrypted.
     */
    private final String password;
    private final String tenantId;
    private final String token;
    private final String domainId;
    private final boolean chatEnabled;
    private final boolean pushEnabled;
    /**
     * The integer the server sent at the last login; 0 before any login.
     */
    private final int permitLevel;

    User(String id, String password, String tenantId, String token, String domainId, boolean chatEnabled, boolean pushEnabled, int permitLevel) {
        this.id = id;
        this.password = password;
        this.tenantId = tenantId;
        this.token = token;
        this.domainId = domainId;
        this.chatEnabled = chatEnabled;
        this.pushEnabled = pushEnabled;
        this.permitLevel = permitLevel;
    }

    /**
     * ユーザID。
     */
    public String getId() {
        return id;
    }

    String getPassword() {
        return password;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * The session cookie of the last login; null until the first one.
     */
    String getToken() {
        return token;
    }

    public String getDomainId() {
        return domainId;
    }

    /**
     * A new account reads true until a login sends a different value.
     */
    public boolean isChatEnabled() {
        return chatEnabled;
    }

    /**
     * プッシュ通知を受け取るなら true。
     */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public int getPermitLevel() {
        return permitLevel;
    }

    @Override
    public String toString() {
        // The password is never logged.
        return "{id: " + id + ", tenantId: " + tenantId + ", domainId: " + domainId + ", chatEnabled: " + chatEnabled
                + ", pushEnabled: " + pushEnabled + ", permitLevel: " + permitLevel + "}";
    }
}
