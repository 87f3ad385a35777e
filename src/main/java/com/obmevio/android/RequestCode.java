/*
 * Request codes for activity results; PLAY_SIGN_IN results are sent to the login presenter.
 */
package com.obmevio.android;

public interface RequestCode {
  int AUTH = 1001;
  int PLAY_SIGN_IN = 1003;
  int EXTERNAL_PERMISSION = 1004;
}
