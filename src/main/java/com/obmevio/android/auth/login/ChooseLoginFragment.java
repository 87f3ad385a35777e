/*
 * Login chooser screen. It picks its layout from the stored login type and wires a Google button
 * and an ObmeVio button. The Google button hands off to the presenter, while the ObmeVio button
 * swaps in LoginFragment.
 */
package com.obmevio.android.auth.login;

import android.view.View;
import android.widget.Button;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.BaseAuthFragment;
import com.obmevio.android.auth.account.LoginType;

public class ChooseLoginFragment extends BaseAuthFragment {
    @Override
    protected int getLayoutId() {
        // Shows the ObmeVio layout when the last login was ObmeVio, and the Google layout for
        // every other type, including Unknow.
        if (WGSDK.get().getUserContext().getLoginType() == LoginType.ObmeVio) {
            return R.layout.fragment_auth_obmevio_login;
        } else {
            return R.layout.fragment_auth_google_login;
        }
    }

    @Override
    protected void initViews(View view) {
        // Both layouts must contain both button ids, because listeners are set on each button
        // without null checks.
        Button googleLoginButton = view.findViewById(R.id.btn_google_login);
        Button obmevioLoginButton = view.findViewById(R.id.btn_obmevio_login);
        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // authCallback must be set through setAuthCallback before this click, or the call
                // fails.
                authCallback.startGoogleSignIn();
            }
        });
        obmevioLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(LoginFragment.class);
            }
        });
    }
}
