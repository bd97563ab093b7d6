// Stand-in for Google Play services (not the real client library): see README.md.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient is built with. */
public final class Api {
}
