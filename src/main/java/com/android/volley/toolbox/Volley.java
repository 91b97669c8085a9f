package com.android.volley.toolbox;

import com.android.volley.Network;
import com.android.volley.RequestQueue;

import android.content.Context;

import java.io.File;

/**
 * The app's copy of Volley's queue factory (it replaces the library's class of the same name):
 * the default stack is ExtendedHurlStack, so ExtendedRequest bodies are streamed to their
 * destination instead of being held in memory.
 */
public class Volley {

	private static final String DEFAULT_CACHE_DIR = "volley";

	public static RequestQueue newRequestQueue(Context context, HttpStack stack, int maxDiskCacheBytes) {
		File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
		if (stack == null) {
			stack = new ExtendedHurlStack();
		}
		Network network = new BasicNetwork(stack);
		RequestQueue queue;
		if (maxDiskCacheBytes <= -1) {
			queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
		} else {
			queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), network);
		}
		queue.start();
		return queue;
	}

	public static RequestQueue newRequestQueue(Context context, int maxDiskCacheBytes) {
		return newRequestQueue(context, null, maxDiskCacheBytes);
	}

	public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		return newRequestQueue(context, stack, -1);
	}

	public static RequestQueue newRequestQueue(Context context) {
		return newRequestQueue(context, null);
	}
}
