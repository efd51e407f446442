/*
 * Drives the Activate list of the main screen against the test server from ServerTest. A test taps
 * a row by name, presses Send on the selected row, and then checks the activation the server
 * recorded, the toast shown or the activity started. The first tap of each test logs in and builds
 * the activity, and later taps reuse it. One test takes the security-code dialog through an empty
 * code and a wrong one, and a large-screen configuration checks that the chosen trigger shows in
 * the same activity.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.triggers.ComposeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Activate tab: a plain trigger is sent from its row, one with options opens compose. */
@RunWith(RobolectricTestRunner.class)
public class ActivateTest extends ServerTest {
    /**
     * Null until the first tapTrigger call; JUnit makes a new instance for each test, so each test
     * logs in and builds the screen again.
     */
    private MainActivity activity;
    private ListView list;

    /** Logs the sender in, opens the main screen (Activate tab) and taps the named trigger. */
    private void tapTrigger(String name) {
        if (activity == null) {
            loginSender();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForCalls();
            list = activity.findViewById(R.id.activate_list);
            // Waits until four rows are laid out before any row is searched.
            waitFor(() -> list.getChildCount() == 4);
        }
        // Only visible children are searched; a row without a trigger_row_name view, such as the
        // selected one, is skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.trigger_row_name);
            if (row != null && row.getText().toString().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No visible row has this name, so the test fails with the name as its message.
        throw new AssertionError(name);
    }

    /** Taps Send on the selected row (the one row without a name). */
    private void sendSelectedRow() {
        // Every visible row with a send view is clicked; only the selected row is expected to have
        // one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View send = list.getChildAt(i).findViewById(R.id.trigger_row_send);
            if (send != null) send.performClick();
        }
    }

    @Test
    public void plainTriggerActivatesFromItsRowAndOneWithOptionsOpensCompose() {
        tapTrigger("Fire Alarm");
        sendSelectedRow();
        waitFor(() -> "Activation successful".equals(ShadowToast.getTextOfLatestToast()));
        // The server recorded the activation body, which must carry trigger 101 and a Prompt
        // value.
        assertEquals("101", server.lastActivation().get("TriggerId").getAsString());
        assertEquals("Alice Morgan", server.lastActivation().get("Prompt").getAsString());

        tapTrigger("Incident Report");
        // A trigger with options sends nothing from its row; instead it starts ComposeActivity
        // with its TriggerId as an extra.
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("103", compose.getStringExtra("TriggerId"));
    }

    @Test
    public void securityCodeIsAskedAgainWhenEmptyAndAWrongOneIsRefused() {
        tapTrigger("Lockdown");
        sendSelectedRow();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK with an empty code must not send; a new dialog asks again and the server records
        // nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertNull(server.lastActivation());

        // The code field is the first child of the AppCompat dialog's custom frame.
        EditText code = (EditText) ((ViewGroup) again.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        code.setText("1111");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Incorrect security code".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code is still sent, and the refusal shows as a toast.
        assertEquals("1111", server.lastActivation().get("SecurityCode").getAsString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h800dp")
    public void twoPaneShowsTheTriggerOrComposeInTheDetailPane() {
        tapTrigger("Fire Alarm");
        assertEquals("Fire Alarm", ((TextView) activity.findViewById(R.id.compose_name)).getText().toString());
        activity.findViewById(R.id.trigger_row_send).performClick();
        waitFor(() -> "Activation successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("101", server.lastActivation().get("TriggerId").getAsString());

        tapTrigger("Incident Report");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compose_title).getVisibility());
        // Cancel empties the pane
        activity.findViewById(R.id.compose_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel the compose view is gone from the activity.
        assertNull(activity.findViewById(R.id.compose_cancel));
    }
}
