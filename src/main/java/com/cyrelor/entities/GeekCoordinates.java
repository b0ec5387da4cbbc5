/*
 * Plain holder pairing a user id with a latitude, longitude and direction.
 */
package com.cyrelor.entities;

public class GeekCoordinates {
	public long UserId;
	public double Latitude;
	public double Longitude;
    public float Direction;
}
