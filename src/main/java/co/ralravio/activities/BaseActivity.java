/*
 * Routes the activity's lifecycle and content-view calls through a lazily created
 * AppCompatDelegate, so a support action bar exists and follows setTitle. One non-cancelable
 * progress dialog is kept, shown and dismissed by callers and dismissed again in onDestroy. Taking
 * a photo has three steps. takePhoto, on the UI thread, stores the target file and the callback
 * and starts the camera. onActivityResult picks up request 1002 and either calls uploadPhoto or
 * reports a cancel. uploadPhoto fetches a token, puts the file and ends in afterTakePhoto or
 * onTakePhotoCancelled.
 */
package co.ralravio.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import co.ralravio.Constants;
import co.ralravio.RalravioApplication;
import co.ralravio.TcvPackageManager;
import co.ralravio.api.ApiManager;
import co.ralravio.permission.PermissionsManager;
import co.ralravio.utils.LogManager;

import com.google.gson.JsonObject;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A CordovaActivity with the support library's action bar (through AppCompatDelegate, so the theme
 * must be an AppCompat one), a progress dialog, the result routing that PermissionsManager
 * (request 1000) and TcvPackageManager (request 1001) rely on, and taking and uploading a photo.
 */
public class BaseActivity extends CordovaActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Request code for the camera, distinct from 1000 and 1001, which the two result methods send
     * elsewhere.
     */
    private static final int REQUEST_TAKE_PHOTO = 1002;

    /**
     * Created on first use by getDelegate, so it already exists when onCreate installs the view
     * factory before super.onCreate.
     */
    private AppCompatDelegate delegate;
    /**
     * Created by the first showProgressDialog and reused by every later one.
     */
    private ProgressDialog progressDialog;
    /**
     * Set together with photoFile in takePhoto and read in onActivityResult, which clears it so a
     * repeated result for the same request is ignored.
     */
    private TakePhotoCallback takePhotoCallback;
    private File photoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate, so views inflated during it
        // get AppCompat handling.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Dismissed first so a showing dialog is not left attached to the window of an activity
        // being destroyed.
        dismissProgressDialog();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // A null callback means no delegate events are passed back to this activity.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Every setContentView overload goes through the delegate, so the layout is placed under the
     * AppCompat action bar instead of replacing the whole window.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * Also sets the support action bar's title, which otherwise keeps a title set on it directly.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so the back key cannot close it and each show needs a matching
            // dismissProgressDialog.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or it is already hidden, which lets
        // onDestroy call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this request code is handled here, and it is passed on without the code; all other
        // codes go on to CordovaActivity.
        if (requestCode == 1000) {
            PermissionsManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // super runs first so Cordova still sees every result, including the two handled here.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1001) {
            TcvPackageManager.getInstance().onActivityResult();
        } else if (requestCode == REQUEST_TAKE_PHOTO && takePhotoCallback != null) {
            // A zero length means the camera wrote nothing even though it returned OK;
            // File.length() is also 0 for a file that does not exist.
            if (resultCode == RESULT_OK && photoFile.length() > 0) {
                uploadPhoto(photoFile, takePhotoCallback);
            } else {
                takePhotoCallback.onTakePhotoCancelled();
            }
            // Cleared after either branch, so the callback gets at most one outcome from this
            // request.
            takePhotoCallback = null;
        }
    }

    /**
     * Runs the camera into a new file, uploads the photo with a token from UploadService and hands
     * its URL to the callback; a cancelled camera or a failed upload calls onTakePhotoCancelled.
     * May be called from any thread, such as the JS bridge's.
     */
    public void takePhoto(final TakePhotoCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The photo goes under the cache directory, which the FileProvider authority must
                // cover, or getUriForFile throws.
                File dir = new File(getCacheDir(), "photos");
                // mkdirs returns false when the directory already exists, so its result is
                // ignored.
                dir.mkdirs();
                photoFile = new File(dir, System.currentTimeMillis() + ".jpg");
                // A second takePhoto before the result arrives replaces both the file and the
                // callback, so only the latest caller hears back.
                takePhotoCallback = callback;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(BaseActivity.this, Constants.FILE_PROVIDER_AUTHORITY, photoFile));
                // Lets the camera app write into the content URI it is handed.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }
        });
    }

    private void uploadPhoto(final File file, final TakePhotoCallback callback) {
        // Runs asynchronously through Retrofit, whose callbacks on Android arrive on the main
        // thread.
        ApiManager.getInstance().getUploadService().createUploadToken("image").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any non-2xx reply ends like a cancelled camera.
                if (!response.isSuccessful()) {
                    callback.onTakePhotoCancelled();
                    return;
                }
                final String domain = response.body().get("domain").getAsString();
                String token = response.body().get("token").getAsString();
                // With a null key the stored name is taken from the upload's answer below; the
                // final null passes no upload options.
                RalravioApplication.getInstance().getUploadManager().put(file, null, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject answer) {
                        if (info.isOK()) {
                            callback.afterTakePhoto(domain + "/" + answer.optString("key"));
                        } else {
                            LogManager.e(TAG, "upload failed: " + info);
                            callback.onTakePhotoCancelled();
                        }
                    }
                }, null);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or parsing failure is logged with its stack trace and reported as a
                // cancel.
                LogManager.e(TAG, Log.getStackTraceString(t));
                callback.onTakePhotoCancelled();
            }
        });
    }

    /**
     * Receives the outcome of takePhoto: the uploaded photo's URL, or onTakePhotoCancelled for
     * every other ending.
     */
    public interface TakePhotoCallback {

        void afterTakePhoto(String url);

        void onTakePhotoCancelled();
    }
}
