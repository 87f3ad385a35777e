/*
 * Hosts the SDK's login, account-bind and web-page screens in one activity, choosing among them by
 * the intent extras that WGSDK sets. It builds a LoginPresenter over the SDK's user context and
 * swaps fragments inside container_wg. Each BaseAuthFragment gets the presenter as its auth
 * callback. Results come back through the LoginView methods: progress and messages run on the UI
 * thread, and finishWithResponse returns the ApiResponse to the caller under EXTRA_RESPONSE. WGSDK
 * must be initialised before this activity starts, or it finishes at once.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.auth.BaseAuthFragment;
import com.obmevio.android.auth.web.PrivacyPolicyFragment;
import com.obmevio.android.auth.web.WebViewFragment;
import com.obmevio.android.auth.login.ChooseLoginFragment;
import com.obmevio.android.auth.login.LoginFragment;
import com.obmevio.android.auth.login.QuickLoginFragment;
import com.obmevio.android.home.bind.EmailBindFragment;
import com.obmevio.android.utility.BitmapUtils;
import com.obmevio.android.utility.ProgressDialogHelper;
import com.obmevio.android.utility.SystemUtils;
import com.obmevio.android.widget.view.ActivityLoginView;

public class WGLoginActivity extends FragmentActivity implements LoginContract.LoginView, ActivityLoginView {

  /**
   * Intent extra keys. EXTRA_BIND and EXTRA_CS also serve as fragment tags, so onBackPressed can
   * recognise the root bind or web screen.
   */
  public static final String EXTRA_RESPONSE = "response";
  public static final String EXTRA_BACKGROUND = "background";
  public static final String EXTRA_ACCOUNT = "account";
  public static final String EXTRA_PASSWORD = "password";
  public static final String EXTRA_BIND = "bind";
  public static final String EXTRA_CS = "cs";
  private LoginContract.LoginPresenter presenter;
  private ProgressDialogHelper dialogHelper;
  private FragmentActionReceiver navigator;
  /**
   * Both flags are read once from the launch intent in initViews; in showInitialFragment bind mode
   * takes precedence over cs mode.
   */
  private boolean bindMode = false;
  private boolean csMode = false;

  @Override
  protected void attachBaseContext(Context newBase) {
    // The activity resolves its resources through the context returned by SystemUtils.wrapLocale.
    super.attachBaseContext(SystemUtils.wrapLocale(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without an initialised WGSDK there is no user context for the presenter, so the activity
    // closes before setting its layout.
    if (!WGSDK.isInit()) {
      Log.e(WGSDK.TAG, "please init sdk first");
      finish();
      return;
    }
    setContentView(R.layout.activity_login);
    // The presenter must exist before showInitialFragment, which reads isPolicyRequired and hands
    // the presenter to auth fragments.
    setPresenter(new LoginPresenter(this, WGSDK.get().getUserContext()));
    initViews();
    // After recreation the fragment manager restores the earlier screens, so adding the initial
    // fragments again would stack duplicates.
    if (savedInstanceState != null) {
      return;
    }
    showInitialFragment();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // navigator is registered only between onResume and onPause.
    navigator.register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    navigator.unregister(this);
  }

  @Override
  public void setPresenter(LoginContract.LoginPresenter presenter) {
    this.presenter = presenter;
  }

  private void initViews() {
    this.dialogHelper = new ProgressDialogHelper(this);
    this.navigator = new FragmentActionReceiver(this);
    bindMode = getIntent().getBooleanExtra(EXTRA_BIND, false);
    csMode = getIntent().getBooleanExtra(EXTRA_CS, false);
    // In cs mode no background image is loaded, and the container gets a zero-alpha colour so the
    // screen underneath shows through.
    if (!csMode) {
      loadBackground(getIntent().getStringExtra(EXTRA_BACKGROUND));
    } else {
      findViewById(R.id.container_wg).setBackgroundColor(Color.parseColor("#00ffffff"));
    }
  }

  /**
   * uri is the EXTRA_BACKGROUND extra and is null when the intent lacks it.
   */
  private void loadBackground(String uri) {
    ((ImageView) findViewById(R.id.imageview_background))
        .setImageBitmap(BitmapUtils.loadBitmap(this, uri));
  }

  private void showInitialFragment() {
    // The bind form goes on the back stack tagged EXTRA_BIND, so onBackPressed can treat backing
    // out of it as a cancel.
    if (bindMode) {
      replaceFragmentWithTag(new EmailBindFragment(), true, EXTRA_BIND);
    } else if (csMode) {
      // The web fragment receives all launch extras, such as role_name, role_id, server_code,
      // exit_action and type set by WGSDK.
      WebViewFragment webViewFragment = new WebViewFragment();
      webViewFragment
          .setArguments(getIntent().getExtras());
      replaceFragmentWithTag(webViewFragment, true, EXTRA_CS);
    } else {
      // Quick login is added without a back-stack entry, so it stays as the bottom screen; with no
      // entries left, onBackPressed does nothing.
      replaceFragment(new QuickLoginFragment(), false);
      // A given account opens the e-mail form over quick login, already filled.
      if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_ACCOUNT))) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(getIntent().getExtras());
        replaceFragment(loginFragment, true);
      }
      Log.e(WGSDK.TAG, "is showPolicy()" + presenter.isPolicyRequired());
      // The policy screen is added last, above quick login or the filled e-mail form, and its
      // "policy" tag makes onBackPressed ignore back presses while it exists.
      if (presenter.isPolicyRequired()) {
        replaceFragmentWithTag(new PrivacyPolicyFragment(), true, "policy");
      }
    }
  }

  @Override
  public void replaceFragment(Fragment fragment) {
    replaceFragment(fragment, true);
  }

  private void replaceFragment(Fragment fragment, boolean backStack) {
    replaceFragmentWithTag(fragment, backStack, null);
  }

  private void replaceFragmentWithTag(Fragment fragment, boolean backStack, String tag) {
    // Returns without doing anything when container_wg is not in the current layout.
    if (findViewById(R.id.container_wg) == null) {
      return;
    }
    // The presenter is set as the auth callback before the transaction, so the fragment can report
    // back as soon as it starts.
    if (fragment instanceof BaseAuthFragment) {
      ((BaseAuthFragment) fragment).setAuthCallback(presenter);
    }
    // A null tag leaves the fragment untagged; the back-stack entry is always unnamed.
    FragmentTransaction transaction = getFragmentManager()
        .beginTransaction()
        .replace(R.id.container_wg, fragment, tag);
    if (backStack) {
      transaction.addToBackStack(null);
    }
    transaction.commit();
  }

  @Override
  public void addFragment(Fragment fragment) {
    // Unlike replaceFragment, this keeps the current fragment underneath and always adds a
    // back-stack entry.
    if (fragment instanceof BaseAuthFragment) {
      ((BaseAuthFragment) fragment).setAuthCallback(presenter);
    }
    getFragmentManager().beginTransaction()
        .add(R.id.container_wg, fragment)
        .addToBackStack(null)
        .commit();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Google sign-in results go to the presenter; any other request code goes to
    // WGSDK.handleActivityResult, provided the SDK is still initialised.
    if (requestCode == RequestCode.PLAY_SIGN_IN) {
      presenter.handleSignInResult(data);
    } else {
      if (WGSDK.isInit()) {
        WGSDK.get().handleActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void hideLoading() {
    hideProgress();
  }

  @Override
  public void finishWithResponse(ApiResponse response) {
    // The launch intent is reused as the result, so the caller gets its own extras back alongside
    // EXTRA_RESPONSE.
    Intent returnIntent = getIntent();
    returnIntent.putExtra(EXTRA_RESPONSE, response);
    setResult(Activity.RESULT_OK, returnIntent);
    finish();
  }

  @Override
  public void showProgress() {
    // runOnUiThread lets these view methods be called from any thread; the null check covers calls
    // made before initViews.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (dialogHelper != null) {
          dialogHelper.show();
        }
      }
    });
  }

  @Override
  public void hideProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (dialogHelper != null) {
          dialogHelper.dismiss();
        }
      }
    });
  }

  @Override
  public void popBackStack() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The progress dialog is dismissed before the top screen is popped.
        dialogHelper.dismiss();
        getFragmentManager().popBackStack();
      }
    });
  }

  @Override
  public void showMessage(final String error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dialogHelper.dismiss();
        // getActivity returns this activity, so the message dialog is shown here.
        ProgressDialogHelper.showMessage(getActivity(), error);
      }
    });
  }

  @Override
  public void showToast(String message) {
    // The single-argument form shows a dialog message, not a Toast.
    showMessage(message);
  }

  @Override
  public void showLoginForm() {
    // The login chooser is pushed onto the back stack above quick login.
    replaceFragment(new ChooseLoginFragment(), true);
  }

  @Override
  public void onBackPressed() {
    // With an empty back stack the press is consumed and the activity stays open.
    if (getFragmentManager().getBackStackEntryCount() > 0) {
      // Back presses do nothing while the policy fragment is present.
      if (getFragmentManager().findFragmentByTag("policy") != null) {
        return;
      } else if (getFragmentManager().getBackStackEntryCount() == 1
          && getFragmentManager().findFragmentByTag(EXTRA_BIND) != null) {
        // Backing out of the root bind screen counts as cancelling, so the SDK's bind listener is
        // told before the activity closes.
        if (WGSDK.get().getAccountBindListener() != null) {
          WGSDK.get().getAccountBindListener().onBindCancel();
        }
        finish();
        return;
      } else if (getFragmentManager().getBackStackEntryCount() == 1
          && getFragmentManager().findFragmentByTag(EXTRA_CS) != null) {
        finish();
      }
      // Remaining cases pop one back-stack entry through the default handler.
      super.onBackPressed();
    }
  }


  @Override
  protected void onDestroy() {
    // Dismisses any open progress dialog before the activity is torn down.
    hideProgress();
    super.onDestroy();
  }

  @Override
  public void showToast(String loginTypeLabel, String displayName) {
    // No toast once the activity is closing; the presenter shows the welcome before it finishes.
    if (isFinishing()) {
      return;
    }
    // Text reads "<loginTypeLabel>: <displayName>" followed by the wgstring_logining text.
    Toast toast = Toast.makeText(getApplicationContext(),
        loginTypeLabel + ": " + displayName + getString(R.string.wgstring_logining),
        Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  @Override
  public void setBindResult(boolean isSuccess) {
    // Success finishes the login through the presenter. Failure offers a retry that reopens the
    // bind screen through WGSDK.retryBind.
    if (isSuccess) {
      presenter.finishLogin();
    } else {
      hideProgress();
      // The message is wgstring_login_failed formatted with presenter.getDisplayName(); the cancel
      // button only closes the dialog.
      ProgressDialogHelper.showDialog(new AlertDialog.Builder(this)
          .setMessage(
              getString(R.string.wgstring_login_failed, presenter.getDisplayName()))
          .setPositiveButton(R.string.wgstring_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Progress is shown before WGSDK starts a fresh bind activity.
              showProgress();
              WGSDK.get().retryBind();
            }
          })
          .setNegativeButton(R.string.wgstring_cancel, null));
    }
  }

  /**
   * Used by showMessage, which needs an Activity to show its dialog.
   */
  public Activity getActivity() {
    return this;
  }
}
