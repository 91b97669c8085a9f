// Stand-in for the lightbox native photo filters: the same twelve filters, done in Java on the pixels.
package com.lightbox.android.photoprocessing;

import android.graphics.Bitmap;

public class PhotoProcessing {

    /**
     * Returns a new ARGB_8888 bitmap: 0 original, 1 instafix (auto levels), 2 ansel (hard black and
     * white), 3 testino (punchy), 4 xpro (cross process), 5 retro (faded warm), 6 black and white,
     * 7 sepia, 8 cyano (blue print), 9 georgia (warm glow), 10 sahara (dusty yellow), 11 hdr (local
     * contrast). Any other index gives a copy.
     */
    public static Bitmap filterPhoto(Bitmap bitmap, int position, boolean recycleSource) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        if (recycleSource) {
            bitmap.recycle();
        }
        switch (position) {
            case 1:
                autoLevels(px);
                break;
            case 2:
                matrix(px, grey());
                curves(px, contrast(1.7f, 0), contrast(1.7f, 0), contrast(1.7f, 0));
                break;
            case 3:
                matrix(px, saturation(1.6f));
                curves(px, contrast(1.3f, 0), contrast(1.3f, 0), contrast(1.3f, 0));
                break;
            case 4:
                curves(px, contrast(1.5f, 10), contrast(1.3f, 5), range(50, 200));
                break;
            case 5:
                matrix(px, saturation(0.6f));
                curves(px, range(55, 240), range(45, 225), range(30, 190));
                break;
            case 6:
                matrix(px, grey());
                break;
            case 7:
                matrix(px, new float[] {
                        0.393f, 0.769f, 0.189f, 0,
                        0.349f, 0.686f, 0.168f, 0,
                        0.272f, 0.534f, 0.131f, 0});
                break;
            case 8:
                matrix(px, new float[] {
                        0.10f, 0.20f, 0.05f, 0,
                        0.25f, 0.50f, 0.10f, 20,
                        0.30f, 0.59f, 0.11f, 70});
                break;
            case 9:
                matrix(px, new float[] {
                        1.15f, 0, 0, 20,
                        0, 1.05f, 0, 10,
                        0, 0, 0.85f, 0});
                break;
            case 10:
                matrix(px, saturation(0.5f));
                curves(px, range(40, 255), range(35, 240), range(20, 180));
                break;
            case 11:
                localContrast(px, w, h);
                matrix(px, saturation(1.3f));
                break;
            default:
                break;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    // Rows of r, g, b: three factors and an offset each.
    private static void matrix(int[] px, float[] m) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            px[i] = (c & 0xff000000)
                    | clamp(m[0] * r + m[1] * g + m[2] * b + m[3]) << 16
                    | clamp(m[4] * r + m[5] * g + m[6] * b + m[7]) << 8
                    | clamp(m[8] * r + m[9] * g + m[10] * b + m[11]);
        }
    }

    private static void curves(int[] px, int[] r, int[] g, int[] b) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (c & 0xff000000) | r[(c >> 16) & 0xff] << 16 | g[(c >> 8) & 0xff] << 8 | b[c & 0xff];
        }
    }

    private static float[] grey() {
        return new float[] {0.299f, 0.587f, 0.114f, 0, 0.299f, 0.587f, 0.114f, 0,
                0.299f, 0.587f, 0.114f, 0};
    }

    private static float[] saturation(float s) {
        float r = 0.299f * (1 - s), g = 0.587f * (1 - s), b = 0.114f * (1 - s);
        return new float[] {r + s, g, b, 0, r, g + s, b, 0, r, g, b + s, 0};
    }

    private static int[] contrast(float k, int lift) {
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            t[v] = clamp((v - 128) * k + 128 + lift);
        }
        return t;
    }

    // Maps 0..255 onto low..high.
    private static int[] range(int low, int high) {
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            t[v] = clamp(low + v * (high - low) / 255f);
        }
        return t;
    }

    // Stretches the brightness range so the darkest and brightest 1% become black and white.
    private static void autoLevels(int[] px) {
        int[] hist = new int[256];
        for (int c : px) {
            hist[luma(c)]++;
        }
        int cut = px.length / 100, low = 0, high = 255;
        for (int n = 0; low < 255 && (n += hist[low]) <= cut; low++) {
        }
        for (int n = 0; high > 0 && (n += hist[high]) <= cut; high--) {
        }
        if (high <= low) {
            return;
        }
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            t[v] = clamp((v - low) * 255f / (high - low));
        }
        curves(px, t, t, t);
    }

    // Adds back the difference between each pixel's brightness and a blurred brightness.
    private static void localContrast(int[] px, int w, int h) {
        int radius = Math.max(2, Math.min(w, h) / 40);
        int[] l = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            l[i] = luma(px[i]);
        }
        int[] blur = boxBlur(boxBlur(l, w, h, radius, 1, w), h, w, radius, w, 1);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float d = 1.5f * (l[i] - blur[i]);
            px[i] = (c & 0xff000000) | clamp(((c >> 16) & 0xff) + d) << 16
                    | clamp(((c >> 8) & 0xff) + d) << 8 | clamp((c & 0xff) + d);
        }
    }

    // Averages over 2 * radius + 1 values along lines of n values that are step apart; lines start
    // lineStep apart.
    private static int[] boxBlur(int[] src, int n, int lines, int radius, int step, int lineStep) {
        int[] dst = new int[src.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long sum = 0;
            int count = 0;
            for (int i = 0; i <= radius && i < n; i++) {
                sum += src[base + i * step];
                count++;
            }
            for (int i = 0; i < n; i++) {
                dst[base + i * step] = (int) (sum / count);
                int out = i - radius, in = i + radius + 1;
                if (out >= 0) {
                    sum -= src[base + out * step];
                    count--;
                }
                if (in < n) {
                    sum += src[base + in * step];
                    count++;
                }
            }
        }
        return dst;
    }
}
