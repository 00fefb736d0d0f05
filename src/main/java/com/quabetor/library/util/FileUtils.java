package com.quabetor.library.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static final String BASE_DIR = Environment.getExternalStorageDirectory().toString().concat("/Android/data/Film");

    static {
        BASE_DIR.concat("/Temp");
        BASE_DIR.concat("/files");
    }

    /**
     * Does nothing when the path is null or shorter than two characters, so the view keeps
     * whatever image it already shows.
     */
    public static void loadImage(Context context, ImageView view, String imagePath) {
        if (imagePath != null && imagePath.length() > 1) {
            RequestCreator creator;
            if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                creator = Picasso.get().load(imagePath);
            } else if (imagePath.startsWith("drawable://")) {
                try {
                    int resourceId = Integer.parseInt(imagePath.substring(11));
                    Picasso.get()
                            .load(resourceId)
                            .into(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            } else if (imagePath.startsWith("assets://")) {
                String assetPath = imagePath.substring(9);
                Uri assetUri = Uri.parse("file:///android_asset/".concat(assetPath));
                creator = Picasso.get().load(assetUri);
            } else {
                creator = Picasso.get().load(new File(imagePath));
            }
            creator.into(view);
        }
    }


    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.zensalin.automaticcallrecorder.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        boolean readOnly = false;
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            readOnly = true;
        }
        return readOnly;
    }

    public static File getImageDir(Context context) {
        // Uses the fixed external folder only when storage is mounted and writable; otherwise it
        // falls back to the app-private "images" directory from getDir.
        boolean external = isExternalStorageMounted() && !isExternalStorageReadOnly();
        File imageDir = null;
        if (external) {
            imageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/Android/data/RarZip7ZipTar/").concat("images"));
            // An existing external folder is returned as it is; a missing one is created by mkdirs
            // below.
            if (imageDir.exists()) {
                return imageDir;
            }
        } else {
            imageDir = new ContextWrapper(context.getApplicationContext())
                    .getDir("images", Context.MODE_PRIVATE);
        }
        imageDir.mkdirs();
        return imageDir;
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File file = new File(getImageDir(context), fileName);
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect; try-with-resources
                // closes the stream before the path is returned, and an open or write failure
                // returns null.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean copyFile(File inFile, File outFile) {

        try {
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileInputStream in = new FileInputStream(inFile);
            FileOutputStream out = new FileOutputStream(outFile);

            // Copies in 2048-byte chunks until read returns -1 at the end of input; an existing
            // output file is overwritten, and any open or read/write failure returns false.
            byte[] buff = new byte[2048];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }

            out.flush();
            in.close();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        boolean mounted = false;
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            mounted = true;
        }
        return mounted;
    }

    public static String getDrawableUri(int resource) {
        return "drawable://" + resource;
    }
}
