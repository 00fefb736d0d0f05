/*
 * Reads one folder's entries with File.listFiles and keeps the non-hidden directories, each
 * wrapped in a FileItem. The list is sorted by FileItem's own ordering. The stored Context is
 * never used here and is only handed back through getContext.
 */
package com.quabetor.library;

import android.content.Context;

import com.quabetor.library.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the folders in a folder, for the folder picker.
 */
public class AndroidExplorer {
    private final Context context;

    public AndroidExplorer(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The visible sub-folders, sorted by name.
     */
    public List<FileItem> listFileItems(File directory) {
        List<FileItem> items = new ArrayList<>();
        // listFiles gives null for an unreadable path or one that is not a folder, and then an
        // empty list is returned.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    FileItem item = new FileItem();
                    item.setFile(file);
                    items.add(item);
                }
            }
        }
        Collections.sort(items);
        return items;
    }
}
