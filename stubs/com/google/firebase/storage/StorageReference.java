// Stand-in for Firebase Storage's reference (firebase-storage is not served to this build): a path
// ("a/b") to a file in FirebaseStorage's folder. Transfers copy at once; listeners run on the main looper.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String path) {
        StringBuilder sb = new StringBuilder(this.path);
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(name);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getBucket() {
        return FirebaseStorage.BUCKET;
    }

    @Override
    public String toString() {
        return "gs://" + FirebaseStorage.BUCKET + "/" + path;
    }

    private File file() {
        return new File(storage.root, path);
    }

    private File existing() throws FileNotFoundException {
        if (!file().isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + this);
        }
        return file();
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        boolean plainFile = uri.getScheme() == null || "file".equals(uri.getScheme());
        try (InputStream in = plainFile ? new FileInputStream(uri.getPath())
                : storage.app.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            file().getParentFile().mkdirs();
            // The copy runs on the calling thread, so the task is already complete when putFile
            // returns, unlike Firebase, which uploads in the background.
            task.source.setResult(new UploadTask.TaskSnapshot(copy(in, new FileOutputStream(file()))));
        } catch (IOException e) {
            task.source.setException(e);
        }
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try (InputStream in = new FileInputStream(existing())) {
            task.source.setResult(new FileDownloadTask.TaskSnapshot(copy(in, new FileOutputStream(destination))));
        } catch (IOException e) {
            task.source.setException(e);
        }
        return task;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        try (InputStream in = new FileInputStream(existing())) {
            if (file().length() > maxDownloadSizeBytes) {
                throw new IOException("The object is larger than " + maxDownloadSizeBytes + " bytes");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            source.setResult(out.toByteArray());
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        try {
            // The result is a file Uri of the local copy, unlike Firebase, which gives an https
            // download URL.
            source.setResult(Uri.fromFile(existing()));
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int n; (n = in.read(buffer)) > 0; total += n) {
                o.write(buffer, 0, n);
            }
            return total;
        }
    }
}
