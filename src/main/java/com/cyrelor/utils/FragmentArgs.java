/*
 * Holds the argument key names shared between fragments and puts single values into a fragment's
 * argument bundle. Each setter writes into the existing bundle, so repeated calls add up. A new
 * bundle is attached only when the fragment has none yet.
 */
package com.cyrelor.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentArgs {

    public static final String UserName = "UserName";
    public static final String FragmentMode = "FragmentMode";
    public static final String AuthMethod = "AuthMethod";
    public static final String UserEmail = "UserEmail";
    public static final String UserPhone = "UserPhone";
    public static final String UserFirstName = "FirstName";
    public static final String UserLastName = "LastName";
    public static final String UserPass = "UserPass";
    public static final String Token = "Token";
    public static final String Skills = "Skills";
    public static final String IsWorkOptionRemote = "IsWorkOptionRemote";
    public static final String Geeks = "Geeks";
    public static final String GeekId = "GeekId";
    public static final String User = "User";
    public static final String Geek = "Geek";


    /**
     * A null array is ignored and leaves the arguments unchanged, while the String setter stores a
     * null value.
     */
    public static void setFragmentArguments(Fragment f, String name, long [] value) {

        if (value != null){

            Bundle b = f.getArguments();
            boolean hadArguments = (b != null);
            b = (b != null) ? b : new Bundle();

            b.putLongArray(name, value);

            // setArguments is called only for a fresh bundle, because the framework rejects it
            // once the fragment is active. Writing into an existing bundle still works then.
            if (!hadArguments)
                f.setArguments(b);
        }
    }

    public static void setFragmentArguments(Fragment f, String name, boolean value) {

        Bundle b = f.getArguments();
        boolean hadArguments = (b != null);
        b = (b != null) ? b : new Bundle();

        b.putBoolean(name, value);

        if (!hadArguments)
            f.setArguments(b);
    }

    public static void setFragmentArguments(Fragment f, String name, String value) {

        Bundle b = f.getArguments();
        boolean hadArguments = (b != null);
        b = (b != null) ? b : new Bundle();

        b.putString(name, value);

        if (!hadArguments)
            f.setArguments(b);
    }

    public static void setFragmentArguments(Fragment f, String name, long value) {

        Bundle b = f.getArguments();
        boolean hadArguments = (b != null);
        b = (b != null) ? b : new Bundle();

        b.putLong(name, value);

        if (!hadArguments)
            f.setArguments(b);
    }

}
