/*
 * Holds app-wide Volley state in static fields: a request queue, one response thread, and a shared
 * byte-array pool. Each is created lazily the first time a getter needs it. DownloadRequest
 * borrows its read buffers from the pool and returns them through this class.
 */
package air.mobi.xy3d.comics.volley.model;

import air.mobi.xy3d.comics.helper.Util;

import android.content.Context;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.ResponseThread;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.Volley;

public class RequestManager {
	private static RequestQueue mRequestQueue;
	private static ResponseThread mResponseThread ;
	private static ByteArrayPool mByteArrayPool ;

	
	private RequestManager(){
		
	}

	 /**
	  * Always builds a new queue, while getRequestQueue only builds one when none exists yet.
	  */
	 public static void init(Context context) {
	   	mRequestQueue = Volley.newRequestQueue(context);
	 }

	 public static RequestQueue getRequestQueue(Context mContext) {
	     if (mRequestQueue == null) {
	         mRequestQueue = Volley.newRequestQueue(mContext);
	     }
	     return mRequestQueue;
	 }
	 
	 public static Handler getRequestHandler(){
		 if(mResponseThread == null){		
			 // Started once; later calls reuse the same thread, and the 200 ms sleep runs only on
			 // that first call, before the handler is read.
			 mResponseThread = new ResponseThread("Volley response thread",Util.MYTHREAD_PRIORITY.DOWNLOAD);
			 mResponseThread.start();
			 try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }	 
		return mResponseThread.getHandler() ;
	 }
	 
	 public static ResponseThread getRequestThread(){
		 if(mResponseThread == null){		
			 mResponseThread = new ResponseThread("Volley response thread",Util.MYTHREAD_PRIORITY.DOWNLOAD);
			 mResponseThread.start();
			 try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		 
		 return mResponseThread ;
	 }
	 
	 public static ByteArrayPool getByteArrayPool(){
		 if(mByteArrayPool == null){
			 // The pool keeps at most 512 * 1024 = 524288 bytes of returned buffers for reuse.
			 mByteArrayPool = new ByteArrayPool(512 * 1024) ;
		 }
		 return mByteArrayPool ;
	 }
	 
	 public static byte[] getByteBuffer(int len){
		 if(mByteArrayPool == null){
			 mByteArrayPool = new ByteArrayPool(512 * 1024) ;
		 }
		 // Volley's pool may hand back an array longer than len, so callers should use
		 // buffer.length.
		 return mByteArrayPool.getBuf(len) ;
	 }
	 
	 public static void returnByteBuffer(byte[] data){
		 if(mByteArrayPool == null){
			 mByteArrayPool = new ByteArrayPool(512 * 1024) ;
		 }
		 // The caller must stop using the array after returning it, since a later getBuf can hand
		 // it out again.
		 mByteArrayPool.returnBuf(data) ;
	 }
	 
	 
}
