// Stand-in for Google Play services' ConnectionResult: the reason a GoogleApiClient failed to
// connect. The stand-in client always connects, so none is ever made; the type is what callers name.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
