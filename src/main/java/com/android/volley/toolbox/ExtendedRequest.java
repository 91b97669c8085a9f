package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose body is not kept in memory: ExtendedHurlStack hands the response stream of a
 * 2xx reply to saveNetworkResponse, and parseNetworkResponse then sees an empty body.
 */
public abstract class ExtendedRequest<T> extends Request<T> {

	/** Asks for a gzip body; the subclass unzips it when isGzipped says so. */
	protected boolean mGzipEnabled = true;

	private final String mDestPath;
	private final Response.Listener<T> mListener;

	public ExtendedRequest(int method, String url, String destPath, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mDestPath = destPath;
		mListener = listener;
	}

	public String getDestPath() {
		return mDestPath;
	}

	/**
	 * Stores the body read from responseStream; false makes the request fail.
	 */
	public abstract boolean saveNetworkResponse(Map<String, String> responseHeader, InputStream responseStream,
			String destUrl);

	protected boolean isGzipped(Map<String, String> responseHeader) {
		String encoding = responseHeader.get("Content-Encoding");
		return encoding != null && encoding.toLowerCase().contains("gzip");
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		if (!mGzipEnabled) {
			return super.getHeaders();
		}
		Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
		headers.put("Accept-Encoding", "gzip");
		return headers;
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
