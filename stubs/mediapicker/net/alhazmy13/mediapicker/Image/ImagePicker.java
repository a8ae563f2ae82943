/*
 * Stand-in for ImagePicker of the MediaPicker library (net.alhazmy13.mediapicker), which no
 * registry here serves. Only what the app calls: build() opens the system's picker through
 * ImageActivity, and the picture comes back as a JPG file path in the ArrayList<String> extra
 * EXTRA_IMAGE_PATH, under request code 42141.
 */
package net.alhazmy13.mediapicker.Image;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    public static final int IMAGE_PICKER_REQUEST_CODE = 42141;

    public enum Mode {GALLERY}

    public enum Directory {DEFAULT}

    public enum Extension {JPG}

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder mode(Mode mode) {
            return this;
        }

        public Builder allowMultipleImages(boolean allowMultiple) {
            return this;
        }

        public Builder directory(Directory directory) {
            return this;
        }

        public Builder extension(Extension extension) {
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            return this;
        }

        public void build() {
            activity.startActivityForResult(new Intent(activity, ImageActivity.class), IMAGE_PICKER_REQUEST_CODE);
        }
    }
}
