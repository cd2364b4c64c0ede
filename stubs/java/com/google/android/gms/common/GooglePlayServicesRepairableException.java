// Stand-in for Play services' "services need repair" error
// (com.google.android.gms.common.GooglePlayServicesRepairableException).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
