package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import org.robolectric.Robolectric;

import server.StubServer;

/** The sign-in, sign-up and payment screens as a user reaches them, against the stub server. */
public final class AccountScreens {
    public final StubServer server = new StubServer();

    /** Starts the server and points the app at it; no service is set up yet. */
    public AccountScreens() throws Exception {
        // Port 0 takes a free port, which getPort reads back below.
        server.start(0);
        LocalResourceChecker.check(); // online tokens of an earlier test's server
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        App.getUserSettings().setInternalMemoryAllowed(true);
    }

    /** The screen the intent starts, as Android makes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name a component. setup() takes the screen through create, start and
        // resume.
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The next screen the activity starts, for a result or not. */
    public static Intent started(final Activity activity) throws InterruptedException {
        // Waits until the activity has started another. Each started intent is taken from the
        // queue once, so the next call gives the next screen.
        return (Intent) OrderScreens.waitFor(new OrderScreens.Check() {
            public Object value() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
    }

    /** Types into the field (an edit text, or the one of a LabeledEditTextLayout). */
    public static void type(Activity activity, int id, String text) {
        View field = activity.findViewById(id);
        ((TextView) (field instanceof LabeledEditTextLayout ? ((LabeledEditTextLayout) field).getTextView() : field)).setText(text);
    }

    /** Taps the first link of the text, as LinkTouchMethod reads a tap. */
    public static void tapLink(TextView view) {
        Spannable text = (Spannable) view.getText();
        // The first link is used; a text with no link throws here. The +1 here and on y lands the
        // tap just inside the link rather than on its edge.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = view.getLayout();
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = view.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 1;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP stands for the tap, with no ACTION_DOWN before it.
        view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The row (a direct child of the list) that shows the text. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A substring match on any text inside the row, so the first row that contains the
            // text wins.
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no row shows the text.
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses the dialog's button (DialogInterface.BUTTON_*). */
    public static void press(Dialog dialog, int button) throws InterruptedException {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Lets what the click set going run before the test goes on.
        OrderScreens.idle();
    }

    public void stop() {
        server.stop();
    }
}
