// Stand-in for Google Play services (not the real client library): see README.md.
package com.google.android.gms.common;

/** Why a connection failed; the stand-in never fails, so it carries nothing. */
public class ConnectionResult {
}
