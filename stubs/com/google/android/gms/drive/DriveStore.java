// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.google.android.gms.drive.query.Query;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** The Drive of one connected client's account, reached through the Drive REST API v2. */
class DriveStore {
    static final String ROOT = "root";
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String API = "https://www.googleapis.com";
    private static final String BOUNDARY = "drive_stand_in_boundary";
    private static final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;
    private final String token;

    private DriveStore(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    /** The Drive of the client's account, or null while the client is not connected or has no token. */
    static DriveStore of(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        try {
            return new DriveStore(client.getContext(), GoogleAuthUtil.getToken(client.getContext(),
                    new Account(client.getAccountName(), "com.google"), "oauth2:" + Drive.SCOPE_FILE.getScopeUri()));
        } catch (Exception e) {
            return null;
        }
    }

    File newTempFile() throws IOException {
        return File.createTempFile("contents", ".tmp", context.getCacheDir());
    }

    /**
     * Each request runs on the calling thread and blocks it, where Play services queues the call
     * and answers later; Android refuses network use on the main thread.
     */
    private HttpURLConnection connect(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /** The answer's JSON, or null when the file is not there. */
    private static JSONObject answer(HttpURLConnection connection) throws IOException, JSONException {
        int code = connection.getResponseCode();
        if (code == 404) {
            return null;
        }
        if (code >= 300) {
            throw new IOException("Drive answered " + code);
        }
        if (code == 204) {
            return new JSONObject();
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static Metadata toMetadata(JSONObject json) throws JSONException {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray parents = json.optJSONArray("parents");
        JSONObject labels = json.optJSONObject("labels");
        String id = json.getString("id");
        try {
            return new Metadata(new DriveId(id), json.getString("title"), json.optString("mimeType", null),
                    rfc3339.parse(json.getString("createdDate")), rfc3339.parse(json.getString("modifiedDate")),
                    json.optLong("fileSize"), labels != null && labels.optBoolean("trashed"),
                    parents != null && parents.length() > 0 ? parents.getJSONObject(0).optString("id") : null,
                    subscribed.contains(id));
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }

    Metadata metadata(String resourceId) {
        if (ROOT.equals(resourceId)) {
            // The root's metadata is fixed here, with both dates at the epoch and size 0, while
            // Play services gives Drive's own values.
            return new Metadata(new DriveId(ROOT), "My Drive", FOLDER_TYPE, new Date(0), new Date(0), 0, false,
                    null, false);
        }
        try {
            JSONObject json = answer(connect("GET", "/drive/v2/files/" + URLEncoder.encode(resourceId, "UTF-8")));
            return json == null ? null : toMetadata(json);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The files in the folder that pass the query, or null when Drive can't be asked. */
    List<Metadata> children(String parentId, Query query) {
        try {
            String q = "'" + parentId.replace("\\", "\\\\").replace("'", "\\'") + "' in parents";
            JSONObject json = answer(connect("GET", "/drive/v2/files?q=" + URLEncoder.encode(q, "UTF-8")));
            List<Metadata> found = new ArrayList<>();
            JSONArray items = json == null ? new JSONArray() : json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                Metadata metadata = toMetadata(items.getJSONObject(i));
                if (query.accepts(metadata)) {
                    found.add(metadata);
                }
            }
            return found;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The file's contents downloaded into a temporary file, or null. */
    File contents(String resourceId) {
        try {
            HttpURLConnection connection = connect("GET", "/drive/v2/files/"
                    + URLEncoder.encode(resourceId, "UTF-8") + "?alt=media");
            if (connection.getResponseCode() != 200) {
                return null;
            }
            File data = newTempFile();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends the metadata and the contents of the file as one multipart upload. */
    private JSONObject upload(String method, String path, JSONObject meta, File data) throws IOException, JSONException {
        byte[] head = ("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta
                + "\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = connect(method, path + "?uploadType=multipart");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + BOUNDARY);
        connection.setFixedLengthStreamingMode(head.length + data.length() + tail.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(head);
            Files.copy(data.toPath(), out);
            out.write(tail);
        }
        data.delete();
        return answer(connection);
    }

    /** Makes a file (with its contents moved from data) or, with no data, a folder in the parent folder. */
    DriveId create(String parentId, String title, String mimeType, File data) throws IOException {
        Metadata parent = metadata(parentId);
        if (parent == null || !parent.isFolder() || title == null) {
            throw new IOException("Cannot create " + title + " in " + parentId);
        }
        try {
            JSONObject meta = new JSONObject().put("title", title)
                    .put("parents", new JSONArray().put(new JSONObject().put("id", parentId)));
            if (mimeType != null) {
                meta.put("mimeType", mimeType);
            }
            JSONObject json;
            if (data == null) {
                HttpURLConnection connection = connect("POST", "/drive/v2/files");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                }
                json = answer(connection);
            } else {
                json = upload("POST", "/upload/drive/v2/files", meta, data);
            }
            if (json == null) {
                throw new IOException("Drive did not make " + title);
            }
            return new DriveId(json.getString("id"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Replaces a file's contents and, when given, its title. */
    void write(String resourceId, String title, File data) throws IOException {
        Metadata metadata = metadata(resourceId);
        if (metadata == null || metadata.isFolder()) {
            throw new IOException("No file " + resourceId);
        }
        try {
            JSONObject meta = title == null ? new JSONObject() : new JSONObject().put("title", title);
            if (upload("PUT", "/upload/drive/v2/files/" + URLEncoder.encode(resourceId, "UTF-8"), meta, data) == null) {
                throw new IOException("No file " + resourceId);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        changed(metadata, ChangeEvent.CONTENT_CHANGED);
    }

    void subscribe(String resourceId) {
        subscribed.add(resourceId);
    }

    /** Deletes a resource and, for a folder, everything in it. */
    boolean delete(String resourceId) {
        Metadata metadata = metadata(resourceId);
        if (metadata == null || ROOT.equals(resourceId)) {
            return false;
        }
        List<Metadata> children = metadata.isFolder() ? children(resourceId, new Query.Builder().build()) : null;
        for (Metadata child : children == null ? new ArrayList<Metadata>() : children) {
            delete(child.getDriveId().getResourceId());
        }
        try {
            if (answer(connect("DELETE", "/drive/v2/files/" + URLEncoder.encode(resourceId, "UTF-8"))) == null) {
                return false;
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        changed(metadata, ChangeEvent.DELETED);
        subscribed.remove(resourceId);
        return true;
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
