package com.obmevio.android.utility.imageselector.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Draws the image at a file path into a view of the picker grid.
 */
public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
