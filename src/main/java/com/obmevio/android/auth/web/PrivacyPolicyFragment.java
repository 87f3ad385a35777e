/*
 * Shows the policy screen and acts on its three buttons. The terms and privacy buttons open
 * WebViewFragment with a "type" argument that picks which page it loads. The accept button records
 * the current time as a formatted string through the user context's acceptPolicy, then shows that
 * same string in a reminder dialog. The dialog cannot be cancelled, so closing it is the only way
 * back, and closing pops this fragment off the back stack.
 */
package com.obmevio.android.auth.web;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.widget.AlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PrivacyPolicyFragment extends BaseFragment {

    private Button acceptButton;
    private Button privacyButton;
    private Button termsButton;

    /**
     * Formats local time to the second; Locale.ENGLISH keeps the digits ASCII whatever the device
     * locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_privacy_policy;
    }

    @Override
    protected void initViews(View contentView) {
        acceptButton = contentView.findViewById(R.id.btn_accept);
        privacyButton = contentView.findViewById(R.id.btn_privacy);
        termsButton = contentView.findViewById(R.id.btn_terms);

        Log.e(WGSDK.TAG, "show policy");

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // This value must match a case label in WebViewFragment.initViews exactly, or that
                // fragment falls through to its default page.
                b.putSerializable("type", "Terms of Service");
                replaceFragmentWithArgs(WebViewFragment.class, b);
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putSerializable("type", "Privacy Policy");
                replaceFragmentWithArgs(WebViewFragment.class, b);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same string is both stored by acceptPolicy and shown in the dialog, so the
                // user sees the exact time that was recorded.
                final String timeStamp = dateFormat.format(System.currentTimeMillis());
                WGSDK.get().getUserContext().acceptPolicy(timeStamp);
                // setCancelable(false) means back or an outside tap cannot close the dialog; only
                // the close button dismisses it and leaves the screen.
                new AlertDialogBuilder(getActivity())
                        .setLayout(R.layout.alert_dialog_vertical_btn_layout)
                        .setTitle(getString(R.string.wgstring_reminder))
                        .setMessage(String.format(getString(R.string.wgstring_agree_action), timeStamp), 13.0F)
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.wgstring_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popBackStack();
                            }
                        }).show();
            }
        });
    }

}
