/*
 * Hosts a WebView that loads a page picked by the "type" argument: three fixed pages get a plain
 * "?source=app" query, and any other or missing type opens the support page. For the support page
 * the server code, role name and role id come from the arguments, the server code is first
 * resolved through WGSDK.toServerCode, and only then is the page loaded with the access token in a
 * request header. A failed resolve shows the error and leaves. File inputs in the page open an
 * image selector, and onActivityResult turns the picked paths into the value the WebView's pending
 * callback expects.
 */
package com.obmevio.android.auth.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.utility.BitmapUtils;
import com.obmevio.android.utility.imageselector.ImageSelector;
import com.obmevio.android.utility.imageselector.ImageSelectorFileProvider;
import com.obmevio.android.utility.imageselector.config.ImageSelectorConfig;
import com.obmevio.android.utility.imageselector.loader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebViewFragment extends BaseFragment {

    private WebView webView;
    /**
     * Every branch of the switch in initViews assigns url, so this starting value is always
     * replaced before a load.
     */
    private String url = "https://cs.publisher.example/cs/ask/";
    private String pageType;
    private String roleId;
    private String roleName;
    private String serverCode;
    /**
     * When true, leaving goes through the activity's back handling instead of this fragment's back
     * stack.
     */
    private boolean exitOnBack = false;

    /**
     * Held until onActivityResult answers it; no code here assigns it, so only filePathCallback is
     * filled by the picker path.
     */
    public ValueCallback<Uri> singleUriCallback;
    /**
     * Set when the page asks for files and cleared once answered, so each request is answered
     * once.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Rebuilt on every result: each picked path, or the path of its compressed copy, ready to hand
     * to the WebView.
     */
    private List<String> selectedFiles = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    protected void initViews(View contentView) {
        webView = contentView.findViewById(R.id.webview);
        initWebView();

        // The value is a String put with putSerializable by PrivacyPolicyFragment; a missing key
        // gives null, which is replaced by "" below.
        pageType = (String) getArguments().getSerializable("type");
        exitOnBack = getArguments().getBoolean("exit_action", false);
        // Keeps the switch and popBackStack from dereferencing null; "" also marks the support
        // page for popBackStack.
        if (pageType == null) pageType = "";

        switch (pageType) {
            case "Privacy Policy":
                url = ApiClient.getInstance().isDebugMode() ? "https://www.test.publisher.example/policy/privacy" : "https://www.publisher.example/policy/privacy";
                loadPageUrl();
                break;

            case "Terms of Service":
                url = ApiClient.getInstance().isDebugMode() ? "https://www.test.publisher.example/policy/member" : "https://www.publisher.example/policy/member";
                loadPageUrl();
                break;

            case "forget_password":
                url = ApiClient.getInstance().isDebugMode() ? "https://member.test.publisher.example/site/forgot-password" : "https://member.publisher.example/site/forgot-password";
                loadPageUrl();
                break;

            // Covers the empty type, so this is the support page; nothing loads until
            // requestServerCode succeeds.
            default:
                url = ApiClient.getInstance().isDebugMode() ? "https://cs.test.publisher.example/cs/ask/" : "https://cs.publisher.example/cs/ask/";
                serverCode = getArguments().getString("server_code", "");
                roleName = getArguments().getString("role_name", "");
                roleId = getArguments().getString("role_id", "");
                //再拿到正確的serverCode
                requestServerCode();
                break;
        }
    }

    /**
     * Appends the query to the url field itself and loads it, e.g. a page URL P becomes
     * P?source=app.
     */
    private void loadPageUrl() {
        url += "?source=app";
        webView.loadUrl(url);
    }

    /**
     * Must run only after serverCode has been replaced by the resolved code. Only the role name is
     * percent-encoded, e.g. "A B" becomes "A%20B"; the game and server codes go in as they are.
     */
    private void loadUrlWithAuth() {
        final HashMap<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("X-OBMEVIO-AUTH", userContext.getAccessToken());
        String authUrl = url + "?source=app&game_code=" + WGSDK.get().getGameCode() + "&server_code=" + serverCode + "&role_name=" + Uri.encode(roleName);
        webView.loadUrl(authUrl, extraHeaders);
    }

    private void initWebView() {
        @SuppressLint("SetJavaScriptEnabled") WebSettings settings = webView.getSettings();
        /* 設定使其可行javascript */
        settings.setJavaScriptEnabled(true);
        // The chrome client supplies onShowFileChooser, which is what routes the page's file
        // inputs to the image selector.
        webView.setWebChromeClient(new PageChromeClient());
        webView.setWebViewClient(new WebViewClient());
        /* 清除快取 */
        webView.clearCache(true);
        /* 設定免跳轉至外部瀏覽器 */
        webView.setWebViewClient(new PageWebViewClient());
    }

    /**
     * Stores the callback before launching so onActivityResult can answer it when the selector
     * returns.
     */
    private void openFilePicker(ValueCallback<Uri[]> pathCallback) {
        filePathCallback = pathCallback;
        // At most 5 images can be picked.
        launchImageSelector(5);
    }

    /**
     * The image loader is set on the shared selector on every call, so thumbnails are always drawn
     * with Glide.
     */
    private void launchImageSelector(int maxSelectCount) {
        ImageSelector.getInstance().setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context)
                        .load(path)
                        .into(imageView);
            }
        });

        ImageSelectorConfig config = new ImageSelectorConfig.Builder()
                .multiSelect(true)
                .showCamera(false)
                .titleBgColor(Color.parseColor("#3F51B5"))
                .showGif(false)
                .maxSelectCount(maxSelectCount)
                .btnText(getString(R.string.wgstring_confirm))
                .title(getString(R.string.image))
                .allImagesText(getString(R.string.all_images))
                .build();

        // Request code 0 is the one onActivityResult checks to treat the result as picked images.
        ImageSelector.getInstance().open(this, config, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing first keeps paths from an earlier pick out of this answer.
        selectedFiles.clear();

        // Picked images arrive under the "result" extra as file paths; files over 5 MB (5 × 1024 ×
        // 1024 = 5,242,880 bytes) are swapped for their compressed copies.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) { //images
            List<String> images = data.getStringArrayListExtra("result");
            for (String path : images) {
                // Files larger than 5 MB are compressed before upload
                if (BitmapUtils.getFileSize(new File(path)) > 1024 * 1024 * 5) {
                    selectedFiles.add(BitmapUtils.compressImage(getActivity(), path));
                } else {
                    selectedFiles.add(path);
                }
            }

            if (singleUriCallback != null) {
                // An empty selection answers with null; otherwise only the first path is passed,
                // parsed directly as a Uri.
                Uri result = selectedFiles.isEmpty() ? null : Uri.parse(selectedFiles.get(0));
                singleUriCallback.onReceiveValue(result);
                singleUriCallback = null;
            }

            if (filePathCallback != null) {
                List<Uri> results = new ArrayList<>();
                for (String file : selectedFiles) {
                    // Each path becomes a content Uri under the authority "<package
                    // name>.image_provider", e.g. package a.b gives a.b.image_provider.
                    results.add(ImageSelectorFileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".image_provider", new File(file)));
                }
                // Both callbacks are nulled after answering so a later result cannot reach an old
                // request.
                filePathCallback.onReceiveValue(results.toArray(new Uri[0]));
                filePathCallback = null;
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // A successful result for request 1 leaves the callbacks pending.
        } else {
            // Any other outcome, including a cancelled pick, answers with null so the page's
            // pending chooser request is closed.
            if (singleUriCallback != null) {
                singleUriCallback.onReceiveValue(null);
                singleUriCallback = null;
            }

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /**
     * Keeps http and https navigation inside this WebView; the other overrides only pass through
     * to the default behaviour.
     */
    class PageWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.v("tag", "url = " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only web schemes are loaded here and reported as handled; other schemes get the
            // default WebViewClient handling.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                view.loadUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class PageChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            openFilePicker(filePathCallback);
            return true;
        }
    }

    @Override
    public void popBackStack() {
        // The support page (empty type) or an exit_action launch leaves through the activity; the
        // fixed pages return to the previous fragment.
        if (pageType.equals("") || exitOnBack) {
            getActivity().onBackPressed();
        } else {
            super.popBackStack();
        }
    }

    /**
     * Resolves the argument server code and role id into the code the support page needs; only
     * success leads to a page load.
     */
    public void requestServerCode() {
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {

            @Override
            public void onSuccess(String data) {
                onCodeReady(data);
            }

            // Stores the resolved code before loading, since loadUrlWithAuth reads serverCode.
            public void onCodeReady(String code) {
                serverCode = code;
                onServerCodeReady();
            }

            @Override
            public void onFailed(EventError error) {
                showError(error);
            }
        });
    }

    public void onServerCodeReady() {
        loadUrlWithAuth();
    }


    /**
     * After the message is shown the fragment leaves through popBackStack, which for the support
     * page goes through the activity.
     */
    public void showError(EventError error) {
        showMessage(error.getMessage());
        popBackStack();
    }
}
