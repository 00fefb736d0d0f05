/*
 * Lets Picasso load a mini-size video thumbnail, built from the file path in a request's URI, for
 * any request it is given.
 */
package com.zensalin.callrecorder.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class VideoThumbnailRequestHandler extends RequestHandler {

    @Override
    public boolean canHandleRequest(Request data) {
        return true;
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) {
        // Only the URI's path is used, so it must name a local video file.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);

        return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
