/*
 * Talks to the update server with Apache Commons Net. Each call opens its own client, does one
 * transfer and closes it in finally, so no connection is kept between calls. getUpdateInfo reads a
 * folder's JSON description into memory. download lists the remote file to learn its size, streams
 * it to disk and reports progress, failure or completion through DownLoadProgressListener.
 */
package com.jaltato.dayangek.ftp;

import android.content.Context;

import com.jaltato.dayangek.log.LogUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads update descriptions from the update server and downloads its files. Both calls block,
 * so they run off the main thread.
 */
public class FTP {

    private static final String TAG = "FTP";
    /** The JSON file that describes the update in each server folder. */
    private static final String UPDATE_INFO = "update.json";
    private static final int TIMEOUT = 15000;
    public static final int STEP_FAILED = 2;
    public static final int STEP_PROGRESS = 3;
    public static final int STEP_DONE = 4;

    /**
     * step 2 failed (message), 3 progress (progress in percent), 4 done (file is the local copy).
     */
    public interface DownLoadProgressListener {
        /**
         * For a failure, message is the exception's text, progress is 0 and file is null;
         * otherwise message is the remote file name.
         */
        void onDownLoadProgress(int step, String message, long progress, File file);
    }

    /** The update description in remoteDir, or null when it cannot be read. */
    public JSONObject getUpdateInfo(String remoteDir, Context context) {
        FTPClient client = new FTPClient();
        try {
            open(client);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // retrieveFile returns false when the server refuses the transfer, for example when
            // the folder has no update.json, and the reply text goes to the log.
            if (!client.retrieveFile(path(remoteDir, UPDATE_INFO), out)) {
                LogUtils.i(TAG, "no update info in " + remoteDir + ": " + client.getReplyString());
                return null;
            }
            // The whole file is held in memory and read as UTF-8; a malformed body throws
            // JSONException, which the catch turns into null.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtils.i(TAG, "update info " + remoteDir + ": " + e.getMessage());
            return null;
        } finally {
            close(client);
        }
    }

    /** Fetches remoteDir/name into localDir (as localName, or name when null). */
    public void download(String remoteDir, String name, String localDir, String localName, DownLoadProgressListener listener) {
        FTPClient client = new FTPClient();
        File file = new File(localDir, localName == null ? name : localName);
        try {
            open(client);
            String remote = path(remoteDir, name);
            // Listing the exact path gives the size used for progress; no match, several matches
            // or a directory all count as missing.
            FTPFile[] found = client.listFiles(remote);
            if (found.length != 1 || !found[0].isFile()) {
                throw new IOException("not on the server: " + remote);
            }
            long size = found[0].getSize();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (InputStream in = client.retrieveFileStream(remote); OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new IOException(client.getReplyString());
                }
                byte[] buffer = new byte[8192];
                long done = 0;
                long percent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // With size 2,000,000 and 8,192 bytes read, 819,200 / 2,000,000 gives 0, so
                    // the first report is 0. Later reports come only when the whole percent
                    // changes. A size of 0 or less always gives 0.
                    long now = size > 0 ? done * 100 / size : 0;
                    if (now != percent && listener != null) {
                        percent = now;
                        listener.onDownLoadProgress(STEP_PROGRESS, name, percent, null);
                    }
                }
            }
            // The streams are already closed here, which Commons Net requires before
            // completePendingCommand reads the final reply of the transfer.
            if (!client.completePendingCommand()) {
                throw new IOException(client.getReplyString());
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "download " + name + ": " + e.getMessage());
            // Removes any partial copy so that a failed download does not leave a truncated file
            // behind.
            file.delete();
            if (listener != null) {
                listener.onDownLoadProgress(STEP_FAILED, e.getMessage(), 0, null);
            }
            return;
        } finally {
            close(client);
        }
        // This runs after finally, so the connection is already closed when the caller gets the
        // finished file.
        if (listener != null) {
            listener.onDownLoadProgress(STEP_DONE, name, 100, file);
        }
    }

    private static String path(String dir, String name) {
        // Joins the parts with one slash and collapses repeats: "/update/" and "app.apk" give
        // "/update//app.apk" and then "/update/app.apk".
        return (dir + "/" + name).replaceAll("/+", "/");
    }

    private static void open(FTPClient client) throws IOException {
        client.setConnectTimeout(TIMEOUT);
        client.setDefaultTimeout(TIMEOUT);
        client.connect(FTPContants.host(), FTPContants.port());
        // A greeting that is not a 2xx reply, or a refused login, ends in IOException, which each
        // caller turns into null or STEP_FAILED.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())
                || !client.login("anonymous", "")) {
            throw new IOException("refused: " + client.getReplyString());
        }
        // The socket timeout only applies to a connected socket, so it is set after connect. In
        // passive mode the client opens the data connections, and binary mode keeps the file bytes
        // unchanged.
        client.setSoTimeout(TIMEOUT);
        client.enterLocalPassiveMode();
        client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
    }

    private static void close(FTPClient client) {
        try {
            if (client.isConnected()) {
                client.logout();
                client.disconnect();
            }
        } catch (IOException e) {
            // Errors while closing are only logged, so they never replace a result the caller
            // already has.
            LogUtils.i(TAG, "close: " + e.getMessage());
        }
    }
}
