// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    public void release() {
    }
}
