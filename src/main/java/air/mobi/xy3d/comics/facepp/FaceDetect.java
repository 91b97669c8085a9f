/*
 * Sends a bitmap to the Face++ detection service on a background task, turns the returned
 * landmarks into size ratios, and picks a matching row from each FaceDataPre table. startTask runs
 * FaceDetectTask, whose doInBackground shrinks and JPEG-encodes the image and calls
 * detectionDetect. faceDetect then reads the first face's id, image size, glasses and gender into
 * the shared WeFacepp. faceCompare fetches that face's landmarks, has faceDataInfo convert them to
 * ratios, and scans each table for a row whose range contains the ratio. The chosen rows plus
 * glass and gender are collected in map and handed to FaceViewController, while service or JSON
 * failures call error().
 */
package air.mobi.xy3d.comics.facepp;

import air.mobi.xy3d.comics.create.view.controller.ResourceBitmapMgr;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;

import com.facepp.http.custom.FaceppParseException;
import com.facepp.http.custom.HttpRequests;
import com.facepp.http.custom.PostParameters;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetect {
    private static final String TAG = FaceDetect.class.getSimpleName();
    /**
     * Shared by faceDetect, faceDataInfo and the matching loops in faceCompare; a fresh instance
     * is made on each startTask call, so values never carry over between runs.
     */
    private WeFacepp mWeFacepp;
    private FaceDataPre mFaceDataPre;
    private HttpRequests mHttpRequests;
    private Bitmap mBitmap;
    /**
     * Image size in pixels as reported by the detect response; faceDataInfo needs both set before
     * it runs, because landmark coordinates are percentages of these values.
     */
    private float mImageWidth;
    private float mImageHeight;
    private float mFaceWidth;
    private float mFaceHeight;
    /**
     * Collects the results: "eye", "mouth", "nose", "face" and "pupil" hold String maps copied
     * from matched table rows, and "glass" and "gender" hold plain strings.
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();
    private Handler mHandler;
    /**
     * Face id from the detect response; it is the only input to the landmark request in
     * faceCompare.
     */
    private String mFaceId;
    
    private static final String FACEPP_KEY = "YOUR_FACEPP_API_KEY";
    private static final String FACEPP_SECRET = "YOUR_FACEPP_API_SECRET";

    /**
     * Stores the bitmap and handler and also registers the bitmap with ResourceBitmapMgr as its
     * temp bitmap before any detection starts.
     */
    public FaceDetect(Bitmap bitmap,Handler hander) {
        mBitmap = bitmap;
        mHandler = hander;
        ResourceBitmapMgr.getInstance().setmTempBitmap(bitmap);
    }

	/**
	 * Does nothing for a null bitmap; otherwise it creates new FaceDataPre and WeFacepp objects
	 * before the task runs, because the background code dereferences both.
	 */
	public void startTask() {
		if(mBitmap != null){
        	mFaceDataPre = new FaceDataPre();
        	mWeFacepp  = new WeFacepp();
        	FaceDetectTask task = new FaceDetectTask();		
        	task.execute(0);
		}
	}

    /**
     * Runs the whole detect, landmark and matching chain inside doInBackground, so every network
     * call, every error() call and the final setMap happen off the main thread.
     */
    private class FaceDetectTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * Set by faceDataInfo when a landmark is missing; faceCompare resets it before the call
         * and checks it afterwards, stopping before any table matching.
         */
        private boolean mLandmarkFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... params) {
        	mHttpRequests = new HttpRequests(FACEPP_KEY, FACEPP_SECRET, true, false, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Caps the longer side at 600 px without enlarging, e.g. 1200x900 gives min(0.5,
            // 0.667) = 0.5 and 600x450, while 400x300 gives min(1, 1.5, 2) = 1 and stays
            // unchanged.
            float scale = Math.min(1, Math.min(600f / mBitmap.getWidth(), 600f / mBitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            if (mBitmap == null || mBitmap.isRecycled()) {
                return null;
            }
            // scale down to at most 600 px before uploading
            Bitmap imgSmall = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
            // Quality 100 keeps JPEG loss to a minimum; the bytes in stream become the upload
            // body.
            imgSmall.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] array = stream.toByteArray();

            try {
            	// A null result ends the task silently, without calling error(); only
            	// FaceppParseException reaches error().
            	JSONObject result = mHttpRequests.detectionDetect(new PostParameters().setImg(array));
                if (result != null) {
                	faceDetect(result);
                }
            } catch (FaceppParseException e) {
            	error();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Results are published from the background thread inside faceCompare, so nothing is
            // delivered here.
            super.onPostExecute(result);
        }

		/**
		 * Requires a "face" array; an empty array means no face was found and goes to error(), and
		 * a missing key raises JSONException, which also goes to error().
		 */
		private void faceDetect(JSONObject rst) {
			LogHelper.d(TAG, "faceDetect: " + rst);
			JSONArray faceArray = null;
			try {
			    faceArray = rst.getJSONArray("face");
			    LogHelper.i(TAG, "faceArray.length(): " + faceArray.length());
			    if (faceArray.length() == 0) {
			    	error();
			    }else{
			    	// Only the first detected face is used, even when the photo contains several.
			    	JSONObject targetJson = faceArray.getJSONObject(0);
			        mFaceId = targetJson.getString("face_id");
			        JSONObject optionjson = targetJson.getJSONObject("position");
			        // These position sizes are later replaced by the landmark-based width and
			        // height that faceDataInfo computes.
			        mWeFacepp.setFaceWidth(Float.valueOf(optionjson.getString("width")));
			        mWeFacepp.setFaceHeight(Float.valueOf(optionjson.getString("height")));
			        mImageWidth = Float.valueOf(rst.getString("img_width"));
			        mImageHeight = Float.valueOf(rst.getString("img_height"));
			        JSONObject attributeJson = targetJson.getJSONObject("attribute");
			        if(attributeJson.has("glass")){
			        	JSONObject glassJson = attributeJson.getJSONObject("glass");
			        	// Any glass value other than "None" (case-insensitive) selects the glasses
			        	// asset name, and a missing attribute means "_blank".
			        	String glass = glassJson.getString("value").equalsIgnoreCase("None") ? "_blank" :"glasses_n_P3";
			        	mWeFacepp.setGlass(glass);
			        }else{
			        	mWeFacepp.setGlass("_blank");
			        }
			        if(attributeJson.has("gender")){
			        	JSONObject glassJson = attributeJson.getJSONObject("gender");
			        	// Gender becomes "2" for Female and "1" for anything else or when absent,
			        	// so every table comparison below checks against "1" or "2".
			        	String gender = glassJson.getString("value").equalsIgnoreCase("Female") ? "2" :"1";
			        	mWeFacepp.setGender(gender);
			        }else{
			        	mWeFacepp.setGender("1");
			        }
			        // Runs only after face id, image size, glass and gender are set, since the
			        // landmark step and the matching read all of them.
			        faceCompare();
			    }
			} catch (JSONException e) {
				error();
				e.printStackTrace();
			}
		}
		
		/**
		 * Fetches landmarks for mFaceId, derives the ratios, then runs six range scans; setMap is
		 * reached only if no exception occurs and the landmarks parsed.
		 */
		private void faceCompare(){
			try {
				JSONObject result = mHttpRequests.detectionLandmark(new PostParameters().setFaceId(mFaceId));
				LogHelper.d(TAG,"faceCompare: " + result);
				if (result == null) {
	            	error();
	            	return;
				}
				JSONArray resultArray = result.getJSONArray("result");
				// Only the first entry of "result" is read.
				JSONObject Object = resultArray.getJSONObject(0);
				JSONObject landmarkJson = Object.getJSONObject("landmark");
				mLandmarkFailed = false;
				faceDataInfo(landmarkJson);
				if (mLandmarkFailed) {
					return;
				}
				// Each row gives an inclusive lower bound in column 3, an exclusive upper bound in
				// column 4 and a gender code in column 11. The first row whose range contains the
				// value and whose gender matches wins, and columns 5 and 7–10 are copied. If a
				// bound fails to parse, gen stays "" and the row can never match, because gender
				// is always "1" or "2".
				for(String[] strings : mFaceDataPre.getEyeWidthData()){
					float eyeSmallWidth = 0;
					float eyeBigWidth = 0;
					String gen = "";
					try {
						eyeSmallWidth = Float.valueOf(strings[3]);
						eyeBigWidth = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					
					// Example: bounds 0.20 and 0.25 with gender "1" match an eye-width ratio of
					// 0.22 for gender "1", but not a ratio of 0.25, because the upper bound is
					// exclusive.
					if(eyeSmallWidth <= mWeFacepp.getEyeWidth() && eyeBigWidth > mWeFacepp.getEyeWidth() && gen.equalsIgnoreCase(mWeFacepp.getGender())){
						HashMap<String, String> eyeMap= new HashMap<String, String>();
						eyeMap.put("value",strings[5]);
						eyeMap.put("x",strings[7]);
						eyeMap.put("y", strings[8]);
						eyeMap.put("xs", strings[9]);
						eyeMap.put("ys", strings[10]);
						map.put("eye", eyeMap);
						break;
					}
				}
				// Writes the same "eye" key as the width scan, so a height match replaces any
				// width match.
				for(String[] strings : mFaceDataPre.getEyeHeightData()){
					float eyeSmallHeight = 0;
					float eyeBigHeight = 0;
					String gen = "";
					try {
						eyeSmallHeight = Float.valueOf(strings[3]);
						eyeBigHeight = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					
					if( eyeSmallHeight <= mWeFacepp.getEyeHeight()  && eyeBigHeight > mWeFacepp.getEyeHeight() && gen.equalsIgnoreCase(mWeFacepp.getGender()) ){
						HashMap<String, String> eyeMap= new HashMap<String, String>();
						eyeMap.put("value", strings[5]);
						eyeMap.put("x",strings[7]);
						eyeMap.put("y", strings[8]);
						eyeMap.put("xs", strings[9]);
						eyeMap.put("ys", strings[10]);
						map.put("eye", eyeMap);
						break;
					}
				}
				
				// Mouth width ratio against its table; the mouth height scan below uses the same
				// "mouth" key and replaces this entry when it matches.
				for(String[] strings : mFaceDataPre.getMouthWidthData()){
					float mouthSmallWidth = 0;
					float mouthBigWidth = 0;
					String gen = "";
					try {
						mouthSmallWidth = Float.valueOf(strings[3]);
						mouthBigWidth = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					if( mouthSmallWidth <= mWeFacepp.getMouthWidth()  && mouthBigWidth > mWeFacepp.getMouthWidth() && gen.equalsIgnoreCase(mWeFacepp.getGender()) ){
						HashMap<String, String> mouthtMap= new HashMap<String, String>();
						mouthtMap.put("value", strings[5]);
						mouthtMap.put("x",strings[7]);
						mouthtMap.put("y", strings[8]);
						mouthtMap.put("xs", strings[9]);
						mouthtMap.put("ys", strings[10]);
						map.put("mouth", mouthtMap);
						break;
					}
				}
				
				for(String[] strings : mFaceDataPre.getMouthHeightData()){
					float mouthtSmallHeight = 0;
					float mouthBigHeight = 0;
					String gen = "";
					try {
						mouthtSmallHeight = Float.valueOf(strings[3]);
						mouthBigHeight = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					if( mouthtSmallHeight <= mWeFacepp.getMouthHeight()  && mouthBigHeight > mWeFacepp.getMouthHeight() && gen.equalsIgnoreCase(mWeFacepp.getGender()) ){
						HashMap<String, String> mouthtMap= new HashMap<String, String>();
						mouthtMap.put("value", strings[5]);
						mouthtMap.put("x",strings[7]);
						mouthtMap.put("y", strings[8]);
						mouthtMap.put("xs", strings[9]);
						mouthtMap.put("ys", strings[10]);
						map.put("mouth", mouthtMap);
						break;
					}
				}
				
				// Compares the nose width ratio set by faceDataInfo.
				for(String[] strings : mFaceDataPre.getNoseData()){
					float noseSmallWidth = 0;
					float noseBigWidth = 0;
					String gen = "";
					try {
						noseSmallWidth = Float.valueOf(strings[3]);
						noseBigWidth = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					if( noseSmallWidth <= mWeFacepp.getNoseWidth()  && noseBigWidth > mWeFacepp.getNoseWidth() && gen.equalsIgnoreCase(mWeFacepp.getGender()) ){
						HashMap<String, String> noseMap= new HashMap<String, String>();
						noseMap.put("value", strings[5]);
						noseMap.put("x",strings[7]);
						noseMap.put("y", strings[8]);
						noseMap.put("xs", strings[9]);
						noseMap.put("ys", strings[10]);
						map.put("nose", noseMap);
						break;
					}
				}
				// Face shape is matched by width over height; for the example triangle in
				// faceDataInfo, 100 / 120 ≈ 0.833.
				float p  = mWeFacepp.getFaceWidth()/mWeFacepp.getFaceHeight();
				for(String[] strings : mFaceDataPre.getFaceData()){
					float faceSmall = 0;
					float faceBig = 0;
					String gen = "";
					try {
						faceSmall = Float.valueOf(strings[3]);
						faceBig = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					if( faceSmall <= p  && faceBig > p && gen.equalsIgnoreCase(mWeFacepp.getGender()) ){
						HashMap<String, String> faceMap= new HashMap<String, String>();
						faceMap.put("value", strings[5]);
						faceMap.put("x",strings[7]);
						faceMap.put("y", strings[8]);
						faceMap.put("xs", strings[9]);
						faceMap.put("ys", strings[10]);
						map.put("face", faceMap);
						break;
					}
				}
				
				// Compares the pupil distance ratio, i.e. the distance between the pupils divided
				// by the face width.
				for(String[] strings : mFaceDataPre.getPupilData()){
					float pupliSmallInterval = 0;
					float pupliBigInterval = 0;
					String gen = "";
					try {
						pupliSmallInterval = Float.valueOf(strings[3]);
						pupliBigInterval = Float.valueOf(strings[4]);
						gen = strings[11];
					} catch (NumberFormatException e) {
					    e.printStackTrace();
					}
					if( pupliSmallInterval <= mWeFacepp.getPupli_interval()  && pupliBigInterval > mWeFacepp.getPupli_interval() && gen.equalsIgnoreCase(mWeFacepp.getGender()) ){
						HashMap<String, String> pupliMap= new HashMap<String, String>();
						pupliMap.put("value", strings[5]);
						pupliMap.put("x", strings[7]);
						pupliMap.put("y", strings[8]);
						pupliMap.put("xs", strings[9]);
						pupliMap.put("ys", strings[10]);
						map.put("pupil", pupliMap);
						break;
					}
				}
				// Glass and gender are added on every successful pass, even when no feature row
				// matched.
				map.put("glass", mWeFacepp.getGlass());
				map.put("gender", mWeFacepp.getGender());
				// Hands over the field map itself; the same map object is reused on later calls to
				// this FaceDetect.
				FaceViewController.getInstance().setMap(map);
			} catch (FaceppParseException e) {
				error();
				e.printStackTrace();
			} catch (JSONException e) {
				error();
				e.printStackTrace();
			}
		}

		/**
		 * Converts landmark points to pixels, then stores each feature size as a ratio of the face
		 * width or height in mWeFacepp; any missing landmark key aborts the rest and sets
		 * mLandmarkFailed.
		 */
		private void faceDataInfo(JSONObject landmarkJson){
			// landmark coordinates are percentages of the image size
			float persent = 0.01f;
			// For example, with img_width 600 a landmark x of 25 becomes 25 × 6 = 150 px.
			float p_x = mImageWidth * persent;
			float p_y = mImageHeight * persent;
			try {
				JSONObject contour_left1 = landmarkJson.getJSONObject("contour_left1");
				JSONObject contour_right1 = landmarkJson.getJSONObject("contour_right1");
				JSONObject contour_chin = landmarkJson.getJSONObject("contour_chin");
				float contour_left1x = (float) (contour_left1.getDouble("x") * p_x);
				float contour_left1y = (float) (contour_left1.getDouble("y") * p_y);
				float contour_right1x = (float) (contour_right1.getDouble("x") * p_x);
				float contour_right1y = (float) (contour_right1.getDouble("y") * p_y);
				float contour_chinx = (float) (contour_chin.getDouble("x") * p_x);
				float contour_chiny = (float) (contour_chin.getDouble("y") * p_y);
				// The two upper cheek contour points and the chin form a triangle: a is the
				// cheek-to-cheek width, and b and c are the sides down to the chin.
				float a = (float) Math.sqrt(Math.pow(contour_left1x - contour_right1x, 2) + Math.pow(contour_left1y - contour_right1y, 2));
				float b = (float) Math.sqrt(Math.pow(contour_left1x - contour_chinx, 2) + Math.pow(contour_left1y - contour_chiny, 2));
				float c = (float) Math.sqrt(Math.pow(contour_right1x - contour_chinx, 2) + Math.pow(contour_right1y - contour_chiny, 2));
				// face height is the triangle's height over the cheek line (Heron's formula)
				float p = (a + b + c)/2;
				// Example: cheeks at (0,0) and (100,0) and chin at (50,120) give a = 100, b = c =
				// 130, p = 180 and s = √(80·180·50·50) = 6000.
				float s = (float) Math.sqrt((p-a) * p * (p-b) * (p-c));
				// Continuing the example, h = 2 × 6000 / 100 = 120, the chin's distance from the
				// cheek line.
				float h = 2 * s / a;
				// Must be stored before the ratios below, because each of them divides by the
				// stored width or height.
				mWeFacepp.setFaceWidth(a);
				mWeFacepp.setFaceHeight(h);
				JSONObject left_eye_left_corner = landmarkJson.getJSONObject("left_eye_left_corner");
				JSONObject left_eye_right_corner = landmarkJson.getJSONObject("left_eye_right_corner");
				JSONObject right_eye_left_corner = landmarkJson.getJSONObject("right_eye_left_corner");
				JSONObject right_eye_right_corner = landmarkJson.getJSONObject("right_eye_right_corner");
				float left_eye_width = (float) Math.sqrt(Math.pow(left_eye_left_corner.getDouble("x") * p_x - left_eye_right_corner.getDouble("x") * p_x, 2) 
						+ Math.pow(left_eye_left_corner.getDouble("y") * p_y - left_eye_right_corner.getDouble("y") * p_y, 2));
				float right_eye_width = (float) Math.sqrt(Math.pow(right_eye_left_corner.getDouble("x") * p_x - right_eye_right_corner.getDouble("x") * p_x, 2) 
						+ Math.pow(right_eye_left_corner.getDouble("y") * p_y - right_eye_right_corner.getDouble("y") * p_y, 2));
				// Mean of both eye widths over the face width; e.g. eyes of 22 and 24 px on a 100
				// px face give 0.23.
				float peye_widthf = (left_eye_width + right_eye_width)/2/mWeFacepp.getFaceWidth();
				JSONObject left_eye_top = landmarkJson.getJSONObject("left_eye_top");
				JSONObject left_eye_bottom = landmarkJson.getJSONObject("left_eye_bottom");
				JSONObject right_eye_top = landmarkJson.getJSONObject("right_eye_top");
				JSONObject right_eye_bottom = landmarkJson.getJSONObject("right_eye_bottom");
				float left_eye_height = (float) Math.sqrt(Math.pow(left_eye_top.getDouble("x") * p_x - left_eye_bottom.getDouble("x") * p_x, 2) 
						+ Math.pow(left_eye_top.getDouble("y") * p_y - left_eye_bottom.getDouble("y") * p_y, 2));
				float right_eye_height = (float) Math.sqrt(Math.pow(right_eye_top.getDouble("x") * p_x - right_eye_bottom.getDouble("x") * p_x, 2) 
						+ Math.pow(right_eye_top.getDouble("y") * p_y - right_eye_bottom.getDouble("y") * p_y, 2));
				// Eye height is scaled by the face height, not the width.
				float peye_heightf = (left_eye_height + right_eye_height)/2/mWeFacepp.getFaceHeight();
				mWeFacepp.setEyeWidth(peye_widthf);
				mWeFacepp.setEyeHeight(peye_heightf);
				JSONObject right_eye_pupil = landmarkJson.getJSONObject("right_eye_pupil");
				JSONObject left_eye_pupil = landmarkJson.getJSONObject("left_eye_pupil");
				float pupli_interval = (float) Math.sqrt(Math.pow(left_eye_pupil.getDouble("x") * p_x - right_eye_pupil.getDouble("x") * p_x, 2) 
						+ Math.pow(left_eye_pupil.getDouble("y") * p_y - right_eye_pupil.getDouble("y") * p_y, 2));
				// Despite the variable name, this is the pupil distance divided by the face width.
				float pimage_width = pupli_interval/mWeFacepp.getFaceWidth();
				mWeFacepp.setPupli_interval(pimage_width);
				
				JSONObject nose_left = landmarkJson.getJSONObject("nose_left");
				JSONObject nose_right = landmarkJson.getJSONObject("nose_right");
				float noseWidth = (float) Math.sqrt(Math.pow(nose_left.getDouble("x") * p_x - nose_right.getDouble("x") * p_x, 2)
						+ Math.pow(nose_left.getDouble("y") * p_y - nose_right.getDouble("y") * p_y, 2));
				// Nose width is measured between the left and right nose points.
				float pnose = noseWidth/mWeFacepp.getFaceWidth();
				mWeFacepp.setNoseWidth(pnose);
				
				JSONObject mouth_left_corner = landmarkJson.getJSONObject("mouth_left_corner");
				JSONObject mouth_right_corner = landmarkJson.getJSONObject("mouth_right_corner");
				float mouthWidth = (float) Math.sqrt(Math.pow(mouth_left_corner.getDouble("x") * p_x - mouth_right_corner.getDouble("x") * p_x, 2)
						+ Math.pow(mouth_left_corner.getDouble("y") * p_y - mouth_right_corner.getDouble("y") * p_y, 2));
				float pmouthWidth = mouthWidth/mWeFacepp.getFaceWidth();
				mWeFacepp.setMouthWidth(pmouthWidth);
				JSONObject mouth_lower_lip_bottom = landmarkJson.getJSONObject("mouth_lower_lip_bottom");
				JSONObject mouth_upper_lip_top = landmarkJson.getJSONObject("mouth_upper_lip_top");
				float mouthHeight = (float)Math.sqrt(Math.pow(mouth_upper_lip_top.getDouble("x")  * p_x - mouth_lower_lip_bottom.getDouble("x")  * p_x,2)
						+ Math.pow(mouth_upper_lip_top.getDouble("y") * p_y - mouth_lower_lip_bottom.getDouble("y") * p_y, 2));
				// Mouth height runs from the upper lip top to the lower lip bottom and is divided
				// by the face height.
				float pmouthHeight = mouthHeight/mWeFacepp.getFaceHeight();
				mWeFacepp.setMouthHeight(pmouthHeight);
			} catch  (JSONException e) {
			    // Lets faceCompare stop before matching, since the ratios may be only partly
			    // updated at this point.
			    mLandmarkFailed = true;
			    e.printStackTrace();
			    error();
			}
		}
    }

	/**
	 * Called for an empty detection, a null landmark result and any parse failure in the chain.
	 */
	private void error() {
	}

}
