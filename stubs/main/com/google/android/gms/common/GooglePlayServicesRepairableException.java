/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException
 * (play-services-basement), which is not served here as a jar. Nothing here throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
