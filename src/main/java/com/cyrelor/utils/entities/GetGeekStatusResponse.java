package com.cyrelor.utils.entities;

/**
 * Status reply fields. The boxed Integers can be null, unlike int, so unboxing them needs a check.
 */
public class GetGeekStatusResponse {

    public String Message;
    public Integer Status;
    public Integer IsReadyState;
}
