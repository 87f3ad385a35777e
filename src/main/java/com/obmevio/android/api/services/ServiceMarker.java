/*
 * Empty interface; ApiClient creates a Retrofit proxy of it on the resource base address.
 */
package com.obmevio.android.api.services;

public interface ServiceMarker {
}
