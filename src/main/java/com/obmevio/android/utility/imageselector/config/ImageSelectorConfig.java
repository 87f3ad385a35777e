/*
 * Holds the picker's settings: a nested Builder writes each value straight into one config
 * instance and build hands that same instance back. The picker reads the limit only through
 * getSelectLimit, which folds multiSelect and maxSelectCount into one number. The class implements
 * Serializable with a fixed serialVersionUID, so a config can be passed along as a whole.
 */
package com.obmevio.android.utility.imageselector.config;

import java.io.Serializable;

/**
 * How the picker looks and how many images it lets one pick. Texts left null fall back to the
 * picker's own strings.
 */
public class ImageSelectorConfig implements Serializable {

    /**
     * Pinned at 1, so serialized configs keep loading after compatible field changes; changing it
     * makes forms written under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With the default count of 9, an untouched builder yields a limit of 9.
     */
    private boolean multiSelect = true;
    /**
     * Kept for callers; the picker offers no camera tile.
     */
    private boolean showCamera = false;
    private int titleBgColor = 0xFF3F51B5;
    private boolean showGif = false;
    /**
     * Read only through getSelectLimit, where zero or a negative count becomes 1: for example, 0
     * gives max(1, 0) = 1.
     */
    private int maxSelectCount = 9;
    private String btnText;
    private String title;
    private String allImagesText;

    public int getTitleBgColor() {
        return titleBgColor;
    }

    public boolean isShowGif() {
        return showGif;
    }

    /**
     * How many images can be picked: maxSelectCount (at least 1) in multi-select, else 1.
     */
    public int getSelectLimit() {
        return multiSelect ? Math.max(1, maxSelectCount) : 1;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getTitle() {
        return title;
    }

    public String getAllImagesText() {
        return allImagesText;
    }

    public static class Builder {
        /**
         * Exactly one config exists per builder, and build returns it rather than a copy, so
         * setter calls made after build still change the returned object.
         */
        private final ImageSelectorConfig config = new ImageSelectorConfig();

        public Builder multiSelect(boolean multiSelect) {
            config.multiSelect = multiSelect;
            return this;
        }

        public Builder showCamera(boolean showCamera) {
            config.showCamera = showCamera;
            return this;
        }

        public Builder titleBgColor(int color) {
            config.titleBgColor = color;
            return this;
        }

        public Builder showGif(boolean showGif) {
            config.showGif = showGif;
            return this;
        }

        public Builder maxSelectCount(int count) {
            config.maxSelectCount = count;
            return this;
        }

        public Builder btnText(String text) {
            config.btnText = text;
            return this;
        }

        public Builder title(String title) {
            config.title = title;
            return this;
        }

        public Builder allImagesText(String text) {
            config.allImagesText = text;
            return this;
        }

        public ImageSelectorConfig build() {
            return config;
        }
    }
}
