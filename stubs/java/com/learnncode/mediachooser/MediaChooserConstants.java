// Stand-in for the learnncode media chooser settings, shared by the caller and the chooser screen.
package com.learnncode.mediachooser;

public class MediaChooserConstants {
    public static boolean showVideo = true;
    public static boolean showImage = true;
    public static boolean showCameraVideo = true;
    public static int SELECTED_MEDIA_COUNT = 0;
    public static int MAX_MEDIA_LIMIT = 100;
}
