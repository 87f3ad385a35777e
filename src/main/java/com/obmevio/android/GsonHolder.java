/*
 * Holds one shared Gson instance, GSON, as an interface constant.
 */
package com.obmevio.android;

import com.google.gson.Gson;

public interface GsonHolder {

  Gson GSON = new Gson();

}
