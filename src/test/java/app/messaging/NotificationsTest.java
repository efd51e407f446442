/*
 * Exercises the Notifications tab of MainActivity against the server. The first test checks that
 * activations appear newest first, that a pull to refresh fetches a later one, that a long press
 * and confirmation remove a row, and that a tap starts MessageActivity on the instance id. The
 * second test empties the server's assistance triggers by reflection to see the assistance button
 * hidden, then restores them and refreshes; the button shows only on pager page 0, and swiping it
 * opens a dialog whose plain entry activates at once while a text entry starts ComposeActivity.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.notifications.MessageActivity;
import com.mivodor.mobileclient.triggers.ComposeActivity;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.store.MediaItem2;
import app.store.Notification;
import cloudserver.CloudServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Notifications tab of MainActivity for a registered receiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ServerTest {

    /** The sender activates a trigger; the server sends it to every registered device. */
    private void activate(String triggerId, String title) {
        ActivationMessage message = new ActivationMessage();
        message.TriggerId = triggerId;
        message.Title = title;
        awaitBroadcast(() -> CloudApi.getInstance().activate(message, false), BroadcastHelper.activationSuccessAction);
    }

    private static String title(ListView list, int row) {
        // List items are the adapter's Notification objects, so titles are read without binding
        // row views.
        return ((Notification) list.getItemAtPosition(row)).getTitleText();
    }

    /**
     * A pull down the list, as a finger does it. The layout calls its refresh listener when the
     * spinner's animation ends on a drawn frame (View.onAnimationEnd); Robolectric runs view
     * animations without drawing, so the test ends it as the drawing pass would.
     */
    private static void pull(ViewGroup view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Thirty move events drag from y 20 down to y 600 in 20 pixel steps.
        for (int y = 20; y <= 600; y += 20) view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // One second of main looper time lets the spinner's animation run to its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < view.getChildCount(); i++) {
                // The spinner view is found by its simple class name among the layout's children.
                if (view.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(view.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Drags the knob to the end of the bar; returns the list of the dialog that opens. */
    private static ListView swipe(View button) {
        long t = SystemClock.uptimeMillis();
        // The last pixel inside the button, where the knob has to be released.
        int end = button.getWidth() - 1;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, 10, 0));
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
    }

    @Test
    public void sentNotificationsAreListedNewestFirstAndRemovedByLongPress() throws Exception {
        registerUser();
        loginSender();
        activate("101", "Older");
        // Sleeping over a second gives the two activations distinct times, so newest-first order
        // is defined.
        Thread.sleep(1100);
        activate("104", "Newer");

        // The Notifications tab refreshes when it is shown
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        // Pager page 2 holds this list; showing it triggers the refresh.
        ListView list = activity.findViewById(R.id.notifications_list);
        waitFor(() -> list.getCount() == 2);
        assertEquals("Newer", title(list, 0));
        assertEquals("Older", title(list, 1));

        Thread.sleep(1100);
        activate("101", "Newest");
        // The third activation only appears after the list is refreshed.
        pull(activity.findViewById(R.id.notifications_list_swipe));
        waitFor(() -> list.getCount() == 3);
        assertEquals("Newest", title(list, 0));

        // The listener is called directly with position 1, which holds Newer; after removal Older
        // moves up to position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 2);
        assertEquals("Older", title(list, 1));

        // A tap opens the message (phone layout: its own activity)
        list.performItemClick(null, 0, 0);
        // On the phone layout a tap starts a separate activity rather than showing the message
        // inline.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        // Row 0 is the newest, last activated notification, so its id is the server's last
        // instance id.
        assertEquals(server.lastInstanceId(), opened.getStringExtra("InstanceId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void assistanceButtonShowsOnNotificationsTabWhenTriggersExistAndAPlainOneActivatesThroughPanic() throws Exception {
        // The server first has no assistance triggers
        Field field = CloudServer.class.getDeclaredField("assistance");
        // The seeded copy keeps the server's original triggers so they can be put back after
        // clearing.
        field.setAccessible(true);
        Map<?, ?> assistance = (Map<?, ?>) field.get(server);
        Map<?, ?> seeded = new LinkedHashMap<>(assistance);
        assistance.clear();
        registerUser();
        MainActivity[] main = new MainActivity[1];
        // The assistance-changed broadcast is awaited while the activity is built, so its first
        // fetch has finished.
        awaitBroadcast(() -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get(),
                BroadcastHelper.assistanceChangedAction);
        waitForCalls();
        MainActivity activity = main[0];
        View button = activity.findViewById(R.id.assistance_button);
        assertEquals(View.GONE, button.getVisibility());

        ((Map<Object, Object>) assistance).putAll(seeded);
        // Refreshing the list also refetches assistance triggers, signalled by the same broadcast.
        awaitBroadcast(() -> pull(activity.findViewById(R.id.notifications_list_swipe)), BroadcastHelper.assistanceChangedAction);
        assertEquals(View.VISIBLE, button.getVisibility());
        ViewPager pager = activity.findViewById(R.id.container);
        // The button is hidden on page 1 and shown again on page 0.
        pager.setCurrentItem(1);
        waitForCalls();
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(0);
        waitForCalls();
        assertEquals(View.VISIBLE, button.getVisibility());

        // The dialog lists the triggers by name; a plain one activates at once
        ListView triggers = swipe(button);
        assertEquals("Medical Help", ((MediaItem2) triggers.getItemAtPosition(0)).getTitleText());
        awaitBroadcast(() -> triggers.performItemClick(null, 0, 0), BroadcastHelper.activationSuccessAction);
        // The plain entry activates trigger 201 directly, sending the registered user's name as
        // its prompt.
        assertEquals("201", server.lastActivation().get("TriggerId").getAsString());
        assertEquals("Carla Diaz", server.lastActivation().get("Prompt").getAsString());
        assertEquals("Activation successful", ShadowToast.getTextOfLatestToast());

        // One that takes text opens the composer on it
        swipe(button).performItemClick(null, 1, 1);
        // The second entry, trigger 202, starts ComposeActivity with that trigger id instead of
        // activating.
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("202", compose.getStringExtra("TriggerId"));
    }
}
