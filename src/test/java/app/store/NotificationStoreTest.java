/*
 * Checks the static save, lookup and pruning calls of NotificationStore against the default Realm
 * under Robolectric. Small builders produce the JSON the store reads: notifications with media and
 * inputs, results, and triggers. The tests use the dates in that JSON to decide which records are
 * newest, and repeat instance ids to check that a record is kept once rather than duplicated. The
 * last test reads through a live RealmResults query wrapped in a RealmBaseAdapter and saves from a
 * background thread, then checks that the adapter hears of the change on the main looper.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    /**
     * The id sets both instanceID and the title, and the day becomes the sentAt date, so day 12
     * sorts after day 1; the notification carries one image, an empty audio list and one input.
     */
    private static JSONObject notification(String id, int day) throws Exception {
        // Id 4 and AllowLocation true are read back in the first test as responseId 4 and
        // isWithLocation.
        JSONObject input = new JSONObject().put("Text", "OK").put("Id", 4).put("AllowLocation", true).put("AllowText", false);
        return new JSONObject().put("instanceID", id).put("title", "T" + id).put("body", "B").put("callerID", "c")
                .put("sentAt", String.format("2020-01-%02dT03:04:05", day))
                .put("images", new JSONArray().put("i.png")).put("audio", new JSONArray())
                .put("inputs", new JSONArray().put(input));
    }

    /**
     * Site is an Object so a caller can pass JSONObject.NULL, and the SentDate day gives the age
     * that result pruning goes by.
     */
    private static JSONObject result(String id, Object site, int day) throws Exception {
        return new JSONObject().put("InstanceId", id).put("Name", "N" + id).put("Status", "Sent")
                .put("Site", site).put("SentDate", String.format("2020-01-%02dT00:00:00", day));
    }

    /**
     * Every flag is fixed and only the id varies, which is what the trigger sweep compares.
     */
    private static JSONObject trigger(String id) throws Exception {
        return new JSONObject().put("Id", id).put("Name", id).put("Icon", "i.png").put("Site", "S")
                .put("AllowText", true).put("AllowImages", false).put("AllowAudio", false)
                .put("AllowLocation", false).put("RequireSecurityCode", false);
    }

    /**
     * Sorting ascending lets the sweep test compare against a plain sorted list of ids.
     */
    private static List<String> triggerIds() {
        List<String> ids = new ArrayList<>();
        for (MediaItem2 t : Realm.getDefaultInstance().where(MediaItem2.class).sort("triggerId", Sort.ASCENDING).findAll())
            ids.add(t.getTriggerId());
        return ids;
    }

    @Test
    public void notificationsAreStoredOncePerInstanceAndTheTenNewestKept() throws Exception {
        // Without the media keys nothing is stored, and the store stays usable
        JSONObject broken = notification("x", 1);
        // Without the images key the save must store nothing, and the later saves in this test
        // show that the store still accepts records.
        broken.remove("images");
        NotificationStore.saveNotification(broken);
        assertFalse(NotificationStore.hasNotification("x"));

        // Twelve notifications dated the 1st to the 12th; with ten kept, n1 and n2 are the oldest
        // and are expected to be dropped.
        for (int day = 1; day <= 12; day++) NotificationStore.saveNotification(notification("n" + day, day));
        // n12 is sent again with a new title and a later date, yet the title stays "Tn12" and the
        // count stays 10, so an instance already stored is not saved over or added twice.
        NotificationStore.saveNotification(notification("n12", 20).put("title", "changed"));

        assertEquals(10, Realm.getDefaultInstance().where(Notification.class).findAll().size());
        assertFalse(NotificationStore.hasNotification("n1"));
        assertFalse(NotificationStore.hasNotification("n2"));
        Notification n = NotificationStore.getNotification("n12");
        assertEquals("Tn12", n.getTitleText());
        assertEquals("i.png", n.getImageList().get(0).getUrlText());
        assertEquals(4, n.getInputList().first().getResponseId());
        assertTrue(n.getInputList().first().isWithLocation());
    }

    @Test
    public void resultsAreOverwrittenByInstanceIdAndTheNewest25Kept() throws Exception {
        NotificationStore.saveResult(result("r", "North", 1));
        // The second save of "r" replaces the name but sends a null Site; the store is expected to
        // keep "North" rather than clear it.
        NotificationStore.saveResult(result("r", JSONObject.NULL, 2).put("Name", "renamed"));
        SiteResult r = NotificationStore.getResult("r");
        assertEquals("renamed", r.getName());
        assertFalse(r.isDisclosed());
        assertEquals("North", r.getSite());

        // Days 3 to 27 add 25 results, 26 in all, and "r" (dated day 2) is the oldest, so keeping
        // 25 removes exactly it.
        for (int day = 3; day <= 27; day++) NotificationStore.saveResult(result("r" + day, "North", day));
        assertEquals(25, Realm.getDefaultInstance().where(SiteResult.class).findAll().size());
        assertNull(NotificationStore.getResult("r"));
    }

    @Test
    public void triggerSweepKeepsTheLastAnswerAndTheAssistanceTriggers() throws Exception {
        NotificationStore.saveTrigger(trigger("a"), false);
        NotificationStore.saveTrigger(trigger("b"), false);
        // The true flag marks "help" as one of the assistance triggers, which getTrigger later
        // reports through isUserTrigger.
        NotificationStore.saveTrigger(trigger("help"), true);

        // Marks the triggers stored so far; re-saving b and c answers the mark, and deleteTriggers
        // removes only marked triggers that were not re-saved and are not assistance triggers, so
        // a goes and help stays.
        NotificationStore.setTriggersRemove();
        NotificationStore.saveTrigger(trigger("b"), false);
        NotificationStore.saveTrigger(trigger("c"), false);
        NotificationStore.deleteTriggers();

        assertEquals(List.of("b", "c", "help"), triggerIds());
        assertTrue(NotificationStore.getTrigger("help").isUserTrigger());
        assertNull(NotificationStore.getTrigger("a"));
    }

    @Test
    public void fencesAreCreatedAndUpdatedByIdentifier() {
        // Setting a location for an unknown identifier creates the fence with the message
        // "Unknown" and inactive.
        NotificationStore.saveFenceLocation("f1", 1.5, 2.5, 100);
        Fence f1 = NotificationStore.getFences().get(0);
        assertEquals("Unknown", f1.getMessageText());
        assertFalse(f1.isActiveValue());

        // Updates f1 by its identifier; its latitude from the earlier call must survive, as
        // checked below.
        NotificationStore.saveFence("f1", "Inside", true);
        NotificationStore.saveFence("f0", "Outside", false);
        NotificationStore.saveFenceLocation("f0", 3, 4, 50);
        List<Fence> fences = NotificationStore.getFences();
        assertEquals(2, fences.size());
        // f0 comes first although it was created second, so the list is ordered by identifier.
        assertEquals("Outside", fences.get(0).getMessageText());
        assertEquals(50, fences.get(0).getRadiusValue(), 0);
        assertEquals("Inside", fences.get(1).getMessageText());
        assertTrue(fences.get(1).isActiveValue());
        assertEquals(1.5, fences.get(1).getLatitudeValue(), 0);
    }

    @Test
    public void anAdapterOverALiveQuerySeesALaterSave() throws Exception {
        // A live query of undismissed notifications, newest sentAt first; it updates itself after
        // later commits.
        RealmResults<Notification> live = Realm.getDefaultInstance().where(Notification.class)
                .equalTo("dismissed", false).sort("sentAt", Sort.DESCENDING).findAll();
        RealmBaseAdapter<Notification> adapter = new RealmBaseAdapter<Notification>(live) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return null;
            }
        };
        // An array lets the anonymous observer count calls, since a captured local must be
        // effectively final.
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The save runs on another thread, but change callbacks must still arrive on the
                // main looper.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                changes[0]++;
            }
        });
        assertEquals(0, adapter.getCount());

        // CloudApi saves from OkHttp's threads
        Thread save = new Thread(() -> {
            try {
                NotificationStore.saveNotification(notification("n1", 1));
                NotificationStore.saveNotification(notification("n2", 2));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        save.start();
        // Joining makes sure both saves have finished before the main looper is idled to deliver
        // the change notification.
        save.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(changes[0] > 0);
        assertEquals(2, adapter.getCount());
        // n2 has day 2, so under the DESCENDING sentAt sort it is item 0.
        assertEquals("n2", adapter.getItem(0).getInstanceIdValue());
    }
}
