/*
 * Email and password login form. Text watchers on both fields keep two validity flags and a shared
 * error line up to date. Each change re-enables or disables the submit button through
 * updateLoginButton. Values passed in arguments prefill the fields, and the submit button hands
 * the raw text to the presenter's loginWithEmail. A forgot-password link opens WebViewFragment
 * with a type argument.
 */
package com.obmevio.android.auth.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obmevio.android.R;
import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.auth.BaseAuthFragment;
import com.obmevio.android.auth.web.WebViewFragment;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.view.ClearEditText;
import com.obmevio.android.widget.view.PasswordInputView;

public class LoginFragment extends BaseAuthFragment {

    private ClearEditText accountInput;
    private PasswordInputView passwordInput;
    private TextView errorText;
    private Button loginButton;
    private TextView forgetButton;
    /**
     * Both flags start false on each initViews, so the button state depends only on text changes
     * made after setup.
     */
    private boolean accountValid;
    private boolean passwordValid;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_login;
    }

    @Override
    protected void initViews(View view) {
        accountValid = false;
        passwordValid = false;
        accountInput = view.findViewById(R.id.edit_account_email);
        passwordInput = view.findViewById(R.id.edit_password);
        errorText = view.findViewById(R.id.tv_error_info);
        loginButton = view.findViewById(R.id.button_submit);
        accountInput.setErrorDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.background_red_border_text));
        passwordInput.setErrorDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.background_red_border_text));
        forgetButton = view.findViewById(R.id.btn_forget);
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebViewFragment reads the "type" key to choose which page to show.
                Bundle param = new Bundle();
                param.putSerializable("type", "forget_password");
                replaceFragmentWithArgs(WebViewFragment.class, param);
            }
        });
        accountInput.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The account watcher owns the error line while the account is invalid and shows
                // the email-format message. When the account is valid, it shows the password rule
                // only if the password is non-empty and invalid, which sets the text without
                // changing visibility. Otherwise it hides the line.
                accountValid = StringUtils.validAccount(s.toString());
                accountInput.setStateInputError(!accountValid);
                if (accountValid) {
                    // An empty password counts as no error here, so the error line is not shown
                    // while the user has typed only the account.
                    if (!passwordValid && passwordInput.getText() != null && passwordInput.getText().length() != 0) {
                        errorText.setText(R.string.wgstring_wg_member_pwd_rule);
                    } else {
                        errorText.setVisibility(View.GONE);
                    }
                } else {
                    errorText.setText(R.string.wgstring_email_format_error);
                    errorText.setVisibility(View.VISIBLE);
                }
                updateLoginButton();
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the account watcher: an invalid password always shows the rule message.
                // A valid password hides the line only if the account is also valid, and otherwise
                // swaps in the email-format text.
                passwordValid = StringUtils.validPassword(s.toString());
                passwordInput.setStateInputError(!passwordValid);
                if (passwordValid) {
                    if (accountValid) {
                        errorText.setVisibility(View.GONE);
                    } else {
                        errorText.setText(R.string.wgstring_email_format_error);
                    }
                } else {
                    errorText.setText(R.string.wgstring_wg_member_pwd_rule);
                    errorText.setVisibility(View.VISIBLE);
                }
                updateLoginButton();
            }
        });
        // The watchers are registered before this prefill, so text-change events from setText
        // reach them and the flags and button follow the prefilled values.
        if (getArguments() != null) {
            accountInput.setText(getArguments().getString(WGLoginActivity.EXTRA_ACCOUNT));
            passwordInput.setText(getArguments().getString(WGLoginActivity.EXTRA_PASSWORD));
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "" for a null field instead of null; the button is enabled only while both
                // flags are true, so the text normally passed the checks.
                authCallback.loginWithEmail(accountInput.getText() == null ? "" : accountInput.getText().toString(),
                        passwordInput.getText() == null ? "" : passwordInput.getText().toString());
            }
        });
    }

    /**
     * The button is enabled only when both the account and the password are valid.
     */
    private void updateLoginButton() {
        if (passwordValid && accountValid) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }
}
