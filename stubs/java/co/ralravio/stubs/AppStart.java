/*
 * The start: runs the app under Robolectric the way Android starts it (the application from the
 * manifest, then MainActivity from its launcher intent) and plays the phone: pages through
 * PlayedWebView, the user through Phone (Allow at each prompt, the positive button of each dialog).
 * It prints what happens as it happens and ends by itself. Run it with README's start command.
 */
package co.ralravio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import co.ralravio.RalravioApplication;
import co.ralravio.activities.MainActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int urlsSeen;
    private boolean splashHidden;
    private final Set<Dialog> dialogsSeen = new HashSet<>();

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.ralravio");
        say("launcher intent: " + launcher);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        watch(5000);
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
