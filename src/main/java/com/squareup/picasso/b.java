package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

/**
 * Loads images from the <code>assets</code> folder.
 */
class b extends RequestHandler {

	/**
	 * Length of the asset URI prefix, 22 characters, which is stripped to get the asset path.
	 */
	private static final int d = "file:///android_asset/".length();

	private final Context a;
	private AssetManager c;

	private final Object b = new Object();

	b(Context a) {
		super();
		this.a = a;
	}

	/* package */
	static String j(Request request) {
		return request.uri.toString().substring(d);
	}

	@Override
	public boolean canHandleRequest(Request request) {
		// Accepts only file URIs whose first path segment is android_asset.
		Uri uri = request.uri;
		return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty()
				&& "android_asset".equals(uri.getPathSegments().get(0));
	}

	@Override
	public Result load(Request request, int networkPolicy) throws IOException {
		if (c == null) {
			// lazily obtain the asset manager once
			synchronized (b) {
				if (c == null) {
					c = a.getAssets();
				}
			}
		}
		Source source = Okio.source(c.open(j(request)));
		return new Result(source, Picasso.LoadedFrom.DISK);
	}

}
