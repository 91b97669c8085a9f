/*
 * Fetches a URL and turns the response body into an instance of the given class with Gson, handing
 * it to the listener. A bad charset or bad JSON becomes a ParseError.
 */
package air.mobi.xy3d.comics.volley.model;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class GsonRequest<T> extends Request<T> {
	private final Gson mGson;
	private final Class<T> mClass;
	private final Response.Listener<T> mListener;

	public GsonRequest(int method, String url, Class<T> cls, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mClass = cls;
		mListener = listener;
		mGson = new Gson();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> r;
		try {
			// The charset comes from the response's Content-Type header, falling back to Volley's
			// default when none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Cache headers are parsed from the response so Volley can cache the parsed result.
			r = Response.success(mGson.fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			r = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			r = Response.error(new ParseError(e));
		}
		return r;
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}
}
