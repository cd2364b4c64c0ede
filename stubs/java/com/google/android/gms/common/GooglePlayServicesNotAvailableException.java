// Stand-in for Play services' "services not available" error
// (com.google.android.gms.common.GooglePlayServicesNotAvailableException).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
