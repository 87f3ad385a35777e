package com.obmevio.android.utility.imageselector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.obmevio.android.utility.imageselector.config.ImageSelectorConfig;
import com.obmevio.android.utility.imageselector.loader.ImageLoader;

/**
 * Opens ImageSelectorActivity for a result. The result Intent carries the picked paths as the
 * String ArrayList extra "result".
 */
public class ImageSelector {

    private static final ImageSelector INSTANCE = new ImageSelector();

    private ImageLoader imageLoader;

    private ImageSelector() {
    }

    public static ImageSelector getInstance() {
        return INSTANCE;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Starts the picker from the fragment; its result comes to the fragment's onActivityResult
     * with requestCode. Nothing happens while the fragment is not attached.
     */
    public void open(Fragment fragment, ImageSelectorConfig config, int requestCode) {
        if (fragment == null) {
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.EXTRA_CONFIG, config);
        fragment.startActivityForResult(intent, requestCode);
    }
}
