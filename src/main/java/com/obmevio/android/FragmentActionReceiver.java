/*
 * Turns local broadcasts into navigation and progress calls on an ActivityLoginView. The
 * constructor builds a filter for five actions, and register and unregister attach that filter to
 * the activity's LocalBroadcastManager. onReceive switches on the action. The add and replace
 * actions carry a Fragment class and an argument bundle, and a new fragment instance is built from
 * them before it is handed over.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obmevio.android.widget.view.ActivityLoginView;

class FragmentActionReceiver extends BroadcastReceiver {

  private ActivityLoginView listener;
  private IntentFilter intentFilter;
  /**
   * Keeps register idempotent, so registering from both the constructor's caller and onResume adds
   * the receiver only once; unregister clears it no matter what state it was in.
   */
  private boolean registered;

  FragmentActionReceiver(ActivityLoginView listener) {
    this.listener = listener;
    intentFilter = new IntentFilter();
    intentFilter.addAction("com.obmevio.android.action.ADD_FRAGMENT");
    intentFilter.addAction("com.obmevio.android.action.REPLACE_FRAGMENT");
    intentFilter.addAction("com.obmevio.android.action.POP_BACK_STACK");
    intentFilter.addAction("com.obmevio.android.action.SHOW_PROGRESS");
    intentFilter.addAction("com.obmevio.android.action.HIDE_PROGRESS");
  }

  void register(Activity activity) {
    if (!registered) {
      registered = true;
      LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter);
    }
  }

  void unregister(Activity activity) {
    registered = false;
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Fragment fragment;
    switch (intent.getAction()) {
      case "com.obmevio.android.action.ADD_FRAGMENT":
        try {
          // The class extra is instantiated through its no-argument constructor. If the extra is
          // missing, names an abstract class or has no accessible no-arg constructor, an exception
          // lands in the catch and the broadcast is dropped after logging.
          fragment = ((Class<Fragment>) intent.getSerializableExtra("EXTRA_FRAGMENT")).newInstance();
          // A missing EXTRA_ARGS yields a null bundle, so the fragment is started without
          // arguments.
          fragment.setArguments(intent.<Bundle>getParcelableExtra("EXTRA_ARGS"));
          listener.addFragment(fragment);
        } catch (Exception e) {
          Log.e(WGSDK.TAG, "fragment e =" + e.toString());
          e.printStackTrace();
        }
        break;
      case "com.obmevio.android.action.REPLACE_FRAGMENT":
        try {
          fragment = ((Class<Fragment>) intent.getSerializableExtra("EXTRA_FRAGMENT")).newInstance();
          fragment.setArguments(intent.<Bundle>getParcelableExtra("EXTRA_ARGS"));
          listener.replaceFragment(fragment);
        } catch (Exception e) {
          Log.e(WGSDK.TAG, "fragment e =" + e.toString());
          e.printStackTrace();
        }
        break;
      // Actions that carry no extras map directly onto the listener; the listener itself decides
      // which thread the work runs on.
      case "com.obmevio.android.action.POP_BACK_STACK":
        listener.popBackStack();
        break;
      case "com.obmevio.android.action.SHOW_PROGRESS":
        listener.showProgress();
        break;
      case "com.obmevio.android.action.HIDE_PROGRESS":
        listener.hideProgress();
        break;
    }
  }
}
