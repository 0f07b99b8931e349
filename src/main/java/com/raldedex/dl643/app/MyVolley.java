package com.raldedex.dl643.app;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.raldedex.dl643.toolbox.BitmapLruCache;

/**
 * Handles static initialization of components needed for communication with the server using
 * Android's Volley components.
 */
public class MyVolley {

	/**
	 * Holds only static state, so it is never instantiated.
	 */
	private MyVolley() {
		// no instances
	}

	private static RequestQueue			requestQueue;
	private static ImageLoader			imageLoader;

	/**
	 * Must be called once before usage.
	 */
	public static void init(Context context) {

		// Setup a request queue
		requestQueue = Volley.newRequestQueue(context);

		// Setup an image loader
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// getMemoryClass is in megabytes, so this is one eighth of the app's heap limit in bytes:
		// a memory class of 64 gives 8,388,608.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(cacheSize));
	}

	/**
	 * Gets a request queue.
	 */
	public static RequestQueue getRequestQueue() {
		// Throws rather than returning null, so calling this before init fails at the call site.
		if (requestQueue != null) {
			return requestQueue;
		} else {
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}

	/**
	 * Gets an image loader.
	 */
	public static ImageLoader getImageLoader() {
		if (imageLoader != null) {
			return imageLoader;
		} else {
			throw new IllegalStateException("ImageLoader not initialized");
		}
	}
}
