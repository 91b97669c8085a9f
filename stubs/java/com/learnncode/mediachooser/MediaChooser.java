// Stand-in for the learnncode media chooser entry: the selection limit and the broadcast it sends.
package com.learnncode.mediachooser;

public class MediaChooser {
    public static final String IMAGE_SELECTED_ACTION_FROM_MEDIA_CHOOSER = "lNc_imageSelectedAction";

    public static void setSelectionLimit(int limit) {
        MediaChooserConstants.MAX_MEDIA_LIMIT = limit;
    }
}
