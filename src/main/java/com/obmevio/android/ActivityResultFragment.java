/*
 * Forwards activity results that reach this fragment to the SDK singleton once it is initialized,
 * and ignores permission results.
 */
package com.obmevio.android;

import android.app.Fragment;
import android.content.Intent;

public class ActivityResultFragment extends Fragment {

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (WGSDK.isInit()) {
      WGSDK.get().handleActivityResult(requestCode, resultCode, data);
    }
  }

}
