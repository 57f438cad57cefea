// Stand-in for Google Play services' Api token (play-services-base is not in this build: the Play
// services host app it talks to cannot run here). It only marks the API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
