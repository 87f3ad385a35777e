/*
 * Second step of binding: it takes the email and code passed from EmailBindFragment, lets the user
 * type a password twice, and sends the bind request with the md5 of the password. Text watchers on
 * both fields keep passwordValid and rePasswordValid current and show rule or mismatch errors.
 * updateSubmitState enables submit only for two valid, equal passwords. onBindResult either marks
 * the account bound and shows a success dialog or offers retry or cancel. Success and cancel reach
 * WGSDK's account bind listener, while retry finishes the activity and calls retryBind.
 */
package com.obmevio.android.home.bind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.BaseResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.utility.ProgressDialogHelper;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.AlertDialogBuilder;
import com.obmevio.android.widget.view.PasswordEditText;

public class PasswordBindFragment extends BaseFragment {

    private boolean passwordValid;

    private boolean rePasswordValid;

    private PasswordEditText passwordInput;

    private PasswordEditText rePasswordInput;

    private TextView errorText;

    private TextView titleText;

    private Button submitButton;

    private String email;

    private String code;

    /**
     * Blocks a second bind request while one is in flight; cleared on both outcomes.
     */
    private boolean submitting = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_signup_input_password;
    }

    @Override
    protected void initViews(View root) {
        // Arguments must be read before the title is formatted with the email.
        readArguments();
        passwordInput = root.findViewById(R.id.edit_pwd);
        rePasswordInput = root.findViewById(R.id.edit_re_pwd);
        titleText = root.findViewById(R.id.tv_account_bind_title);
        titleText.setText(String.format(getString(R.string.wgstring_current_account_email), email));
        errorText = root.findViewById(R.id.tv_error_info);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordValid = StringUtils.validPassword(s.toString());
                passwordInput.setStateInputError(!passwordValid);
                if (passwordValid) {
                    // The mismatch error appears only once the confirmation has text; an empty
                    // confirmation leaves the error hidden.
                    if (s.toString().equals(String.valueOf(rePasswordInput.getText())) || rePasswordInput.getText() == null || rePasswordInput.getText().length() == 0) {
                        errorText.setVisibility(View.GONE);
                    } else {
                        errorText.setText(R.string.wgstring_wg_member_pwd_not_match);
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    errorText.setText(R.string.wgstring_wg_member_pwd_rule);
                    errorText.setVisibility(View.VISIBLE);
                }
                updateSubmitState();
            }
        });

        rePasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                rePasswordValid = StringUtils.validPassword(s.toString());
                rePasswordInput.setStateInputError(!rePasswordValid);
                // While the first password is invalid, its rule message is set whatever the
                // confirmation holds.
                if (passwordValid) {
                    if (rePasswordValid) {
                        if (rePasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
                            errorText.setVisibility(View.GONE);
                        } else {
                            errorText.setText(getString(R.string.wgstring_wg_member_pwd_not_match));
                            errorText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        errorText.setText(getString(R.string.wgstring_wg_member_pwd_rule));
                        errorText.setVisibility(View.VISIBLE);
                    }
                } else {
                    errorText.setText(getString(R.string.wgstring_wg_member_pwd_rule));
                }
                updateSubmitState();
            }
        });

        submitButton = root.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // 防止多次点击，绑定过程中屏蔽绑定按钮的二次点击
                if(submitting){
                    return;
                }
                submitting = true;
                // The confirmation field is hashed; submit is only enabled when it equals the
                // first field, so both give the same value.
                String pwd = StringUtils.md5(rePasswordInput.getText().toString());
                ApiClient.getInstance()
                        .getAccountApi()
                        .bindAccount("",email,pwd,code)
                        .enqueue(new ApiCallback<BaseResponse<Void>>(){
                            @Override
                            public void onSuccess(BaseResponse<Void> data) {
                                handleBindResponse(data);
                            }

                            @Override
                            public void onFailed(EventError eventError) {
                                // A network failure is reported the same way as a rejected
                                // response.
                                submitting = false;
                                onBindResult(false);
                            }

                            public void handleBindResponse(BaseResponse<Void> response){
                                submitting = false;
                                if(response.isSuccess()){
                                    onBindResult(true);
                                }else{
                                    onBindResult(false);
                                }
                            }
                        });
            }
        });
        rePasswordInput.setErrorDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.background_red_border_text));
        passwordInput.setErrorDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.background_red_border_text));
    }

    private void readArguments() {
        // Missing keys default to empty strings.
        email = getArguments().getString("email","");
        code = getArguments().getString("code","");
    }

    private void updateSubmitState(){
        // E.g. the same valid password in both fields enables submit; changing one character in
        // either field disables it.
        if(passwordValid&&rePasswordValid){
            if(rePasswordInput.getText().toString().equals(passwordInput.getText().toString())){
                submitButton.setEnabled(true);
            }else {
                submitButton.setEnabled(false);
            }
        }else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Success sets the user context's bound flag before showing the dialog. Failure shows a dialog
     * where Retry finishes this activity and calls WGSDK's retryBind, and Cancel reports
     * onBindCancel to the account bind listener.
     */
    public void onBindResult(boolean success) {
        hideProgress();
        if(success){
            userContext.setAccountBound(true);
            showBindSuccess(getString(R.string.wgstring_account_bind_success));
        }else{
            ProgressDialogHelper.showDialog(
                    new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.wgstring_bind_failed)
                    .setPositiveButton(R.string.wgstring_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                            WGSDK.get().retryBind();
                        }
                    })
                    .setNegativeButton(R.string.wgstring_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WGSDK.get().getAccountBindListener().onBindCancel();
                        }
                    })
            );
        }
    }

    /**
     * The listener's onBindSuccess is called only when the user closes the dialog, just before the
     * activity finishes.
     */
    private void showBindSuccess(String message) {
        new AlertDialogBuilder(getActivity())
                .setLayout(R.layout.alert_dialog_vertical_btn_layout)
                .setTitle(getString(R.string.wgstring_bind_success_title))
                .setMessage(message)
                .setButton(getString(R.string.wgstring_close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WGSDK.get().getAccountBindListener().onBindSuccess();
                        getActivity().finish();
                    }
                })
                .show();
    }
}
