/*
 * Base for the SDK's screens: it inflates the subclass layout, wires an optional header back
 * button, then lets the subclass set up its views. Navigation and progress are not handled here
 * but sent as local broadcasts with fixed action strings for a receiver in the host activity.
 * Subclasses supply getLayoutId and initViews, and userContext is filled from WGSDK just before
 * initViews runs.
 */
package com.obmevio.android.home;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.account.UserManager;
import com.obmevio.android.utility.ProgressDialogHelper;
import com.obmevio.android.widget.view.PageView;

public abstract class BaseFragment extends Fragment implements PageView {

    protected UserManager userContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        View headerButton = root.findViewById(R.id.button_header);
        if (null != headerButton) {
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popBackStack();
                }
            });
        }
        // When the SDK is not initialised the view is returned as null, so initViews never runs
        // and userContext stays unset.
        if (!WGSDK.isInit()) {
            return null;
        }
        userContext = WGSDK.get().getUserContext();
        initViews(root);
        return root;
    }

    protected void replaceFragment(Class<?> fragmentClass) {
        replaceFragmentWithArgs(fragmentClass, null);
    }

    protected void replaceFragmentWithArgs(Class<?> fragmentClass, Bundle bundle) {
        // The fragment class and the optional bundle travel as the extras EXTRA_FRAGMENT and
        // EXTRA_ARGS; replaceFragment passes a null bundle.
        LocalBroadcastManager.getInstance(getActivity())
            .sendBroadcast(new Intent("com.obmevio.android.action.REPLACE_FRAGMENT")
                .putExtra("EXTRA_FRAGMENT", fragmentClass)
                .putExtra("EXTRA_ARGS", bundle));
    }

    @Override
    public void popBackStack() {
        LocalBroadcastManager.getInstance(getActivity())
            .sendBroadcast(new Intent("com.obmevio.android.action.POP_BACK_STACK"));
    }

    @Override
    public void showProgress() {
        LocalBroadcastManager.getInstance(getActivity())
            .sendBroadcast(new Intent("com.obmevio.android.action.SHOW_PROGRESS"));
    }

    @Override
    public void hideProgress() {
        LocalBroadcastManager.getInstance(getActivity())
            .sendBroadcast(new Intent("com.obmevio.android.action.HIDE_PROGRESS"));
    }

    @Override
    public void showMessage(String message) {
        // Any progress is hidden before the message is shown through ProgressDialogHelper.
        hideProgress();
        ProgressDialogHelper.showMessage(getActivity(),message);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initViews(View root);
}
