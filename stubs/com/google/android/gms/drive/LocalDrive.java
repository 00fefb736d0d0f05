// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.google.android.gms.drive.query.Query;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The store of one account: <resourceId> holds a file's contents, <resourceId>.json its metadata. */
class LocalDrive {
    static final String ROOT = "root";
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    private final File folder;

    private LocalDrive(File folder) {
        this.folder = folder;
    }

    /** The store of the client's account, or null while the client is not connected. */
    static LocalDrive of(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        File folder = new File(client.getContext().getFilesDir(), "gms_drive/" + client.getAccountName());
        folder.mkdirs();
        return new LocalDrive(folder);
    }

    File contents(String resourceId) {
        return new File(folder, resourceId);
    }

    File newTempFile() throws IOException {
        return File.createTempFile("contents", ".tmp", folder);
    }

    private File metadataFile(String resourceId) {
        return new File(folder, resourceId + ".json");
    }

    synchronized Metadata metadata(String resourceId) {
        try {
            if (ROOT.equals(resourceId) && !metadataFile(ROOT).isFile()) {
                save(ROOT, new JSONObject().put("title", "My Drive").put("mimeType", FOLDER_TYPE)
                        .put("created", folder.lastModified()).put("modified", folder.lastModified()));
            }
            File file = metadataFile(resourceId);
            if (!file.isFile()) {
                return null;
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return new Metadata(new DriveId(resourceId), json.getString("title"), json.optString("mimeType", null),
                    new Date(json.getLong("created")), new Date(json.getLong("modified")),
                    contents(resourceId).length(), json.optBoolean("trashed"), json.optString("parent", null),
                    json.optBoolean("subscribed"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    synchronized List<Metadata> children(String parentId, Query query) {
        List<Metadata> found = new ArrayList<>();
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.endsWith(".json")) {
                Metadata metadata = metadata(name.substring(0, name.length() - ".json".length()));
                if (metadata != null && parentId.equals(metadata.parent) && query.accepts(metadata)) {
                    found.add(metadata);
                }
            }
        }
        return found;
    }

    /** Makes a file or folder in the parent folder, its contents moved from the given file. */
    synchronized DriveId create(String parentId, String title, String mimeType, File data) throws IOException {
        Metadata parent = metadata(parentId);
        if (parent == null || !parent.isFolder() || title == null) {
            throw new IOException("Cannot create " + title + " in " + parentId);
        }
        String resourceId = UUID.randomUUID().toString().replace("-", "");
        if (data != null) {
            Files.move(data.toPath(), contents(resourceId).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        long now = System.currentTimeMillis();
        try {
            save(resourceId, new JSONObject().put("title", title).put("mimeType", mimeType).put("parent", parentId)
                    .put("created", now).put("modified", now));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return new DriveId(resourceId);
    }

    /** Replaces a file's contents and, when given, its title. */
    synchronized void write(String resourceId, String title, File data) throws IOException {
        Metadata metadata = metadata(resourceId);
        if (metadata == null || metadata.isFolder()) {
            throw new IOException("No file " + resourceId);
        }
        Files.move(data.toPath(), contents(resourceId).toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            JSONObject json = read(resourceId).put("modified", System.currentTimeMillis());
            save(resourceId, title == null ? json : json.put("title", title));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        changed(metadata, ChangeEvent.CONTENT_CHANGED);
    }

    synchronized void subscribe(String resourceId) throws IOException {
        try {
            save(resourceId, read(resourceId).put("subscribed", true));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Deletes a resource and, for a folder, everything in it. */
    synchronized boolean delete(String resourceId) {
        Metadata metadata = metadata(resourceId);
        if (metadata == null || ROOT.equals(resourceId)) {
            return false;
        }
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Metadata child = name.endsWith(".json") ? metadata(name.substring(0, name.length() - 5)) : null;
            if (child != null && resourceId.equals(child.parent)) {
                delete(child.getDriveId().getResourceId());
            }
        }
        contents(resourceId).delete();
        metadataFile(resourceId).delete();
        changed(metadata, ChangeEvent.DELETED);
        return true;
    }

    private JSONObject read(String resourceId) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(metadataFile(resourceId).toPath()), StandardCharsets.UTF_8));
    }

    private void save(String resourceId, JSONObject json) throws IOException {
        Files.write(metadataFile(resourceId).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void changed(Metadata metadata, int type) {
        if (metadata.subscribed) {
            DriveEventService.deliver(new ChangeEvent(metadata.getDriveId(), type));
        }
    }

    /** Tells the app's event service that an action asked to notify on completion is done. */
    static void completed(ExecutionOptions options, DriveId driveId, boolean success) {
        if (options != null && options.notifyOnCompletion) {
            List<String> tags = new ArrayList<>();
            if (options.trackingTag != null) {
                tags.add(options.trackingTag);
            }
            DriveEventService.deliver(new CompletionEvent(driveId, tags,
                    success ? CompletionEvent.STATUS_SUCCESS : CompletionEvent.STATUS_FAILURE));
        }
    }
}
