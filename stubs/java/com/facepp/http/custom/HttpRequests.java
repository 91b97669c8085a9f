// Stand-in for the Face++ client (the service is gone): finds the face in the image itself, as
// the skin-coloured area, and places the landmarks in it. Coordinates are percentages of the image.
package com.facepp.http.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequests {
    private final HashMap<String, JSONObject> landmarks = new HashMap<String, JSONObject>();

    private int width;
    private int height;
    private int[] px;
    private float left;
    private float top;
    private float faceW;
    private float faceH;

    /**
     * The key, secret and the region, debug and https flags are ignored and nothing connects; the
     * Face++ client sends them to the service.
     */
    public HttpRequests(String apiKey, String apiSecret, boolean isCN, boolean isDebug,
                        boolean isHttps) {
    }

    public JSONObject detectionDetect(PostParameters params) throws FaceppParseException {
        byte[] img = params.getImg();
        Bitmap bitmap = img == null ? null : BitmapFactory.decodeByteArray(img, 0, img.length);
        if (bitmap == null) {
            throw new FaceppParseException("detection/detect: no image");
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        px = new int[width * height];
        bitmap.getPixels(px, 0, width, 0, 0, width, height);
        try {
            JSONObject result = new JSONObject();
            result.put("img_width", width);
            result.put("img_height", height);
            JSONArray faces = new JSONArray();
            // At most one face is reported, whereas the service returns every face it finds.
            if (findFace()) {
                faces.put(face());
            }
            result.put("face", faces);
            return result;
        } catch (JSONException e) {
            throw new FaceppParseException(e.getMessage());
        }
    }

    public JSONObject detectionLandmark(PostParameters params) throws FaceppParseException {
        // Face ids live only in this object's map, so landmark works only on the same HttpRequests
        // that ran detect; the service keeps faces on its side.
        JSONObject landmark = landmarks.get(params.getFaceId());
        if (landmark == null) {
            throw new FaceppParseException("detection/landmark: unknown face_id " + params.getFaceId());
        }
        try {
            JSONObject one = new JSONObject();
            one.put("face_id", params.getFaceId());
            one.put("landmark", landmark);
            return new JSONObject().put("result", new JSONArray().put(one));
        } catch (JSONException e) {
            throw new FaceppParseException(e.getMessage());
        }
    }

    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
                && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15;
    }

    private static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    // The face box is the skin pixels' centroid with a width and height of 2 * sqrt(3) standard
    // deviations (the size of an even spread). No face when under 1% of the image is skin.
    private boolean findFace() {
        double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isSkin(px[y * width + x])) {
                    n++;
                    sx += x;
                    sy += y;
                    sxx += (double) x * x;
                    syy += (double) y * y;
                }
            }
        }
        if (n < px.length / 100.0) {
            return false;
        }
        double cx = sx / n, cy = sy / n;
        double spread = 2 * Math.sqrt(3);
        faceW = (float) Math.min(width, spread * Math.sqrt(Math.max(1, sxx / n - cx * cx)));
        faceH = (float) Math.min(height, spread * Math.sqrt(Math.max(1, syy / n - cy * cy)));
        left = (float) Math.max(0, Math.min(width - faceW, cx - faceW / 2));
        top = (float) Math.max(0, Math.min(height - faceH, cy - faceH / 2));
        return true;
    }

    private JSONObject face() throws JSONException {
        // Eyes: the darkest row in the upper face; mouth: the reddest row in the lower face.
        float eyeY = pickRow(0.25f, 0.55f, true);
        float mouthY = pickRow(0.65f, 0.92f, false);
        float noseY = (eyeY + 2 * mouthY) / 3;
        float eyeLuma = bandLuma(eyeY - 0.04f, eyeY + 0.04f);
        float faceLuma = bandLuma(0, 1);

        JSONObject l = new JSONObject();
        // A fixed set of points at set proportions of the face box, placed from only two picked
        // rows, whereas the service locates each landmark in the image.
        l.put("contour_left1", point(0, eyeY));
        l.put("contour_right1", point(1, eyeY));
        l.put("contour_chin", point(0.5f, 1));
        l.put("left_eye_left_corner", point(0.18f, eyeY));
        l.put("left_eye_right_corner", point(0.40f, eyeY));
        l.put("left_eye_top", point(0.29f, eyeY - 0.035f));
        l.put("left_eye_bottom", point(0.29f, eyeY + 0.035f));
        l.put("left_eye_pupil", point(0.29f, eyeY));
        l.put("right_eye_left_corner", point(0.60f, eyeY));
        l.put("right_eye_right_corner", point(0.82f, eyeY));
        l.put("right_eye_top", point(0.71f, eyeY - 0.035f));
        l.put("right_eye_bottom", point(0.71f, eyeY + 0.035f));
        l.put("right_eye_pupil", point(0.71f, eyeY));
        l.put("nose_left", point(0.40f, noseY));
        l.put("nose_right", point(0.60f, noseY));
        l.put("mouth_left_corner", point(0.33f, mouthY));
        l.put("mouth_right_corner", point(0.67f, mouthY));
        l.put("mouth_upper_lip_top", point(0.5f, mouthY - 0.045f));
        l.put("mouth_lower_lip_bottom", point(0.5f, mouthY + 0.05f));
        String faceId = UUID.randomUUID().toString().replace("-", "");
        landmarks.put(faceId, l);

        JSONObject position = new JSONObject();
        position.put("center", point(0.5f, 0.5f));
        position.put("width", percent(faceW, width));
        position.put("height", percent(faceH, height));
        // A guess from the image, as the service's attributes were: a wide face reads as male,
        // an eye band much darker than the face as dark glasses.
        JSONObject attribute = new JSONObject();
        // Only a value is given; the service also returns a confidence for each attribute.
        attribute.put("gender", new JSONObject().put("value", faceW / faceH >= 0.85f ? "Male" : "Female"));
        attribute.put("glass", new JSONObject().put("value", eyeLuma < 0.5f * faceLuma ? "Dark" : "None"));

        JSONObject face = new JSONObject();
        face.put("face_id", faceId);
        face.put("position", position);
        face.put("attribute", attribute);
        return face;
    }

    // Returns the row (as a fraction of the face box) between from and to with the lowest
    // brightness, or with the most red over green.
    private float pickRow(float from, float to, boolean darkest) {
        int x0 = (int) (left + 0.15f * faceW), x1 = (int) (left + 0.85f * faceW);
        int y0 = (int) (top + from * faceH), y1 = Math.min(height - 1, (int) (top + to * faceH));
        int bestY = y0;
        float best = Float.MAX_VALUE;
        for (int y = y0; y <= y1; y++) {
            float score = 0;
            for (int x = x0; x < x1; x++) {
                int c = px[y * width + x];
                score += darkest ? luma(c) : ((c >> 8) & 0xff) - ((c >> 16) & 0xff);
            }
            if (score < best) {
                best = score;
                bestY = y;
            }
        }
        return (bestY - top) / faceH;
    }

    private float bandLuma(float from, float to) {
        int y0 = Math.max(0, (int) (top + from * faceH));
        int y1 = Math.min(height - 1, (int) (top + to * faceH));
        long sum = 0;
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = (int) left; x < (int) (left + faceW); x++) {
                sum += luma(px[y * width + x]);
                n++;
            }
        }
        return n == 0 ? 0 : (float) sum / n;
    }

    private JSONObject point(float fx, float fy) throws JSONException {
        return new JSONObject().put("x", percent(left + fx * faceW, width))
                .put("y", percent(top + fy * faceH, height));
    }

    private static double percent(float v, int size) {
        return Math.round(v * 100000.0 / size) / 1000.0;
    }
}
