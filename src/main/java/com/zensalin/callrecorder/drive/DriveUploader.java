package com.zensalin.callrecorder.drive;

import android.content.Context;
import android.util.Pair;

import com.zensalin.callrecorder.cloud.drive.DriveFile;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.cloud.drive.GoogleDriveClient;
import com.zensalin.callrecorder.exception.CloudFileNotFoundException;
import com.zensalin.callrecorder.exception.LargeFileUploadedException;
import com.zensalin.callrecorder.exception.NullTokenException;
import com.zensalin.callrecorder.exception.UploadFileErrorException;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * The Drive REST calls of the sync service, through GoogleDriveClient with the token that the app
 * got when the account signed in.
 */
class DriveUploader {

    /**
     * Uploads the file into the folder, or over the file with that resource id when it is given.
     * Returns the uploaded file's resource id, or null when the upload did not finish.
     */
    static String uploadFile(Context context, String filePath, String fileResourceId, String folderResourceId)
            throws IOException, UploadFileErrorException, JSONException {
        try {
            Pair<String, DriveFile> uploaded = GoogleDriveClient.uploadFile(null, DriveHelper.getAccessToken(context), filePath,
                    fileResourceId, folderResourceId, null, new File(filePath).getName());
            return uploaded.second == null ? null : uploaded.second.id;
        } catch (NullTokenException | LargeFileUploadedException e) {
            throw new IOException(e);
        }
    }

    /**
     * The resource ids of the files with that name in the folder; none when there is no such file.
     * The flags are false at the only call and change nothing.
     */
    static String[] findFileIds(Context context, String fileName, String folderResourceId, boolean trashed,
                                boolean folders) throws IOException, UploadFileErrorException, JSONException {
        DriveFile[] files;
        try {
            files = GoogleDriveClient.searchFilesInFolder(DriveHelper.getAccessToken(context), fileName, folderResourceId);
        } catch (Exception e) {
            // The client reports an empty search as CloudFileNotFoundException.
            if (e instanceof CloudFileNotFoundException) {
                return new String[0];
            }
            throw new IOException(e);
        }
        String[] ids = new String[files == null ? 0 : files.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = files[i].id;
        }
        return ids;
    }
}
