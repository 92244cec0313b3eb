/*
 * Callback that getDownloadService hands to ProgressResponseBody for a download.
 */
package co.ralravio.api;

public interface ProgressListener {
    public void onProgress(int progress);
}
