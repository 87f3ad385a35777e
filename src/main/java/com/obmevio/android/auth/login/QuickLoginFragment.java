/*
 * Quick-login screen for a returning user. The start button calls the presenter's quickLogin, and
 * the switch button opens ChooseLoginFragment to pick another method.
 */
package com.obmevio.android.auth.login;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.BaseAuthFragment;
import com.obmevio.android.utility.BitmapUtils;

public class QuickLoginFragment extends BaseAuthFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_login_quickly;
    }

    @Override
    protected void initViews(View view) {
        Button switchButton = view.findViewById(R.id.btn_switch);
        Button startButton = view.findViewById(R.id.btn_start);
        // When the SDK supplies a start-button image that loads, it replaces the button background
        // and the text is cleared so only the image shows. If the image is null, the layout's
        // default button is kept.
        Bitmap bitmap = BitmapUtils.loadBitmap(getActivity(), WGSDK.get().getStartButtonBg());
        if (bitmap != null) {
            startButton.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
            startButton.setText("");
        }
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps to the chooser instead of logging out, so the stored user stays in place
                // until another login replaces it.
                replaceFragment(ChooseLoginFragment.class);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on authCallback having been set through setAuthCallback before the button
                // is pressed.
                authCallback.quickLogin();
            }
        });
    }
}
