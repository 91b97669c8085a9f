package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.io.UnsupportedEncodingException;

/**
 * The app's copy of Volley's StringRequest (it replaces the library's class of the same name). It
 * keeps the library's constructors and adds a GET form that decodes the body with a given
 * charset instead of the one named in Content-Type.
 */
public class StringRequest extends Request<String> {
	private Listener<String> mListener;
	private final String mCharset;

	public StringRequest(int method, String url, Listener<String> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		mCharset = null;
	}

	public StringRequest(String url, Listener<String> listener, ErrorListener errorListener) {
		this(Method.GET, url, listener, errorListener);
	}

	public StringRequest(String url, String charset, Listener<String> listener, ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
		mCharset = charset;
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		mListener = null;
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			String charset = mCharset != null ? mCharset : HttpHeaderParser.parseCharset(response.headers);
			parsed = new String(response.data, charset);
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
