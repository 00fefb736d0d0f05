/*
 * Shows the sub-folders of one folder at a time and lets the user walk the folder tree. Each open
 * runs a FileListTask with a fresh AndroidExplorer and receives two Listener callbacks.
 * onLoadStarted records the current folder and shows its path, and onLoadFinished refills the
 * list. The list view and its adapter share the single items list, so that list is cleared and
 * refilled in place and never replaced.
 */
package com.quabetor.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetor.library.adapter.FileItemAdapter;
import com.quabetor.library.model.FileItem;
import com.zensalin.automaticcallrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder picker: opens folders from the storage root down, and returns the chosen one as the
 * extra "path". Back goes up one folder, and from the root cancels.
 */
public class AndroidExploreActivity extends Activity implements FileListTask.Listener {
    /**
     * The adapter holds this same list by reference, so it must be changed in place and followed
     * by notifyDataSetChanged.
     */
    private final List<FileItem> items = new ArrayList<>();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * The folder shown now. onLoadStarted sets it, and both the choose button and Back read it.
     */
    private File directory = root;
    private FileItemAdapter adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        pathView = findViewById(R.id.pathView);
        ListView listView = findViewById(R.id.listView);
        adapter = new FileItemAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list holds folders alone, so every tapped row opens another folder.
                open(items.get(position).getFile());
            }
        });
        findViewById(R.id.chooseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the absolute path of the folder last reported through onLoadStarted.
                setResult(RESULT_OK, new Intent().putExtra("path", directory.getAbsolutePath()));
                finish();
            }
        });
        open(directory);
    }

    private void open(File folder) {
        // Each open builds its own task and explorer, and results come back through the two
        // Listener methods below.
        new FileListTask(new AndroidExplorer(this), folder, this).execute();
    }

    @Override
    public void onLoadStarted(File folder) {
        directory = folder;
        pathView.setText(folder.getAbsolutePath());
    }

    @Override
    public void onLoadFinished(List<FileItem> loaded) {
        items.clear();
        items.addAll(loaded);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back cancels at the storage root, or at a folder such as "/" whose getParentFile is
        // null. Anywhere else, for example inside root/Music, Back opens the parent, here root.
        if (directory.equals(root) || directory.getParentFile() == null) {
            super.onBackPressed();
        } else {
            open(directory.getParentFile());
        }
    }
}
