/*
 * Checks the Sent tab and result detail screens against the server. The sender activates triggers
 * more than a second apart; the Sent tab lists them newest first, its site filter offers only
 * sites that results carry and narrows the list, and a tap starts ResultDetailActivity.
 * answeredAlarm activates trigger 101, posts a response with coordinates and refreshes results;
 * the detail then shows push stats, option summaries with progress bars and the response row,
 * whose location opens the map, inline when the screen is wide enough for two panes. The tall
 * screen qualifier lets every row bind at once.
 */
package app.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;

import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.models.ResponseMessage;
import com.mivodor.mobileclient.results.ResultDetailActivity;
import com.mivodor.mobileclient.results.ResultDetailMapActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Sent tab and a result's detail, from what the sender activated and a contact answered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ResultsTest extends ServerTest {
    /**
     * Returns the instance id of this activation so a test can look it up or match it later.
     */
    private String activate(String triggerId) throws InterruptedException {
        ActivationMessage message = new ActivationMessage();
        message.TriggerId = triggerId;
        message.Title = "";
        message.Body = "";
        awaitBroadcast(() -> CloudApi.getInstance().activate(message, false), BroadcastHelper.activationSuccessAction);
        // The server dates results to the second
        Thread.sleep(1100);
        return server.lastInstanceId();
    }

    /**
     * Set by sentTab to the instance that the site filter is expected to leave and open.
     */
    private String incidentId;

    /** Opens the Sent tab once the sender has activated three triggers. */
    private ListView sentTab() throws InterruptedException {
        loginSender();
        activate("101");
        incidentId = activate("103");
        activate("104");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Lets the tab's fetch of results finish before counting rows.
        waitForCalls();
        ListView list = activity.findViewById(R.id.results_list);
        // Counts bound child views, which the tall screen makes cover all three results.
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads only bound children, so the names follow on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.result_row_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void sentTabListsNewestFirstAndTheSiteFilterNarrowsThem() throws Exception {
        ListView list = sentTab();
        assertEquals(List.of("Weather Warning", "Incident Report", "Fire Alarm"), names(list));

        View siteRow = list.getRootView().findViewById(R.id.siteLayout);
        // A bare ACTION_UP at the origin is what makes the site row open its chooser dialog.
        siteRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ListView sites = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The site-less result (Weather Warning) is no site to choose
        assertEquals(2, sites.getCount());
        for (int i = 0; i < sites.getCount(); i++) {
            // The Warehouse entry is chosen by label rather than by position.
            if ("Warehouse".equals(sites.getItemAtPosition(i))) sites.performItemClick(null, i, i);
        }
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(List.of("Incident Report"), names(list));
        // A result opens its detail by instance id
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The detail is started from MainActivity, the list's context, so its shadow records the
        // intent.
        Intent detail = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(ResultDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(incidentId, detail.getStringExtra("InstanceId"));
    }

    /** All texts of the bound rows, in order. */
    private static void texts(View view, List<String> into) {
        // Depth first with a parent's text before its children's, so the list follows layout
        // order.
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Fire Alarm activated for this device's contact, who answers "I need help" from a place. */
    private String answeredAlarm() throws Exception {
        registerUser();
        loginSender();
        String id = activate("101");
        ResponseMessage help = new ResponseMessage(id, 2);
        help.coordinates = "51.50735,-0.12776";
        awaitBroadcast(() -> CloudApi.getInstance().sendResponse(help), BroadcastHelper.respondSuccessAction);
        // Results are refreshed so the response counts in the summaries.
        awaitBroadcast(() -> CloudApi.getInstance().updateResults(), BroadcastHelper.resultsUpdatedAction);
        return id;
    }

    @Test
    public void detailShowsStatsSummariesAndResponsesAndAResponseOpensTheMap() throws Exception {
        String id = answeredAlarm();
        Intent intent = new Intent(app, ResultDetailActivity.class).putExtra("InstanceId", id);
        ResultDetailActivity activity = Robolectric.buildActivity(ResultDetailActivity.class, intent).setup().get();
        RecyclerView rows = activity.findViewById(R.id.result_detail_list);
        // Eight rows are expected for this one answered result.
        waitFor(() -> rows.getChildCount() == 8);
        List<String> texts = new ArrayList<>();
        texts(rows, texts);
        // Push stats: the answering device succeeded, two contacts had no device (warnings)
        assertEquals(List.of("Push", "1", "0", "2", "0"), texts.subList(texts.indexOf("Push"), texts.indexOf("Push") + 5));
        assertTrue(texts.containsAll(List.of("I am safe (0)", "I need help (1)", "No Response (2)", "Carla Diaz", "I need help")));
        // 33 and 66 match one and two of three contacts in whole percent: 100 / 3 gives 33 and 200
        // / 3 gives 66.
        assertEquals(33, ((ProgressBar) rows.getChildAt(4).findViewById(R.id.result_detail_row_progress)).getProgress());
        assertEquals(66, ((ProgressBar) rows.getChildAt(5).findViewById(R.id.result_detail_row_progress)).getProgress());

        // Row 7, the last, is the response row with its location.
        rows.getChildAt(7).findViewById(R.id.result_detail_row_location).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultDetailMapActivity.class.getName(), map.getComponent().getClassName());
        ResultDetailMapActivity mapScreen = Robolectric.buildActivity(ResultDetailMapActivity.class, map).setup().get();
        assertNotNull(mapScreen.findViewById(R.id.result_detail_map_location));
    }

    /**
     * A smallest width of 600 dp selects the two-pane layout, where the detail opens inside
     * MainActivity.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h1200dp")
    public void twoPaneShowsTheDetailAndItsMapInline() throws Exception {
        answeredAlarm();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        waitForCalls();
        ListView list = activity.findViewById(R.id.results_list);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The test waits both for the detail view and for its adapter to hold all eight items.
        waitFor(() -> activity.findViewById(R.id.result_detail_list) != null
                && ((RecyclerView) activity.findViewById(R.id.result_detail_list)).getAdapter().getItemCount() == 8);
        assertEquals("Fire Alarm", ((TextView) activity.findViewById(R.id.result_detail_name)).getText().toString());
        RecyclerView rows = activity.findViewById(R.id.result_detail_list);
        // Scrolling and then idling binds position 7, so its view holder exists.
        rows.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.result_detail_row_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map view is expected within the same activity rather than in a newly started one.
        assertNotNull(activity.findViewById(R.id.result_detail_map_location));
    }
}
