package com.cyrelor.utils.entities;

/**
 * Version strings exactly as received. Nothing here parses or compares them.
 */
public class ApiVersion {

    //region Public fields
    public String CurVersion;
    public String MinVersion;
    //endregion

}
