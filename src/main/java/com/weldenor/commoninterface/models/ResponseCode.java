package com.weldenor.commoninterface.models;

/**
 * Defines possible response codes, based on HTTP status codes
 */

public enum ResponseCode {
    /**
     * getValue returns the HTTP status number, for example 200 for OK and 409 for
     * ALREADY_EXISTS_ERROR.
     */
    OK(200),
    ALREADY_EXISTS_ERROR(409);

    private final int id;

    ResponseCode(int ID) { id = ID; }

    public int getValue() { return id; }
}
