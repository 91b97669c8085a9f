/*
 * Downloads a URL either into a file at a destination path or, for resource requests, into a
 * database temp-update record keyed by that path. The constructor encodes the URL and gives the
 * base request the resolved real path. saveNetworkResponse consumes the response stream,
 * unwrapping gzip when it is enabled and the headers show it. parseNetworkResponse then wraps the
 * real path as a File, and deliverResponse passes it to the listener. Requests are never cached
 * and run at low priority.
 */
package air.mobi.xy3d.comics.volley.model;

import air.mobi.xy3d.comics.db.ComicsDBMgr;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ExtendedRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DownloadRequest extends ExtendedRequest<File> {

	private String mDestPath;
	private Response.Listener<File> mListener;
	private boolean isResourceType ;
	
	/**
	 * When type is true the body goes to the database instead of a file; destPath is kept
	 * unresolved because both branches resolve or parse it again.
	 */
	public DownloadRequest(int method,String url,String destPath,Response.Listener<File> listener, Response.ErrorListener errorListener,boolean type){
		super(method, operateURL(url), FileHelper.getInstance().getRealPath(destPath), listener, errorListener);
		mListener = listener;
		mDestPath = destPath;
		isResourceType = type ;
		
		setShouldCache(false);
		// 5000 ms timeout, up to 3 retries, and a backoff multiplier of 1.0, so each retry keeps
		// the same 5 s timeout.
		setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));	
	}

	@Override
	public boolean saveNetworkResponse(Map<String,String> responseHeader,InputStream responseStream,String destUrl) {
	    boolean success=false;
	    //Gzip support
    	if(mGzipEnabled && isGzipped(responseHeader)){
    		try {
    			// If the gzip header cannot be read, the IOException is only printed and the
    			// original stream is read as-is.
    			responseStream = new GZIPInputStream(responseStream);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
		
    	if(isResourceType){
    		// resources are stored in the database instead of a file
    		ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
            try {
                byte[] buffer = RequestManager.getByteBuffer(1024) ;
                int actual = 0;                               
                while ((actual = responseStream.read(buffer, 0, buffer.length)) != -1) {
                	outputStream.write(buffer, 0, actual);
                }
                
                outputStream.flush();
                
                RequestManager.returnByteBuffer(buffer) ;
                
            	// The database key is the path without its first slash and query, e.g.
            	// "/res/a.png?v=2" becomes "res/a.png?v=2", and after the split array[0] is
            	// "res/a.png".
            	String []array=mDestPath.replaceFirst("\\/", "").split("\\?");
            	LogHelper.e("devtag", "saveNetworkResponse end"+System.currentTimeMillis());
    			// The result of the write is the request's result, so a failed write reports the
    			// download as failed.
    			success = ComicsDBMgr.getInstance().writeTempUpdate(array[0],-1, null, outputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
            	try {
            		outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		
            }
    	}else{
    		success = FileHelper.getInstance().createFile(mDestPath,responseStream);
            if (success == false) {//如果有错误，会删除下载好的文件
            	// Resolves the same real path the constructor gave the base request, so a partly
            	// written file is removed rather than left behind.
            	String path = FileHelper.getInstance().getRealPath(mDestPath);
            	File file = new File(path) ;
            	FileHelper.deleteFile(file) ;
            }
    	}
		return success ;

	}
	
	@Override
	protected Response<File> parseNetworkResponse(NetworkResponse response) {		
		// Response bytes are ignored here; the result is just the destination file, with no cache
		// entry.
		String path = FileHelper.getInstance().getRealPath(mDestPath);
		File file = new File(path) ;
		return Response.success(file, null);
	}

	@Override
	protected void deliverResponse(File response) {
		mListener.onResponse(response);
	}
	
	@Override
	public Priority getPriority() {
		// Low priority lets Volley serve higher-priority requests in the queue first.
		return Priority.LOW ;
	}
	
	
	  // encodes the url but keeps its structural characters readable
	  private static String operateURL(String url) {
			String fileName = null;
			try {
				fileName = URLEncoder.encode(url, "utf-8");
				fileName = fileName.replaceAll("\\+", "%20");
				
				fileName = fileName.replaceAll("%3A", ":");
				fileName = fileName.replaceAll("%2F", "/");
				fileName = fileName.replaceAll("%3F", "?");
				fileName = fileName.replaceAll("%3D", "=");
				fileName = fileName.replaceAll("%26", "&");
	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return fileName;
		}	

}
