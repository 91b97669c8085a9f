// Renderer stand-in: Robolectric shadow for the native avatar and image library behind mobi.privevik.LibAvatar.
package air.mobi.xy3d.comics.shadow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.privevik.LibAvatar;

@Implements(value = LibAvatar.class, isInAndroidSdk = false)
public class ShadowLibAvatar {

    private static final String SKIN = "ffcc99";
    private static final String HAIR = "926715";
    private static final String EYE = "36a7e9";
    // the base colour keys; any other colour key belongs to the clothes
    private static final String[] BASE_COLOURS = {SKIN, HAIR, "4f453e", "ff9866", "ff9999", "b88eb6", EYE};

    private static final Map<Integer, JSONObject> sCons = new ConcurrentHashMap<Integer, JSONObject>();
    private static final Map<Integer, Boolean> sConOnlyHead = new ConcurrentHashMap<Integer, Boolean>();
    private static final AtomicInteger sNextCon = new AtomicInteger(1);
    private static final Map<Integer, int[]> sSaved = new ConcurrentHashMap<Integer, int[]>();
    private static volatile Bitmap sBuffer;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int native_avatar_init(Context c, String path) {
        return 0;
    }

    @Implementation
    protected static int native_avatar_set_draw_buffer(Bitmap dst, float screenWidth, int msaaSamples) {
        sBuffer = dst;
        return 0;
    }

    @Implementation
    protected static int native_avatar_uninit() {
        sBuffer = null;
        sCons.clear();
        sConOnlyHead.clear();
        return 0;
    }

    @Implementation
    protected static int native_avatar_con_create(String json, int type) {
        if (json == null) {
            return 0;
        }
        try {
            int ptr = sNextCon.getAndIncrement();
            sCons.put(ptr, new JSONObject(json));
            sConOnlyHead.put(ptr, type != 0);
            return ptr;
        } catch (JSONException e) {
            return 0;
        }
    }

    @Implementation
    protected static void native_avatar_con_release(int ptr) {
        sCons.remove(ptr);
        sConOnlyHead.remove(ptr);
    }

    /**
     * Sets a dotted path such as "head.rotation"; type is the ObjectType ordinal (TINT=0 ... TOBJECT=4).
     */
    @Implementation
    protected static void native_avatar_con_set(int ptr, String key, String json, int type) {
        JSONObject node = sCons.get(ptr);
        if (node == null) {
            return;
        }
        try {
            String[] path = key.split("\\.");
            for (int i = 0; i < path.length - 1; i++) {
                JSONObject next = node.optJSONObject(path[i]);
                if (next == null) {
                    next = new JSONObject();
                    node.put(path[i], next);
                }
                node = next;
            }
            Object value;
            switch (type) {
                case 0: value = Integer.parseInt(json); break;
                case 1: value = Boolean.parseBoolean(json); break;
                case 2: value = Double.parseDouble(json); break;
                case 4: value = new JSONObject(json); break;
                default: value = json; break;
            }
            node.put(path[path.length - 1], value);
        } catch (JSONException e) {
            // a malformed TOBJECT value leaves the connector as it was
        }
    }

    /**
     * Draws a plain figure into the draw buffer: (x, y) is the bottom centre, the figure stands
     * 300 units tall at scale 1 and is turned by angle degrees around (x, y). Skin, hair, eye and
     * clothes colours come from the avatar's colours, the eyes follow head.rotation (0..7).
     * The flags are read in the order LibAvatar.avatar_con_render passes them (onlyHead second,
     * clearBuffer eighth), not by the names of the native declaration.
     */
    @Implementation
    protected static int native_avatar_con_render(int ptr, int onlyHead, float x, float y, float scaleX, float scaleY, int angle, int clearBuffer, int makeItGray, int preAlpha) {
        JSONObject avatar = sCons.get(ptr);
        Bitmap dst = sBuffer;
        if (avatar == null || dst == null || dst.isRecycled()) {
            return -1;
        }
        if (clearBuffer != 0) {
            dst.eraseColor(Color.TRANSPARENT);
        }
        JSONObject colours = avatar.optJSONObject("colours");
        if (colours == null) {
            colours = new JSONObject();
        }
        JSONObject body = avatar.optJSONObject("body");
        JSONObject head = avatar.optJSONObject("head");
        boolean headOnly = onlyHead != 0 || Boolean.TRUE.equals(sConOnlyHead.get(ptr))
                || (body != null && body.optBoolean("onlyHead"));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (makeItGray != 0) {
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(grey));
        }
        Canvas c = new Canvas(dst);
        c.translate(x, y);
        c.rotate(angle);
        c.scale(scaleX, scaleY);
        // the head sits on the body, or on the anchor when only the head is drawn
        float headY = headOnly ? -60 : -245;
        if (!headOnly) {
            paint.setColor(clothesColour(colours, body));
            c.drawRect(-40, -190, 40, 0, paint);
        }
        paint.setColor(colour(colours.opt(HAIR), 0xFF926715));
        c.drawCircle(0, headY - 6, 58, paint);
        paint.setColor(colour(colours.opt(SKIN), 0xFFFFCC99));
        c.drawCircle(0, headY + 4, 52, paint);
        // rotation 0 faces front, 2 and 6 are profiles, 4 shows the back of the head
        double turn = Math.PI / 4 * (head != null ? head.optInt("rotation") : 0);
        if (Math.cos(turn) > -0.5) {
            float dx = (float) (30 * Math.sin(turn));
            paint.setColor(colour(colours.opt(EYE), 0xFF36A7E9));
            c.drawCircle(dx - 18, headY, 8, paint);
            c.drawCircle(dx + 18, headY, 8, paint);
        }
        return 0;
    }

    // the first clothes colour key, else a colour made from the clothes names
    private static int clothesColour(JSONObject colours, JSONObject body) {
        TreeSet<String> keys = new TreeSet<String>();
        for (java.util.Iterator<String> it = colours.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String base : BASE_COLOURS) {
            keys.remove(base);
        }
        if (!keys.isEmpty()) {
            return colour(colours.opt(keys.first()), 0);
        }
        JSONArray clothes = body != null ? body.optJSONArray("clothes") : null;
        return 0xFF000000 | String.valueOf(clothes).hashCode();
    }

    // colours are numbers or hex strings ("0xff9966", "ff9966"); drawn opaque
    private static int colour(Object value, int fallback) {
        if (value instanceof Number) {
            return 0xFF000000 | ((Number) value).intValue();
        }
        if (value instanceof String) {
            String s = ((String) value).replaceFirst("^(0x|#)", "");
            return 0xFF000000 | (int) Long.parseLong(s, 16);
        }
        return fallback;
    }

    /**
     * (width << 16) | height, or -1 when the file is not an image.
     */
    @Implementation
    protected static int native_get_png_info_path(String path, ByteBuffer buffer) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return -1;
        }
        return (opts.outWidth & 0x7FFF) << 16 | (opts.outHeight & 0x7FFF);
    }

    /**
     * Decodes subsampled by scale into the top left of dst; the rest of dst is cleared.
     */
    @Implementation
    protected static int native_decode_png_path(String path, Bitmap dst, ByteBuffer temp, int scale, int color_format) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        Bitmap src = BitmapFactory.decodeFile(path, opts);
        if (src == null) {
            return -1;
        }
        int w = Math.min(src.getWidth(), dst.getWidth());
        int h = Math.min(src.getHeight(), dst.getHeight());
        // pixels, not a Canvas SRC draw: under Robolectric that also paints dst outside the rect
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        dst.eraseColor(Color.TRANSPARENT);
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        src.recycle();
        return 0;
    }

    // saved copies: {width, height, pixels...}
    @Implementation
    protected static int native_save_bitmap(Bitmap bitmap, int ticket) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] copy = new int[w * h + 2];
        copy[0] = w;
        copy[1] = h;
        bitmap.getPixels(copy, 2, w, 0, 0, w, h);
        sSaved.put(ticket, copy);
        return 0;
    }

    @Implementation
    protected static int native_restore_bitmap(Bitmap bitmap, int ticket) {
        int[] copy = sSaved.get(ticket);
        if (copy == null || copy[0] != bitmap.getWidth() || copy[1] != bitmap.getHeight()) {
            return -1;
        }
        bitmap.setPixels(copy, 2, copy[0], 0, 0, copy[0], copy[1]);
        return 0;
    }

    @Implementation
    protected static int native_delete_bitmap(int ticket) {
        return sSaved.remove(ticket) != null ? 0 : -1;
    }
}
