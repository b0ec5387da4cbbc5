/*
 * Plain holder for one user's map position and heading.
 */
package com.cyrelor.utils.entities;

public class GeekCoordinates {

    //region Public fields
    public long UserId;
    public double Latitude;
    public double Longitude;
    public float Direction;
    //endregion

}
