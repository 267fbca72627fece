/*
 * Stand-in for Google Play Services' ConnectionResult, written for this app from its callers (see
 * README): the outcome of a failed connection to Location Services. The stand-in never fails to
 * connect, so it carries nothing.
 */
package com.google.android.gms.common;

/**
 * Empty here, unlike Play Services, whose ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
