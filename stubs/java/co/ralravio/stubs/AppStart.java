/*
 * The start: runs the app under Robolectric the way Android starts it (the application from the
 * manifest, then MainActivity from its launcher intent) against the API stand-in, and plays the
 * phone: a last GPS fix in Hong Kong, pages through PlayedWebView, the user through Phone (Allow at
 * each prompt, the positive button of each dialog, unknown sources allowed in the settings). It
 * prints what happens as it happens and ends by itself. Run it with README's start command.
 */
package co.ralravio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import co.ralravio.R;
import co.ralravio.RalravioApplication;
import co.ralravio.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int urlsSeen;
    private boolean splashHidden;
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private TextView percent;
    private String percentSeen = "";
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.shared();
        say("API stand-in at " + api.url());
        byte[] apk = new byte[512 * 1024];
        new Random().nextBytes(apk);
        Files.write(new File(api.downloads, "tcv_android-1.1.0.apk").toPath(), apk);
        Phone.sharedStorage();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.28);
        fix.setLongitude(114.16);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.ralravio");
        say("launcher intent: " + launcher);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        watch(15000);
    }

    /** Runs the phone for millis, answering as a user would and printing what shows. */
    private void watch(long millis) throws Exception {
        Phone.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                observe();
                return false;
            }
        }, millis);
    }

    private void observe() {
        while (urlsSeen < PlayedWebView.loaded.size()) {
            say("web view loads " + PlayedWebView.loaded.get(urlsSeen++));
        }
        if (!splashHidden && RalravioApplication.getInstance().isSplashScreenDisappeared()) {
            splashHidden = true;
            say("splash hidden");
        }
        if (Phone.answerPermissions(true)) {
            say("permission prompt: Allow");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialogsSeen.add(dialog) && dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                say("dialog: title=" + shadow.getTitle() + " message=" + shadow.getMessage()
                        + " buttons=" + text(dialog, DialogInterface.BUTTON_POSITIVE)
                        + text(dialog, DialogInterface.BUTTON_NEGATIVE));
                if (dialog.findViewById(R.id.tv_percent) != null) {
                    percent = dialog.findViewById(R.id.tv_percent);
                }
                if (((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0) {
                    say("user taps " + text(dialog, DialogInterface.BUTTON_POSITIVE));
                    Phone.tap((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        }
        if (percent != null && !percent.getText().toString().equals(percentSeen)) {
            percentSeen = percent.getText().toString();
            say("download " + percentSeen);
        }
        while (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen++;
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            say("starts activity: " + started + (started.getData() == null ? "" : " data=" + started.getData()));
            if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(started.getAction())) {
                say("user allows installs from this app and goes back");
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                Activity activity = RalravioApplication.getInstance().getCurrentStartedActivity();
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private static String text(Dialog dialog, int which) {
        Button button = ((AlertDialog) dialog).getButton(which);
        return button == null || button.getText().length() == 0 ? "" : "[" + button.getText() + "]";
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
