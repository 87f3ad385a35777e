package com.obmevio.android.utility.imageselector;

import androidx.core.content.FileProvider;

/**
 * Serves picked files as content Uris under the authority "<package>.image_provider" declared in
 * the manifest, with the paths of res/xml/image_selector_file_paths.
 */
public class ImageSelectorFileProvider extends FileProvider {
}
