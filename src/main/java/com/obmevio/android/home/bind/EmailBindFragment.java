/*
 * First step of binding the account to an email. The user enters an address, asks the server to
 * mail a verification code, then enters the code, which is checked locally against a hash from the
 * send response before moving to PasswordBindFragment. initViews starts fetching the mail config
 * and restores the last send time and any unexpired earlier send from the user context. Sending is
 * throttled by the config's interval through a one-second countdown in refreshSendState. Text
 * watchers set the validation flags that updateSubmitState turns into the submit button's state.
 */
package com.obmevio.android.home.bind;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.BaseResponse;
import com.obmevio.android.api.response.config.MailConfig;
import com.obmevio.android.api.response.login.EmailResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.view.ClearEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EmailBindFragment extends BaseFragment {

    /**
     * Both this and codeValid must be true for submit to be enabled.
     */
    private boolean emailValid = false;

    private boolean codeValid = false;

    private TextView errorText;

    private ClearEditText emailInput;

    private ClearEditText codeInput;

    private TextView sendCodeText;

    private Button sendCodeButton;

    private Button submitButton;

    /**
     * Null until fetchMailConfig succeeds; while null the send button stays disabled.
     */
    private MailConfig mailConfig;

    // 重复点击控制标识
    private boolean sending = false;

    // 用户是否手动输入过邮箱
    private boolean emailEdited = false;

    // 用户是否手动输入过验证码
    private boolean codeEdited = false;

    // 记录邮箱对应的验证码签名
    private Map<String,String> sentHashes = new HashMap<String,String>();

    /**
     * Non-null only while a resend countdown runs; refreshSendState creates it and shuts it down
     * once the interval passes, and onDestroyView also stops it.
     */
    private ScheduledExecutorService resendScheduler;

    /**
     * Latest send result, also saved as JSON in the user context so a reopened screen can restore
     * it until it expires.
     */
    private EmailResponse emailResponse;

    /**
     * Treated as seconds since the epoch, since refreshSendState subtracts it from the current
     * time in seconds.
     */
    private long lastSendTime;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_signup_bind;
    }

    @Override
    protected void initViews(View root) {
        // The request is asynchronous; its callbacks use errorText and the send views, which are
        // assigned later in this method.
        fetchMailConfig();
        lastSendTime = WGSDK.get().getUserContext().getLastSendMailTime();
        // Restoring seeds sentHashes, so a code mailed before the screen was reopened can still
        // validate.
        restoreEmailResponse();
        emailInput = root.findViewById(R.id.edit_account_email);
        codeInput = root.findViewById(R.id.edit_email_code);
        errorText = root.findViewById(R.id.tv_error_info);
        emailInput.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rechecks the address format, marks the email as touched and recomputes
                // submit and send state.
                emailValid = StringUtils.validAccount(s.toString());
                emailEdited = true;
                emailInput.setStateInputError(!emailValid);
                updateSubmitState();
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit checks the code against the hash stored for the current email; see
                // isCodeValid.
                codeValid = isCodeValid(s.toString());
                codeEdited = true;
                codeInput.setStateInputError(!codeValid);
                updateSubmitState();
            }
        });

        submitButton = root.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit makes no server call; email and code go to PasswordBindFragment, which
                // sends the bind request.
                String email = emailInput.getText().toString();
                String code = codeInput.getText().toString();
                Bundle args = new Bundle();
                args.putString("email",email);
                args.putString("code",code);
                replaceFragmentWithArgs(PasswordBindFragment.class,args);
            }
        });

        sendCodeText = root.findViewById(R.id.tv_send_email);
        sendCodeButton = root.findViewById(R.id.btn_send);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // 重复点击判断
                if(sending){
                    return;
                }
                // Cleared in both the success handler and onFailed, so a finished request
                // re-allows sending.
                sending = true;
                ApiClient.getInstance()
                        .getAccountApi()
                        .sendMail("", "email-verification", emailInput.getText().toString())
                        .enqueue(new ApiCallback<BaseResponse<EmailResponse>>() {
                            @Override
                            public void onSuccess(BaseResponse<EmailResponse> data) {
                                handleSendResponse(data);
                            }

                            public void handleSendResponse(BaseResponse<EmailResponse> response) {
                                sending = false;
                                hideProgress();
                                // On success the response is saved as JSON, its hash is stored
                                // under the returned email, and the server's send time becomes the
                                // start of the resend countdown, also saved.
                                if(response.isSuccess()) {
                                    emailResponse = response.getData();
                                    WGSDK.get().getUserContext().setLastVerificationMail(new Gson().toJson(emailResponse));
                                    sentHashes.put(emailResponse.getEmail(), emailResponse.getHash());
                                    lastSendTime = emailResponse.getSendTime();
                                    WGSDK.get().getUserContext().setLastSendMailTime(lastSendTime);
                                    refreshSendState();
                                } else {
                                    // The error is shown through post, queuing the view update on
                                    // errorText's message queue.
                                    errorText.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            errorText.setVisibility(View.VISIBLE);
                                            errorText.setText(response.getMessage());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailed(EventError eventError) {
                                // A network failure shows no message; it only clears progress and
                                // the duplicate-send guard.
                                hideProgress();
                                sending = false;
                            }
                        });
            }
        });
        codeInput.setErrorDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.background_red_border_text));
        emailInput.setErrorDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.background_red_border_text));
    }

    private void restoreEmailResponse() {
        String json = WGSDK.get().getUserContext().getLastVerificationMail();
        if(json != null && !json.isEmpty()) {
            emailResponse = new Gson().fromJson(json, EmailResponse.class);
            // Expiry is compared with the current time in seconds: with now at 1000, expired 1000
            // discards the saved response, while expired 1001 keeps it and registers its hash.
            if (emailResponse.getExpired() <= System.currentTimeMillis() / 1000) {
                emailResponse = null;
            } else {
                sentHashes.put(emailResponse.getEmail(), emailResponse.getHash());
            }
        } else {
            emailResponse = null;
        }
    }

    /**
     * Fetches the email-verification mail config; success refreshes the send state so the interval
     * applies, failure shows the error message.
     */
    private void fetchMailConfig() {
        ApiClient.getInstance()
                .getAccountApi()
                .getMailConfig("email-verification")
                .enqueue(new ApiCallback<BaseResponse<MailConfig>>() {
                    @Override
                    public void onSuccess(BaseResponse<MailConfig> data) {
                        handleMailConfig(data);
                    }

                    @Override
                    public void onFailed(EventError error) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(error.getMessage());
                    }

                    public void handleMailConfig(BaseResponse<MailConfig> response) {
                        mailConfig = response.getData();
                        Log.e(WGSDK.TAG,"MailConfig = "+new Gson().toJson(mailConfig));
                        refreshSendState();
                    }
                });
    }

    /**
     * A code is valid when StringUtils.md5 of the email followed by the code equals, ignoring
     * case, the hash stored for that email. With no hash stored for the address, equalsIgnoreCase
     * gets null and returns false, so no code validates until one was sent to that exact address.
     */
    private boolean isCodeValid(String code){
        return StringUtils.md5(emailInput.getText().toString()+code).equalsIgnoreCase(sentHashes.get(emailInput.getText().toString()));
    }

    /**
     * Errors show only after the email was edited. With a valid email the code is rechecked,
     * because changing the email changes which stored hash applies; an invalid email shows the
     * format error and skips the code check. Submit is enabled only when both flags are true.
     */
    private void updateSubmitState() {
        if(emailEdited){
            if(emailValid){
                errorText.setVisibility(View.GONE);
                if(codeEdited){
                    codeValid = isCodeValid(codeInput.getText().toString());
                    codeInput.setStateInputError(!codeValid);
                    if(!codeValid){
                        errorText.setText(R.string.wgstring_wg_member_email_code_error);
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                errorText.setText(R.string.wgstring_email_format_error);
                errorText.setVisibility(View.VISIBLE);
            }
            refreshSendState();
        }
        if (codeValid && emailValid) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshSendState() {
        // Whole seconds since the last send, e.g. last send at 1000 and now at 1045 gives 45.
        int elapsedSeconds = (int) (System.currentTimeMillis() / 1000 - lastSendTime);
        if(mailConfig != null) {
            // Sending is allowed only when the interval is strictly less than the elapsed time:
            // with an interval of 60, 45 elapsed seconds starts or keeps the countdown, 61 allows
            // sending if the email is valid.
            if (mailConfig.getInterval_time() < elapsedSeconds) {
                if (!emailValid) {
                    sendCodeText.setTextColor(Color.parseColor("#414141"));
                    sendCodeButton.setEnabled(false);
                } else {
                    sendCodeText.setTextColor(Color.parseColor("#ffffff"));
                    sendCodeText.setText(getString(R.string.wgstring_register_send_email_code));
                    sendCodeButton.setEnabled(true);
                }
                // Once the interval has passed, any running countdown is stopped and released so a
                // later send can start a new one.
                if (resendScheduler != null) {
                    resendScheduler.shutdown();
                    resendScheduler = null;
                }
            } else {
                sendCodeButton.setEnabled(false);
                // Only one scheduler is created; later calls during the countdown just keep the
                // button disabled.
                if (resendScheduler == null) {
                    sendCodeText.setTextColor(Color.parseColor("#414141"));
                    resendScheduler = Executors.newSingleThreadScheduledExecutor();
                    // Every second the task posts to sendCodeText's message queue, shows the
                    // remaining time and calls refreshSendState again, which ends the countdown
                    // once the interval passes.
                    resendScheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            // After the fragment detaches, the scheduler stops itself and drops
                            // the text view reference.
                            if(isDetached()) {
                                resendScheduler.shutdown();
                                resendScheduler = null;
                                sendCodeText = null;
                                return;
                            }
                            sendCodeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the update when the fragment has no view.
                                    if (getView() == null) {
                                        return;
                                    }
                                    // Remaining time is the interval minus elapsed seconds, e.g.
                                    // 60 - 45 = 15, formatted by StringUtils.getS2M and appended
                                    // to the send label.
                                    sendCodeText.setText(getString(R.string.wgstring_register_send_email_code) + StringUtils.getS2M(mailConfig.getInterval_time() - (int)(System.currentTimeMillis()/1000 - lastSendTime)));
                                    refreshSendState();
                                }
                            });
                        }
                    }, 0, 1, TimeUnit.SECONDS);
                }
            }
        } else {
            // Without a mail config, sending stays disabled.
            sendCodeText.setTextColor(Color.parseColor("#414141"));
            sendCodeButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown together with the view, so the task no longer posts to the text
        // view.
        if (resendScheduler != null) {
            resendScheduler.shutdown();
            resendScheduler = null;
        }
    }

    @Override
    public void popBackStack() {
        // Replaces the broadcast-based back navigation with the activity's own back press.
        getActivity().onBackPressed();
    }
}
