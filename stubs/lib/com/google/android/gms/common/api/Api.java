// Stand-in for Google Play services' Api (play-services-base): the token naming an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
