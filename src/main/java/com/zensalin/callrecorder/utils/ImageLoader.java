/*
 * Loads an image into an ImageView through Picasso and picks the source from the string's prefix.
 * Web addresses go straight to Picasso, and a drawable prefix is parsed into a resource id. An
 * assets prefix becomes an android_asset file URI, and any other string is treated as a file path.
 */
package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * 图片 Url 栽入公共工具类
 */
public class ImageLoader {

    /**
     * 栽入图片
     *
     * @param url       支持5种形式 http:// 或 https:// 或 drawable://[id] 或 assets://[path] 或 [external path]
     */
    public static void loadImage(Context context, ImageView imageView, String url) {
        // Null strings and strings of one character or fewer are ignored, so the view keeps its
        // current image.
        if (url != null && url.length() > 1) {
            RequestCreator request = null;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                request = Picasso.get().load(url);
            } else if (url.startsWith("drawable://")) {
                try {
                    int resourceId = Integer.parseInt(url.substring(11));
                    Picasso.get().load(resourceId).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else if (url.startsWith("assets://")) {
                String path = url.substring(9);
                request = Picasso.get().load(Uri.parse("file:///android_asset/" + path));
            } else {
                // 外部路径
                request = Picasso.get().load(new File(url));
            }
            request.into(imageView);
        }
    }

}
