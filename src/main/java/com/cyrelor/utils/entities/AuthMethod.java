/*
 * Sign-in providers. parseFromInt maps numbers by declaration order, 0 to SWAG through 4 to None,
 * and any other number also gives None.
 */
package com.cyrelor.utils.entities;

public enum AuthMethod {

    SWAG,
    Facebook,
    GooglePlus,
    LinkedIn,
    None;

    public static AuthMethod parseFromInt(int value) {
        for (AuthMethod v : AuthMethod.values()) {
            if (value == v.ordinal())
                return v;
        }
        return AuthMethod.None;
    }
}
