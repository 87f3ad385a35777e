/*
 * Hosts the SDK's fragment UI and its billing inside one game activity. The constructor hooks
 * application-wide lifecycle callbacks that filter for that activity, and creates a progress
 * helper. It creates a BillingManager only for billingType 0 when the billing library is on the
 * classpath, adds a result-proxy fragment and registers a FragmentActionReceiver that routes
 * broadcasts back to this object's ActivityLoginView methods. Resume re-registers the receiver,
 * starts the login timer and loads the cache; pause unregisters the receiver and stops the timer.
 * As a key and touch listener it consumes every touch and turns each BACK release into
 * popBackStack. release undoes the registrations and drops the activity, progress and billing
 * references.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obmevio.android.billing.BillingApi;
import com.obmevio.android.billing.BillingManager;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.utility.ProgressDialogHelper;
import com.obmevio.android.utility.SystemUtils;
import com.obmevio.android.widget.view.ActivityLoginView;

public final class FragmentHost implements View.OnKeyListener, View.OnTouchListener, ActivityLoginView {

  /**
   * Lifecycle callbacks fire for every activity of the application, so each callback compares
   * against this reference by identity.
   */
  private Activity activity;
  private  ProgressDialogHelper progressView;
  private BillingApi billingClient;
  private View overlayView;
  private FragmentActionReceiver actionReceiver;
  /**
   * Kept so release can unregister the exact instance that was registered.
   */
  private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

  FragmentHost(Activity activity, int billingType, String base64PublicKey) {
    this.activity = activity;
    activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

      @Override
      public void onActivityStarted(Activity activity) {
        if (FragmentHost.this.activity == activity) {
          if (billingClient != null) {
            // Runs on each start of the host activity, but only when a billing client was created.
            billingClient.queryPurchases();
          }
        }
      }

      @Override
      public void onActivityResumed(Activity activity) {
        if (FragmentHost.this.activity == activity && WGSDK.isInit()) {
          if (actionReceiver != null) {
            // The constructor has already registered the receiver, so on the first resume the
            // registered flag turns this call into a no-op.
            actionReceiver.register(activity);
          }

          WGSDK.get().startLoginTimer();
          WGSDK.get().loadCache();
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
        if (FragmentHost.this.activity == activity && WGSDK.isInit()) {
          if (actionReceiver != null) {
            // While the activity is paused, broadcast fragment actions are not delivered at all,
            // not even later.
            actionReceiver.unregister(activity);
          }

          WGSDK.get().stopLoginTimer();
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {}

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

      @Override
      public void onActivityDestroyed(Activity activity) {}
    });

    /*
     * ProgressDialog
     */
    progressView = new ProgressDialogHelper(activity);

    /*
     * IAB billing
     */
    if (billingType == 0) {
      // Billing Client.
      try {
        // Probes for the billing library. If it is absent, or billingType is not 0, billingClient
        // stays null, which onActivityStarted and release check for.
        Class.forName("com.android.billingclient.api.BillingClient");
        billingClient = new BillingManager(activity, base64PublicKey);
      } catch (ClassNotFoundException ex) {
        Log.e(WGSDK.TAG, "Not support Billing Client.");
      }
    }

    /*
     * Proxy Activity for Result
     */
    activity.getFragmentManager().beginTransaction()
            .add(new ActivityResultFragment(), "proxy")
            .commit();

    /*
     * Register Fragment action broadcast
     */
    actionReceiver = new FragmentActionReceiver(this);
    // Registered right away, so broadcasts work before the first onResume arrives.
    actionReceiver.register(activity);
  }

  /**
   * Detaches the overlay only if it is still attached, and then drops the reference, so repeated
   * calls are harmless.
   */
  void removeOverlay() {
    if (overlayView != null && overlayView.getParent() != null) {
      ((ViewGroup) overlayView.getParent()).removeView(overlayView);
    }
    overlayView = null;
  }

  @Override
  public void addFragment(Fragment fragment) {
    // Adds the fragment without a back-stack entry and without the container check that
    // replaceFragmentWithTag makes.
    activity.getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
  }

  @Override
  public void replaceFragment(Fragment fragment) {
    replaceFragment(fragment, true);
  }

  private void replaceFragment(Fragment fragment, boolean addToBackStack) {
    // The public replaceFragment always takes this path with a back-stack entry and no tag.
    replaceFragmentWithTag(fragment, addToBackStack, null);
  }

  private void replaceFragmentWithTag(Fragment fragment, boolean addToBackStack, String tag) {
    // No container in the current layout.
    if (activity.findViewById(R.id.container) == null) return;

    FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
    // A tag such as "poll" lets findFragmentByTag locate the fragment later; with addToBackStack,
    // a later popBackStack restores the previous fragment.
    transaction.replace(R.id.container, fragment, tag);
    if (addToBackStack) {
      transaction.addToBackStack(null);
    }
    transaction.commit();
  }

  /*
   * return fragment if fragment is poll.
   */

  private Fragment findPollFragment() {
    // Returns null when no fragment tagged "poll" is attached.
    return activity.getFragmentManager().findFragmentByTag("poll");
  }

  /*
   * View.OnKeyListener
   */

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Intercept BACK key.
    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
      // While a poll fragment is showing, BACK is consumed without navigating.
      if (findPollFragment() != null) return true;
      popBackStack();
      return true;
    }
    return false;
  }

  /*
   * View.OnTouchListener
   */

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Intercept all MotionEvent.
    return true;
  }

  /*
   * ActivityLoginView
   */

  @Override
  public void showProgress() {
    // Posted to the UI thread so callers on any thread can use it; the null check covers a release
    // that ran before the runnable.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressView != null) {
          progressView.show();
        }
      }
    });
  }

  @Override
  public void hideProgress() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressView != null) {
          progressView.dismiss();
        }
      }
    });
  }

  @Override
  public void popBackStack() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        SystemUtils.hideKeyboard(activity);
        // An empty back stack means the root SDK screen is showing, so BACK closes the whole
        // overlay.
        if (activity.getFragmentManager().getBackStackEntryCount() == 0) {
          // Close SDK fragment container.
          removeOverlay();
        }
        else {
          if (findPollFragment() != null) {
            // Leaving the poll pops synchronously and then removes the overlay, so the poll closes
            // the SDK UI instead of revealing the screen beneath it.
            activity.getFragmentManager().popBackStackImmediate();
            removeOverlay();
          } else {
            // The ordinary case pops asynchronously and keeps the overlay.
            activity.getFragmentManager().popBackStack();
          }
        }
      }
    });

  }

  @Override
  public void showToast(final String message) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Any progress indicator is dismissed before the message appears.
        progressView.dismiss();
        ProgressDialogHelper.showMessage(activity, message);
      }
    });
  }

  /*
   * Package Methods
   */

  void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
    // This method and the three that follow require a billing client, which exists only when
    // billingType was 0 and the library was found.
    billingClient.setBeforePurchaseCallback(callback);
  }

  void setPurchaseCallback(PurchaseCallback callback) {
    billingClient.setPurchaseCallback(callback);
  }

  void launchPurchase(String serverCode, String roleId, String roleName, String sku, String type) {
    billingClient.launchPurchase(serverCode, roleId, roleName, sku, type);
  }

  void launchPurchase(String serverCode, String roleId, String roleName, String sku, String type, String gameInfo) {
    billingClient.launchPurchase(serverCode, roleId, roleName, sku, type, gameInfo);
  }

  boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns the billing client's verdict on whether it consumed this result.
    return billingClient.handleActivityResult(requestCode, resultCode, data);
  }

  void release() {
    // The receiver is unregistered while activity is still set, because unregister needs it to
    // reach the LocalBroadcastManager.
    if (actionReceiver != null) {
      actionReceiver.unregister(activity);
    }
    if (activity != null) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    activity = null;
    progressView = null;
    if (billingClient != null) {
      billingClient.destroy();
    }
    billingClient = null;
    removeOverlay();
  }
}
