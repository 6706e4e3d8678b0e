package com.dordanor;

/**
 * Something that needs runtime permissions before it can work: a screen or an action. The
 * activity asks for what {@link #requiredPermissions()} lists and reports the outcome back.
 */
public interface PermissionsRequester {
    /**
     * The permissions to hold, or null / empty for none.
     */
    String[] requiredPermissions();

    /**
     * All required permissions are held.
     * @param wasAsked Whether the user was actually asked (false when they were already granted).
     */
    void onGrantedPermissions(boolean wasAsked);

    /**
     * At least one required permission was refused.
     * @param wasAsked Whether the user was actually asked.
     */
    void onDeniedPermissions(boolean wasAsked);
}
