/*
 * Holds fixed render sizes in pixels and a set of sizes derived from three scale factors. The
 * derived fields are recomputed only by setkComicScale, setkExportScale and setkEditScale. Each of
 * their getters therefore returns 0 until its scale setter has run once, even though every scale
 * starts at 1. Each derived value is the scale times a base value, truncated to int where the
 * scale is a float.
 */
package air.mobi.xy3d.comics.render;

public class RenderConst {
    public static final int kRenderAvatarWidth = 400;
    public static final int kRenderAvatarHeight = 640;

    public static final int kDrawBufferWidth = 448;
    public static final int kDrawBufferHeight = 428;
    /**
     * Side of one square frame in an action background strip, and the reference space for action
     * positions and scale.
     */
    public static final int kIconWidth = 400;
    public static final int kIconHeight = 400;

    public static final int kBaseComicWidth = 448;
    public static final int kBaseComicHeight = 328;

    /**
     * Stays zero until setkComicScale runs; read through getkComicWidth and getkComicHeight.
     */
    private static int kComicWidth;
    private static int kComicHeight;

    public static final int kComicWidthOffset = (int) (0);

    public static final int kComicHeightOffset = (int) (50);

    public static final int kSquareImageWidth = 448;
    public static final int kSquareImageHeight = 328;

    public static final int kComicThumbnailWidth = 273;
    public static final int kComicThumbnailHeight = 200;

    public static final int kRenderHighPriorityCount = 13;

    public static final int MAX_AVATARS = 2;

    public static final int MAX_BGS = 3;
    private static int kComicScale = 1;

    public static int getkComicScale() {
        return kComicScale;
    }

    /**
     * Example: scale 2 gives a comic size of 896 by 656.
     */
    public static void setkComicScale(int kComicScale) {
        RenderConst.kComicScale = kComicScale;
        setkComicWidth();
        setkComicHeight();
    }

    /**
     * A float, unlike the comic and edit scales, so export sizes can be fractional multiples of
     * the base size.
     */
    private static float kExportScale = 1;
    private static int kExportWidth;
    private static int kExportHeight;
    private static int kShareURLRect_x;
    private static int kShareURLRect_y;
    private static int kShareURLICONRect_y;
    private static int kShareStringRect_x;
    private static int kShareStringRect_y;
    private static int kShareStringRect_width;
    private static int kShareStringRect_height;

    public static float getkExportScale() {
        return kExportScale;
    }

    /**
     * Recomputes the export size and every share-layout value from the new scale. Example: 1.5
     * gives 672 by 492 and a share URL y of 450, while 0.75 gives a share string y of 247 because
     * 247.5 is truncated.
     */
    public static void setkExportScale(float kExportScale) {
        RenderConst.kExportScale = kExportScale;
        setkExportHeight();
        setkExportWidth();

        setkShareURLRect_x();
        setkShareURLRect_y();
        setkShareURLICONRect_y();
        setkShareStringRect_x();
        setkShareStringRect_y();
        setkShareStringRect_width();
        setkShareStringRect_height();
    }

    private static int kEditScale = 1;
    private static int kEditWidth;
    private static int kEditHeight;

    public static int getkEditScale() {
        return kEditScale;
    }

    /**
     * The scale is an integer, so the edit size is an exact multiple of 448 by 328.
     */
    public static void setkEditScale(int kEditScale) {
        RenderConst.kEditScale = kEditScale;
        setkEditWidth();
        setkEditHeight();
    }

    public static int getkShareURLRect_x() {
        return kShareURLRect_x;
    }

    /**
     * This and the setters below take no argument and read the current kExportScale, so calling
     * one alone before setkExportScale uses the default of 1. This x stays 0 at any scale.
     */
    public static void setkShareURLRect_x() {
        RenderConst.kShareURLRect_x = (int) (0.f * kExportScale);
    }

    public static int getkShareURLRect_y() {
        return kShareURLRect_y;
    }

    public static void setkShareURLRect_y() {
        RenderConst.kShareURLRect_y = (int) (300 * kExportScale);
    }

    public static int getkShareURLICONRect_y() {
        return kShareURLICONRect_y;
    }

    public static void setkShareURLICONRect_y() {
        RenderConst.kShareURLICONRect_y = (int) (372 * kExportScale);
    }

    public static int getkShareStringRect_x() {
        return kShareStringRect_x;
    }

    public static void setkShareStringRect_x() {
        RenderConst.kShareStringRect_x = (int) (20 * kExportScale);
    }

    public static int getkShareStringRect_y() {
        return kShareStringRect_y;
    }

    public static void setkShareStringRect_y() {
        RenderConst.kShareStringRect_y = (int) (330 * kExportScale);
    }

    public static int getkShareStringRect_width() {
        return kShareStringRect_width;
    }

    public static void setkShareStringRect_width() {
        RenderConst.kShareStringRect_width = (int) (350 * kExportScale);
    }

    public static int getkShareStringRect_height() {
        return kShareStringRect_height;
    }

    public static void setkShareStringRect_height() {
        RenderConst.kShareStringRect_height = (int) (50 * kExportScale);
    }

    public static int getkExportWidth() {
        return kExportWidth;
    }

    /**
     * Truncates toward zero: 1.1 * 448 = 492.8 gives 492.
     */
    public static void setkExportWidth() {
        RenderConst.kExportWidth = (int) (kExportScale * kBaseComicWidth);
    }

    public static int getkExportHeight() {
        return kExportHeight;
    }

    public static void setkExportHeight() {
        RenderConst.kExportHeight = (int) (kExportScale * kBaseComicHeight);
    }

    public static int getkEditWidth() {
        return kEditWidth;
    }

    public static void setkEditWidth() {
        RenderConst.kEditWidth = kEditScale * kBaseComicWidth;
    }

    public static int getkEditHeight() {
        return kEditHeight;
    }

    public static void setkEditHeight() {
        RenderConst.kEditHeight = kEditScale * kBaseComicHeight;
    }

    public static int getkComicWidth() {
        return kComicWidth;
    }

    public static void setkComicWidth() {
        RenderConst.kComicWidth = kComicScale * kBaseComicWidth;
    }

    public static int getkComicHeight() {
        return kComicHeight;
    }

    public static void setkComicHeight() {
        RenderConst.kComicHeight = kComicScale * kBaseComicHeight;
    }

}
