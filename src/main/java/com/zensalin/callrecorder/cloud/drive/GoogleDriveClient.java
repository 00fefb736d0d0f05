/*
 * Talks to the Google Drive v2 REST API over HttpURLConnection, using a bearer token the caller
 * supplies. It creates folders, deletes, downloads, fetches and searches files, and uploads local
 * recordings. Uploads of up to 15 MiB go in one multipart request. Larger uploads use a resumable
 * session, and its URI is returned so a later call can continue that session. Most requests check
 * the status code, put the server's error body into the exception message, and map the JSON reply
 * to a DriveFile through parseFile. Several public methods declare no checked exceptions, yet they
 * rethrow them unchanged through sneakyThrow.
 */
package com.zensalin.callrecorder.cloud.drive;

import android.text.TextUtils;
import android.util.Pair;

import com.zensalin.callrecorder.exception.AbortedException;
import com.zensalin.callrecorder.exception.CloudFileNotFoundException;
import com.zensalin.callrecorder.exception.DeleteCloudFileException;
import com.zensalin.callrecorder.exception.LargeFileUploadedException;
import com.zensalin.callrecorder.exception.NullTokenException;
import com.zensalin.callrecorder.exception.SearchFileErrorException;
import com.zensalin.callrecorder.exception.UploadFileErrorException;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.utils.LicenseHelper;
import com.zensalin.callrecorder.utils.RecordingFlag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a log tag, so calls share no state with each other.
 */
public class GoogleDriveClient {
    private static final String TAG = "d";

    /**
     * Sets a 60 s read timeout, a 75 s connect timeout, a JSON content type and a Bearer header.
     * The folder, delete, download, get and search calls use it. The upload paths open their own
     * connections because they need other headers. Callers check for a null token first, because
     * concat would throw on null.
     */
    private static HttpURLConnection createConnection(URL aUrl, String aMethod, String aToken)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) aUrl.openConnection();
        connection.setReadTimeout(60000 /* milliseconds */);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod(aMethod);
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Authorization", "Bearer ".concat(aToken));
        return connection;
    }

    /**
     * Creates a folder named aName under aParentId. Parents are sent as objects with an "id" key,
     * as uploads send them.
     */
    public static DriveFile createFolder(String aToken, String aName, String aParentId)
            throws NullTokenException, UploadFileErrorException, IOException, JSONException {
        // A null token is rejected before any network work. An empty token is not rejected here,
        // while the upload paths reject both.
        if (aToken == null) {
            throw new NullTokenException();
        }
        final JSONObject bodyJson = new JSONObject();
        bodyJson.put("title", aName);
        // Drive creates a folder rather than an empty file because of this MIME type.
        bodyJson.put("mimeType", "application/vnd.google-apps.folder");
        JSONArray parentArr = new JSONArray();
        parentArr.put(new JSONObject().put("id", aParentId));
        bodyJson.put("parents", parentArr);

        //create json body
        final String body = bodyJson.toString();

        // Only the JSON metadata is posted. No media part follows it.
        String sUrl = "https://www.googleapis.com/drive/v2/files?uploadType=multipart";
        sUrl = LicenseHelper.toAsciiUrl(sUrl);
        final URL url = new URL(sUrl);
        final HttpURLConnection connection = createConnection(url, "POST", aToken);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.connect();

        PrintWriter pw = null;
        OutputStream os = new BufferedOutputStream(connection.getOutputStream());
        try {
            // The writer wraps the connection's output stream. Closing it in the finally block
            // therefore also closes the request body before the response code is read.
            pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            pw.print(body);
            pw.flush();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        // getResponseCode waits for the server's status. Any 2xx status counts as success.
        final int responseCode = connection.getResponseCode();
        if (!isSuccessful(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            // Without an error body the message stays as it is, e.g. a 403 with no body gives
            // "Unknown, response code=403".
            final InputStream is = connection.getErrorStream();
            if (is != null) {
                errorMsg = readStream(is) + ", response code=" + responseCode;
                Logger.debug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new UploadFileErrorException(errorMsg);
        }

        final InputStream is = new BufferedInputStream(connection.getInputStream());
        final String result = readStream(is);
        Logger.debug(TAG, "uploadFile, result=" + result);

        // The reply holds the created folder's metadata. Its id can serve as the parent id for
        // later uploads and searches.
        final JSONObject json = new JSONObject(result);
        return parseFile(json);
    }

    /**
     * Sends an HTTP DELETE for the id. It returns true on any 2xx and throws
     * DeleteCloudFileException otherwise, so it never returns false.
     */
    public static boolean deleteFile(String aToken, String aFileId)
            throws DeleteCloudFileException, NullTokenException,
            IOException {
        if (aToken == null) {
            throw new NullTokenException();
        }
        String sUrl = "https://www.googleapis.com/drive/v2/files/";
        // The id is appended to the path without further conversion.
        sUrl = sUrl.concat(aFileId);
        final URL url = new URL(sUrl);
        final HttpURLConnection connection = createConnection(url, "DELETE", aToken);
        connection.connect();

        final int responseCode = connection.getResponseCode();
        if (!isSuccessful(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            final InputStream is = connection.getErrorStream();
            if (is != null) {
                errorMsg = readStream(is) + ", response code=" + responseCode;
                Logger.debug(TAG, "deleteFile, errorMsg=" + errorMsg);
            }
            throw new DeleteCloudFileException(errorMsg);
        }
        // The body of a successful delete is read only so it can be logged.
        final InputStream is = new BufferedInputStream(connection.getInputStream());
        final String result = readStream(is);
        Logger.debug(TAG, "deleteFile, result=" + result);
        return true;
    }

    /**
     * Streams a file's content to aPath and returns true. Every failure, HTTP or I/O, is rethrown
     * through sneakyThrow instead of making the method return false.
     */
    public static boolean downloadFile(String aToken, String aFileId, String aPath) {
        try {
            if (aToken == null) {
                throw new NullTokenException();
            }
            String sUrl = "https://www.googleapis.com/drive/v2/files/";
            sUrl = sUrl.concat(aFileId);
            // toAsciiUrl runs before the query string is added, so the conversion only sees the
            // path. The alt=media parameter asks Drive for the file bytes instead of the metadata
            // JSON.
            sUrl = LicenseHelper.toAsciiUrl(sUrl);
            sUrl = sUrl.concat("?alt=media");
            final URL url = new URL(sUrl);
            final HttpURLConnection connection = createConnection(url, "GET", aToken);
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Only 200 is accepted here, not the full 2xx range that isSuccessful allows.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMsg = "Unknown, response code=" + responseCode;
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorMsg = readStream(errorStream) + ", response code=" + responseCode;
                    Logger.debug(TAG, "downloadFile, errorMsg=" + errorMsg);
                }
                // Download failures reuse SearchFileErrorException.
                throw new SearchFileErrorException(errorMsg);
            }
            final InputStream is = new BufferedInputStream(connection.getInputStream());
            final File aFile = new File(aPath);
            final File parent = aFile.getParentFile();
            // Missing parent directories are created so that the FileOutputStream can open the
            // file. An existing file at aPath is truncated and overwritten.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            final FileOutputStream fos = new FileOutputStream(aFile);
            // Copies the content in 2048-byte chunks, so the file never has to fit in memory.
            final byte[] buffer = new byte[2048];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
            fos.close();
            is.close();
            return true;
        } catch (Throwable t) {
            // Checked exceptions such as NullTokenException and IOException leave this undeclared
            // method with their original type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Lists non-trashed items directly inside aFolderId, optionally limited to an exact title
     * match. An empty or null name drops the title clause. For example, name a.mp3 and folder F
     * give: trashed != true and title = 'a.mp3' and 'F' in parents.
     */
    public static DriveFile[] searchFilesInFolder(String aToken, String aName, String aFolderId) {
        final StringBuilder builder = new StringBuilder();
        String q = "trashed != true";
        if (!TextUtils.isEmpty(aName)) {
            q += " and title = '" + escapeQueryValue(aName) + "'";
        }
        q += " and '" + escapeQueryValue(aFolderId) + "' in parents";
        builder.append(q);
        // searchFiles throws CloudFileNotFoundException when nothing matches, so this never
        // returns an empty array.
        return searchFiles(aToken, builder.toString());
    }

    /**
     * Searches only among folders whose parent is the Drive root, by exact title. Every folder
     * with that title is returned, not just the first.
     */
    public static DriveFile[] findFolder(String aToken, String aName) {
        final String q =
                "trashed != true and title = '" + escapeQueryValue(aName) + "' and mimeType = 'application/vnd.google-apps.folder' and 'root' in parents";
        return searchFiles(aToken, q);
    }

    //escapes a value placed inside a quoted Drive query literal
    private static String escapeQueryValue(String aValue) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b\c becomes a\'b\\c. A null value is returned as null.
        return aValue == null ? null : aValue.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Fetches one item's metadata by id and maps it through parseFile. There is no alt=media
     * parameter, so the reply is JSON rather than content.
     */
    public static DriveFile getFile(String aToken, String aId) {
        try {
            if (aToken == null) {
                throw new NullTokenException();
            }
            String sUrl = "https://www.googleapis.com/drive/v2/files/";
            sUrl = sUrl.concat(aId);
            sUrl = LicenseHelper.toAsciiUrl(sUrl);
            final URL url = new URL(sUrl);
            final HttpURLConnection connection = createConnection(url, "GET", aToken);
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Only 200 is accepted here.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMsg = "Unknown, response code=" + responseCode;
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorMsg = readStream(errorStream);
                    // The response code is appended only when the error body is blank. A non-empty
                    // body is reported on its own.
                    if (errorMsg == null || errorMsg.trim().length() < 1) {
                        errorMsg += ", response code=" + responseCode;
                    }
                    Logger.debug(TAG, "getFile, errorMsg=" + errorMsg);
                }
                throw new SearchFileErrorException(errorMsg);
            }
            final InputStream is = new BufferedInputStream(connection.getInputStream());
            final String result = readStream(is);
            Logger.debug(TAG, "getFile, result=" + result);
            final JSONObject json = new JSONObject(result);
            return parseFile(json);
        } catch (Throwable t) {
            // Checked exceptions leave this undeclared method unchanged.
            throw sneakyThrow(t);
        }
    }

    //In case of resumableUri is available, we should check the resumable uri before uploading
    private static long getResumeOffset(String aToken, String aResumeUrl,
                                        long aFileSize) throws CloudFileNotFoundException,
            NullTokenException, IOException {

        // Queries a resumable session's state with an empty PUT. It returns -1 when the session
        // already holds the whole file, the last stored byte index on a 308 reply, and 0 when
        // nothing more can be learned. Unlike createConnection's callers, it also rejects an empty
        // token.
        if (aToken == null || aToken.length() < 1) {
            throw new NullTokenException();
        }

        final URL url = new URL(aResumeUrl);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000 /* milliseconds */);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod("PUT");
        connection.addRequestProperty("Authorization", "Bearer " + aToken);
        connection.addRequestProperty("Content-Length", "0");
        connection.addRequestProperty("Content-Range",
                aFileSize > 0 ? "bytes */" + aFileSize : "bytes */*");

        connection.connect();
        final int responseCode = connection.getResponseCode();

        // A 200 or 201 means the upload already finished. The -1 then makes uploadLargeFile throw
        // LargeFileUploadedException.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode ==
                HttpURLConnection.HTTP_CREATED) {
            //file has already been uploaded completely
            return -1;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 means the session URI no longer exists. uploadLargeFile catches this and opens
            // a new session.
            throw new CloudFileNotFoundException(aResumeUrl);
        } else if (responseCode == 308) {
            //in this case response headers includes Range header
            final String rangeValue = connection.getHeaderField("Range");
            // A 308 reply without a Range header means nothing is stored yet, so control falls
            // through to the final return of 0.
            if (rangeValue != null) {
                // substring(6) drops the six-character "bytes=" prefix, and the part after "-" is
                // the last byte index received. For example, "bytes=0-12345" gives 12345, and the
                // caller adds 1 to get the next byte to send.
                final String[] rangeParts = rangeValue.trim().substring(6).split("-");
                if (rangeParts != null && rangeParts.length > 1) {
                    final String uploadedRange = rangeParts[1];
                    try {
                        // An unparsable number falls back to 0, which makes the caller restart
                        // from the first byte.
                        return Long.parseLong(uploadedRange.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
        } else {
            //response to all of other cases
            return 0;
        }

        //response to all of other cases
        return 0;

    }

    /**
     * Opens a resumable upload session and returns its URI. No file bytes are sent here. With
     * aFileId the session targets that existing file through a PUT. Without it, a POST creates a
     * new file under aParentId.
     */
    private static String initiateResumableUpload(String aToken, String aName, String aFileId,
                                                  String aParentId)
            throws NullTokenException, UploadFileErrorException, IOException,
            JSONException {
        if (aToken == null || aToken.length() < 1) {
            throw new NullTokenException();
        }

        //prepare body json
        final JSONObject bodyJson = new JSONObject();
        bodyJson.put("title", aName);

        JSONArray parentArr = new JSONArray();
        JSONObject parentJson = new JSONObject();
        // The parent is sent in both cases, including when an existing file is updated.
        parentJson.put("id", aParentId);

        parentArr.put(parentJson);
        bodyJson.put("parents", parentArr);

        //create json body
        final String body = bodyJson.toString();

        URL url;
        if (aFileId != null && aFileId.length() > 0) {
            String sUrl = "https://www.googleapis.com/upload/drive/v2/files/";
            sUrl += aFileId;
            sUrl += "?uploadType=resumable";
            url = new URL(sUrl);
        } else {
            url = new URL("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable");
        }

        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setReadTimeout(60000 /* milliseconds */);
        connection.setConnectTimeout(75000);
        connection.setRequestMethod(aFileId != null && aFileId.length() > 0 ? "PUT" : "POST");
        connection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Content-Length counts the UTF-8 bytes of the body, which matches what the UTF-8 writer
        // below sends. Counting chars would differ for any non-ASCII title.
        connection.addRequestProperty("Content-Length", "" + body.getBytes("UTF-8").length);
        connection.addRequestProperty("Authorization", "Bearer " + aToken);

        connection.connect();

        // Closing the writer in the finally block also closes this stream, which ends the request
        // body.
        final OutputStream os = new BufferedOutputStream(connection.getOutputStream());
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            pw.print(body);
            pw.flush();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        final int responseCode = connection.getResponseCode();
        if (!isSuccessful(responseCode)) {
            String errorMsg = "Unknown, response code=" + responseCode;
            final InputStream is = connection.getErrorStream();
            if (is != null) {
                errorMsg = readStream(is) + ", response code=" + responseCode;
                Logger.debug(TAG, "uploadFile, errorMsg=" + errorMsg);
            }
            throw new UploadFileErrorException(errorMsg);
        }

        // The session URI comes back in the Location header of the 2xx reply. The body is not
        // read, and the connection is released right away.
        final String result = connection.getHeaderField("Location");
        connection.disconnect();

        // A success without a Location header still counts as a failure, because every later
        // upload step needs the URI.
        if (result == null || result.length() < 1) {
            throw new UploadFileErrorException("Can not create resumable URI");
        }
        Logger.info(TAG, "initiateResumableUploadSession, name=" + aName +
                ", fileId=" + aFileId + ", resumableURI=" + result);
        return result;
    }

    /**
     * Any status from 200 to 299 passes, e.g. 200, 201 or 204. A 308 or 404 does not.
     */
    private static boolean isSuccessful(int aCode) {
        return aCode >= 200 && aCode < 300;
    }

    /**
     * Maps Drive v2 metadata onto DriveFile, renaming title to name, createdDate to createdTime
     * and modifiedDate to modifiedTime. A key that is absent leaves its field at the default.
     */
    private static DriveFile parseFile(JSONObject aJson) throws JSONException {
        final DriveFile file = new DriveFile();
        if (aJson.has("id")) {
            file.id = aJson.getString("id");
        }
        if (aJson.has("kind")) {
            file.kind = aJson.getString("kind");
        }
        if (aJson.has("mimeType")) {
            file.mimeType = aJson.getString("mimeType");
        }
        if (aJson.has("title")) {
            file.name = aJson.getString("title");
        }
        if (aJson.has("createdDate")) {
            file.createdTime = aJson.getString("createdDate");
        }
        if (aJson.has("modifiedDate")) {
            file.modifiedTime = aJson.getString("modifiedDate");
        }
        if (aJson.has("fileSize")) {
            // getLong also accepts a fileSize sent as a numeric string.
            file.size = aJson.getLong("fileSize");
        }

        //parse array of parents' id
        if (aJson.has("parents")) {
            final JSONArray parentsArr = aJson.getJSONArray("parents");
            // parents stays unset when the key is missing or the array is empty. Each entry must
            // be an object with an id, otherwise JSONException is thrown.
            if (parentsArr != null && parentsArr.length() > 0) {
                final int count = parentsArr.length();
                file.parents = new String[count];
                for (int i = 0; i < count; i++) {
                    file.parents[i] = parentsArr.getJSONObject(i).getString("id");
                }
            }
        }

        return file;
    }

    /**
     * Reads a stream as text in the platform default charset and closes it after a full read.
     * readLine drops line breaks, so a multi-line reply comes back joined on one line. An
     * IOException is printed and the text read so far is returned; the result is never null.
     */
    private static String readStream(InputStream is) {
        final StringBuilder sb = new StringBuilder();

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1000);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Runs a Drive v2 files.list query and collects every result page into one array.
     */
    private static DriveFile[] searchFiles(String aToken, String aQuery) {
        String sUrl = "https://www.googleapis.com/drive/v2/files";
        try {
            if (aToken == null) {
                throw new NullTokenException();
            }

            // The query is appended without URL encoding, and the whole URL then passes through
            // LicenseHelper.toAsciiUrl. A null or empty query lists without any filter.
            if (aQuery != null && aQuery.length() > 0) {
                sUrl += "?q=";
                sUrl += aQuery;
                sUrl = LicenseHelper.toAsciiUrl(sUrl);
            }
            final List<DriveFile> found = new ArrayList<>();
            String pageToken = null;
            do {
                // Each result page but the last names the next one in nextPageToken.
                final URL url = new URL(pageToken == null ? sUrl : sUrl + (sUrl.contains("?") ? "&" : "?")
                        + "pageToken=" + URLEncoder.encode(pageToken, "UTF-8"));
                final HttpURLConnection connection = createConnection(url, "GET", aToken);
                connection.connect();

                final int responseCode = connection.getResponseCode();
                if (!isSuccessful(responseCode)) {
                    String errorMsg = "Unknown, response code=" + responseCode;
                    final InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) {
                        errorMsg = readStream(errorStream) + ", response code=" + responseCode;
                        Logger.debug(TAG, "searchFiles, errorMsg=" + errorMsg);
                    }
                    throw new SearchFileErrorException(errorMsg);
                }
                final InputStream is = new BufferedInputStream(connection.getInputStream());
                final String result = readStream(is);
                Logger.debug(TAG, "searchFiles, result=" + result);

                final JSONObject json = new JSONObject(result);
                // getJSONArray throws when a reply has no items key, which fails the whole search.
                final JSONArray filesArr = json.getJSONArray("items");
                for (int i = 0; i < filesArr.length(); i++) {
                    found.add(parseFile(filesArr.getJSONObject(i)));
                }
                // optString with a null fallback returns null when nextPageToken is absent, and
                // that ends the loop. A token that is present is URL-encoded and added with "&"
                // after the existing query, or with "?" when the URL has none.
                pageToken = json.optString("nextPageToken", null);
            } while (pageToken != null);
            // A query with no matches at all raises CloudFileNotFoundException carrying the query.
            if (found.size() > 0) {
                return found.toArray(new DriveFile[0]);
            } else {
                throw new CloudFileNotFoundException(aQuery);
            }
        } catch (Throwable t) {
            // Checked exceptions such as SearchFileErrorException leave this method with their
            // original type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Chooses the upload path by size: files larger than 15 * 1024 * 1024 = 15,728,640 bytes go
     * resumable, everything else goes multipart. The pair holds the session URI (null for
     * multipart) and the DriveFile from Drive. The resumable path leaves the DriveFile null when
     * its transfer failed.
     */
    public static Pair<String, DriveFile> uploadFile(RecordingFlag aCancelFlag,
                                                     String aToken, String aPath, String aFileId,
                                                     String aFolderId, String aResumeUrl, String aFileName)
            throws LargeFileUploadedException, NullTokenException,
            UploadFileErrorException, IOException, JSONException {
        final File uploadFile = new File(aPath);
        final long fLen = uploadFile.length();
        // A file of exactly 15,728,640 bytes still goes multipart. A missing file reports a length
        // of 0 and also goes multipart.
        if (fLen > 15 * 1024 * 1024) {
            return uploadLargeFile(aCancelFlag, aToken, aPath, aFileId, aFolderId, aResumeUrl, aFileName);
        } else {
            DriveFile file = uploadMultipartFile(aCancelFlag, aToken, aPath, aFileId, aFolderId, aFileName);
            return new Pair<>(null, file);
        }
    }

    /**
     * Reuses aResumeUrl when one is given, otherwise opens a session. It then asks the server how
     * far that session got and starts from byte 0 or resumes after the last stored byte. The URI
     * is returned with the result, so a caller can pass it back as aResumeUrl after a failed
     * transfer.
     */
    private static Pair<String, DriveFile> uploadLargeFile(RecordingFlag aCancelFlag,
                                                           String aToken, String aPath, String aFileId,
                                                           String aFolderId, String aResumeUrl, String aFileName)
            throws LargeFileUploadedException, NullTokenException, UploadFileErrorException,
            IOException, JSONException {
        Logger.info(TAG, "uploadLargeFile, path=" + aPath + ", fileId=" +
                aFileId + ", resumeUrl=" + aResumeUrl);
        DriveFile file = null;
        final File uploadFile = new File(aPath);
        final long fLen = uploadFile.length();
        String resumeURI = aResumeUrl;
        long uploadedIdx = 0;
        // A non-empty aFileName replaces the local file name as the Drive title.
        final String name = TextUtils.isEmpty(aFileName) ? uploadFile.getName() : aFileName;
        if (resumeURI == null || resumeURI.length() < 1) {
            //initiate uploading
            resumeURI = initiateResumableUpload(aToken, name, aFileId, aFolderId);
        }

        //verify the resumable uri if it's existed
        try {
            // A newly opened session is checked as well. With nothing stored, the 308 reply
            // carries no Range header and this yields 0.
            uploadedIdx = getResumeOffset(aToken, resumeURI, fLen);
        } catch (CloudFileNotFoundException e) {
            // The session has expired (404), so a new one starts from byte 0. Other failures
            // reach the caller.
            e.printStackTrace();
            // uploadedIdx stays 0 after this, so the new session starts from the first byte.
            resumeURI = initiateResumableUpload(aToken, name, aFileId, aFolderId);
        }
        Logger.info(TAG, "uploadLargeFile, uploadedIdx=" + uploadedIdx);

        //file already exist
        if (uploadedIdx == -1) {
            // -1 means Drive already holds the whole file. The exception carries the session URI.
            throw new LargeFileUploadedException(resumeURI);
        } else if (uploadedIdx == 0) {
            //start from beginning
            try {
                // Any Exception from the transfer is printed and leaves file null. This includes
                // checked ones rethrown through sneakyThrow. The pair then holds the URI and a
                // null file.
                file = uploadLargeFileFromStart(aCancelFlag, aToken, resumeURI, aPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //resume uploading
            try {
                // The server reported the last stored byte index, so sending starts one byte past
                // it: 12345 stored gives a start of 12346.
                file = resumeUploadingFile(aCancelFlag, aToken, resumeURI, uploadedIdx + 1, aPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Pair<>(resumeURI, file);
    }

    /**
     * Sends the whole file in one PUT to the session URI and parses the resulting file from the
     * reply.
     */
    private static DriveFile uploadLargeFileFromStart(RecordingFlag aCancelFlag, String aToken,
                                                      String aResumeUrl, String aPath) {
        try {
            Logger.info(TAG, "uploadLargeFileFromStart, path=" + aPath + ", resumeUrl=" + aResumeUrl);

            if (aToken == null || aToken.length() < 1) {
                throw new NullTokenException();
            }
            final File uploadFile = new File(aPath);
            final long fLen = uploadFile.length();
            final URL url = new URL(aResumeUrl);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(60000 /* milliseconds */);
            connection.setConnectTimeout(75000);
            connection.setRequestMethod("PUT");
            connection.addRequestProperty("Authorization", "Bearer " + aToken);
            // Content-Length equals the file size because the body is exactly the raw file bytes.
            // Fixed-length streaming lets them go out without buffering the whole request.
            connection.addRequestProperty("Content-Length", "" + fLen);

            //use HTTP Streaming API of HttpURLConnection to prevent out of memory
            connection.setFixedLengthStreamingMode((int) fLen);

            connection.connect();

            final OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            final FileInputStream fis = new FileInputStream(uploadFile);
            try {
                final byte[] buffer = new byte[2048];
                int read;
                while ((read = fis.read(buffer)) > 0) {
                    // The upload stops once the flag is cancelled. The check runs before each
                    // 2048-byte chunk is written.
                    if (aCancelFlag != null && aCancelFlag.isCancelled()) {
                        throw new AbortedException();
                    }
                    os.write(buffer, 0, read);
                }
                os.flush();
            } finally {
                // The file stream is closed even when cancellation or a write error escapes the
                // loop.
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }

            //read result from response
            final int responseCode = connection.getResponseCode();
            // The status is read only after every byte has been written and flushed.
            if (!isSuccessful(responseCode)) {
                String errorMsg = "Unknown, response code=" + responseCode;
                final InputStream is = connection.getErrorStream();
                if (is != null) {
                    errorMsg = readStream(is) + ", response code=" + responseCode;
                    Logger.debug(TAG, "uploadFile, errorMsg=" + errorMsg);
                }
                throw new UploadFileErrorException(errorMsg);
            }

            final InputStream is = new BufferedInputStream(connection.getInputStream());
            final String result = readStream(is);
            Logger.debug(TAG, "uploadFile, result=" + result);

            final JSONObject json = new JSONObject(result);
            return parseFile(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Uploads metadata and content together as one multipart/related request. With aFileId it PUTs
     * new content to that existing file and sends no parents. Otherwise it POSTs a new file into
     * aFolderId.
     */
    private static DriveFile uploadMultipartFile(RecordingFlag aCancelFlag,
                                                 String aToken, String aPath, String aFileId,
                                                 String aFolderId, String aFileName) {
        try {
            Logger.debug(TAG, "uploadFile, path=" + aPath + ", fileId=" +
                    aFileId + ", folderId=" + aFolderId);
            if (aToken == null || aToken.length() <= 0) {
                throw new NullTokenException();
            }

            final File uploadFile = new File(aPath);
            final long fLen = uploadFile.length();
            Logger.debug(TAG, "uploadFile, file length=" + fLen);
            final String crlf = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "*****";

            //every part of the body except the json metadata and the file content
            final StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens).append(boundary)
                    .append(crlf);
            sb.append("Content-Type: application/json; charset=UTF-8").append(crlf);
            // These three CRLFs stand for the blank line after the JSON part header and the two
            // CRLFs written after the metadata.
            sb.append(crlf).append(crlf).append(crlf);
            sb.append(twoHyphens).append(boundary).append(crlf);
            sb.append("Content-Type: application/octet-stream").append(crlf).append(crlf);
            // This CRLF ends the file part before the closing --*****-- delimiter.
            sb.append(crlf).append(twoHyphens).append(boundary).append(twoHyphens).append(crlf);
            final String end = sb.toString();

            //prepare body json
            final JSONObject bodyJson = new JSONObject();
            final String name = TextUtils.isEmpty(aFileName) ? uploadFile.getName() : aFileName;
            bodyJson.put("title", name);

            // Parents are sent only when a new file is created.
            if (aFileId == null || aFileId.length() < 1) {
                JSONArray parentArr = new JSONArray();
                JSONObject parentJson = new JSONObject();
                parentJson.put("id", aFolderId);

                parentArr.put(parentJson);
                bodyJson.put("parents", parentArr);
            }

            //create json body
            final String bodyStr = bodyJson.toString();
            // This must equal the bytes written below, because fixed-length streaming enforces the
            // count. With the ***** boundary, end is 126 ASCII characters. A 1,000-byte file with
            // the 17-byte metadata {"title":"a.m4a"} therefore declares 126 + 1,000 + 17 = 1,143
            // bytes.
            final long contentLen = end.length() + fLen + bodyStr.getBytes("UTF-8").length;

            URL url = new URL("https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart");
            if (aFileId != null && aFileId.length() > 0) {
                String sUrl = "https://www.googleapis.com/upload/drive/v2/files/";
                sUrl += aFileId;
                sUrl += "?uploadType=multipart";
                url = new URL(sUrl);
            }
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(60000 /* milliseconds */);
            connection.setConnectTimeout(75000);
            connection.setRequestMethod(aFileId != null && aFileId.length() > 0 ? "PUT" : "POST");
            connection.addRequestProperty("Content-Type",
                    "multipart/related; boundary=" + boundary);
            connection.addRequestProperty("Content-Length", "" + contentLen);
            connection.addRequestProperty("Authorization", "Bearer " + aToken);

            //use HTTP Streaming API of HttpURLConnection to prevent out of memory
            final int fixedLen = (int) contentLen;
            if (fixedLen >= 0) {
                connection.setFixedLengthStreamingMode(fixedLen);
            }

            connection.connect();

            final OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            final FileInputStream fis = new FileInputStream(uploadFile);
            PrintWriter pw = null;
            try {
                // The writer and the raw file copy share the same BufferedOutputStream. Each text
                // section is flushed through the writer before raw bytes go to os, which keeps the
                // parts in order.
                pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
                pw.append(twoHyphens).append(boundary).append(crlf);
                pw.append("Content-Type: application/json; charset=UTF-8").append(crlf);
                pw.append(crlf);
                pw.append(bodyStr);
                pw.append(crlf).append(crlf)
                        .flush();

                pw.append(twoHyphens).append(boundary).append(crlf);
                pw.append("Content-Type: application/octet-stream").append(crlf);
                // This flush pushes the file part's header into os before the file bytes are
                // written to os directly.
                pw.append(crlf).flush();

                try {
                    final byte[] buffer = new byte[2048];
                    int read;
                    while ((read = fis.read(buffer)) > 0) {
                        // Cancellation is checked before each 2048-byte chunk. AbortedException
                        // leaves through the outer catch and sneakyThrow.
                        if (aCancelFlag != null && aCancelFlag.isCancelled()) {
                            throw new AbortedException();
                        }
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ignore) {
                    }
                }

                // The CRLF after the file bytes and the closing delimiter match the tail counted
                // in end.
                pw.append(crlf).flush();

                pw.append(twoHyphens).append(boundary).append(twoHyphens).append(crlf);

            } finally {
                // Closing the writer also closes the request body stream before the status is
                // read.
                if (pw != null) {
                    pw.close();
                }
            }

            //read result from response
            final int responseCode = connection.getResponseCode();
            if (!isSuccessful(responseCode)) {
                String errorMsg = "Unknown, response code=" + responseCode;
                final InputStream is = connection.getErrorStream();
                if (is != null) {
                    errorMsg = readStream(is) + ", response code=" + responseCode;
                    Logger.debug(TAG, "uploadFile, errorMsg=" + errorMsg);
                }
                throw new UploadFileErrorException(errorMsg);
            }

            final InputStream is = new BufferedInputStream(connection.getInputStream());
            final String result = readStream(is);
            Logger.debug(TAG, "uploadFile, result=" + result);

            final JSONObject json = new JSONObject(result);
            return parseFile(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends the bytes from aStartingIdx to the end of the file to an existing session, with a
     * Content-Range naming that slice. For example, a 20,000,000-byte file resumed at 12,346 sends
     * 19,987,654 bytes with "bytes 12346-19999999/20000000".
     */
    private static DriveFile resumeUploadingFile(RecordingFlag aCancelFlag,
                                                 String aToken,
                                                 String aResumeUrl, long aStartingIdx,
                                                 String aPath) {
        try {
            Logger.info(TAG, "resumeUploadingFile, startingIdx=" + aStartingIdx + ", path=" +
                    aPath + ", resumeUrl=" + aResumeUrl);
            if (aToken == null || aToken.length() < 1) {
                throw new NullTokenException();
            }
            final File uploadFile = new File(aPath);
            final long fLen = uploadFile.length();
            final URL url = new URL(aResumeUrl);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(60000 /* milliseconds */);
            connection.setConnectTimeout(75000);
            connection.setRequestMethod("PUT");
            connection.addRequestProperty("Authorization", "Bearer " + aToken);
            connection.addRequestProperty("Content-Length", "" + (fLen - aStartingIdx));
            connection.addRequestProperty("Content-Range", "bytes " +
                    aStartingIdx + "-" + (fLen - 1) + "/" + fLen);

            //use HTTP Streaming API of HttpURLConnection to prevent out of memory
            connection.setFixedLengthStreamingMode((int) (fLen - aStartingIdx));

            connection.connect();

            final OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            final RandomAccessFile raf = new RandomAccessFile(uploadFile, "r");
            // Seeking skips the bytes the server already holds, so the stream yields exactly fLen
            // - aStartingIdx bytes, as declared.
            raf.seek(aStartingIdx);

            try {
                final byte[] buffer = new byte[2048];
                int read;
                while ((read = raf.read(buffer)) > 0) {
                    // Cancellation is checked before each chunk, as on the other upload paths.
                    if (aCancelFlag != null && aCancelFlag.isCancelled()) {
                        throw new AbortedException();
                    }
                    os.write(buffer, 0, read);
                }
                os.flush();
            } finally {
                try {
                    // The file is closed even when cancellation or a write error escapes the loop.
                    raf.close();
                } catch (IOException ignore) {
                }
            }

            //read result from response
            final int responseCode = connection.getResponseCode();
            if (!isSuccessful(responseCode)) {
                String errorMsg = "Unknown, response code=" + responseCode;
                final InputStream is = connection.getErrorStream();
                if (is != null) {
                    errorMsg = readStream(is) + ", response code=" + responseCode;
                    Logger.debug(TAG, "uploadFile, errorMsg=" + errorMsg);
                }
                throw new UploadFileErrorException(errorMsg);
            }

            final InputStream is = new BufferedInputStream(connection.getInputStream());
            final String result = readStream(is);
            Logger.debug(TAG, "uploadFile, result=" + result);

            // A 2xx reply after the final slice carries the completed file's metadata.
            final JSONObject json = new JSONObject(result);
            return parseFile(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrowable) throws T {
        // The declared RuntimeException return lets call sites write "throw sneakyThrow(t)" and
        // satisfy the compiler. T is inferred as RuntimeException and the cast is erased at
        // runtime, so the original throwable propagates unchanged and this never returns.
        throw (T) aThrowable;
    }
}
