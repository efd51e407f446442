/*
 * Persists fences, notifications, site results and MediaItem2 rows in an encrypted Realm database
 * through the default Realm instance that initRealm configures, so initRealm must run before any
 * other method here. Each method opens its own instance in try-with-resources, so the instance is
 * closed on return. The save methods look up an existing row by its id field inside one write
 * transaction, then update it or create one. The getters return detached copies made with
 * copyFromRealm, which stay usable after the instance closes. Saving notifications and results
 * then trims those tables to the newest 10 and 25 rows. Trigger removal works in two steps:
 * setTriggersRemove flags non-assistance rows, saveTrigger clears the flag on any row it saves
 * again, and deleteTriggers removes the rows still flagged.
 */
package app.store;

import android.content.Context;
import android.util.Base64;

import app.cloudapi.PreferenceStore;

import app.logging.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import com.google.gson.GsonBuilder;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStore {
    // Fences
    public static void saveFenceLocation(String id, double latitude, double longitude, double radius) {
        // The write transaction opens before the lookup so that the find and any createObject
        // happen in one write. Realm rejects createObject outside a transaction.
        try (Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            Fence fence = realmStore.where(Fence.class)
                    .equalTo("identifier", id)
                    .findFirst();

            // A fence first seen here gets the placeholder message "Unknown" and stays inactive
            // until saveFence supplies real values. For an existing fence only the position,
            // radius and date change, and its message and active flag are kept.
            if(fence == null) {
                fence = realmStore.createObject(Fence.class);
                fence.setIdentifierValue(id);
                fence.setMessageText("Unknown");
                fence.setActiveValue(false);
            }

            fence.setDateValue(new Date());
            fence.setLatitudeValue(latitude);
            fence.setLongitudeValue(longitude);
            fence.setRadiusValue(radius);
            realmStore.commitTransaction();
        }
    }

    /**
     * Counterpart of saveFenceLocation: it sets message and active state and leaves latitude,
     * longitude and radius untouched. On a new row those stay at zero until saveFenceLocation
     * runs. Failures here are not caught and reach the caller.
     */
    public static void saveFence(String id, String message, Boolean active) {
        try (Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            Fence fence = realmStore.where(Fence.class)
                    .equalTo("identifier", id)
                    .findFirst();
            if(fence == null)
                fence = realmStore.createObject(Fence.class);

            fence.setIdentifierValue(id);
            fence.setMessageText(message);
            // active is a Boolean object unboxed at this call, so passing null throws.
            fence.setActiveValue(active);
            fence.setDateValue(new Date());
            realmStore.commitTransaction();
        }
    }

    /**
     * Inserts a notification only when no row has the same "instanceID". A repeated delivery
     * cancels the open transaction and writes nothing. A missing JSON key or an unparsable
     * "sentAt" throws, and the catch block below logs it.
     */
    public static void saveNotification(JSONObject json) {
        try (Realm realmStore = Realm.getDefaultInstance()) {
            // The key is read before the transaction opens, so a missing "instanceID" fails before
            // any write starts.
            String instanceId = json.getString("instanceID");
            realmStore.beginTransaction();
            Notification notification = realmStore.where(Notification.class)
                    .equalTo("instanceId", instanceId)
                    .findFirst();

            if (notification == null) {
                notification = realmStore.createObject(Notification.class);
                notification.setInstanceIdValue(instanceId);
                notification.setTitleValue(json.getString("title"));
                notification.setBodyText(json.getString("body"));
                notification.setCallerIdValue(json.getString("callerID"));
                notification.setSeen(false);
                notification.setAssistedValue(false);
                notification.setActionedValue(false);
                notification.setDismissedValue(false);
                notification.setCreatedValue(new Date());
                // Parsed in GMT with a pattern that ends at the seconds, so any text after the
                // seconds, such as fractions or a zone suffix, is not read.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                notification.setSentAtValue(sdf.parse(json.getString("sentAt")));

                JSONArray images = json.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    // Built unmanaged. Each item is copied into the Realm when added to the
                    // managed list of the new notification.
                    MediaItem item = new MediaItem();
                    item.setUrlText(images.getString(i));
                    notification.getImageList().add(item);
                }

                JSONArray audio = json.getJSONArray("audio");
                for (int i = 0; i < audio.length(); i++) {
                    MediaItem item = new MediaItem();
                    item.setUrlText(audio.getString(i));
                    notification.getAudioList().add(item);
                }

                JSONArray inputs = json.getJSONArray("inputs");
                for (int i = 0; i < inputs.length(); i++) {
                    // Each input object must carry "Text", "Id", "AllowLocation" and "AllowText"
                    // with exactly this capitalisation. getInt and getBoolean throw on a missing
                    // key or a value they cannot coerce.
                    ResponseItem item = new ResponseItem();
                    JSONObject responseItemObj = inputs.getJSONObject(i);
                    item.setText(responseItemObj.getString("Text"));
                    item.setId(responseItemObj.getInt("Id"));
                    item.setAllowLocation(responseItemObj.getBoolean("AllowLocation"));
                    item.setAllowText(responseItemObj.getBoolean("AllowText"));
                    notification.getInputList().add(item);
                }
                realmStore.commitTransaction();
                // Trimming runs after the commit in its own instance, so the new row counts toward
                // the limit of 10. With 11 rows stored, the one with the oldest sentAt is deleted,
                // which can be the row just added if its sentAt is the oldest.
                expireNotifications(10);
            } else {
                realmStore.cancelTransaction();
            }
        } catch (Exception error) {
            Logger.log("Error saving notification");
            Logger.logException(error);
        }
    }

    /**
     * Upsert keyed on "InstanceId". Unlike saveNotification, an existing result is overwritten
     * with the new values.
     */
    public static void saveResult(JSONObject json){
        try (Realm realmStore = Realm.getDefaultInstance()) {
            String instanceId = json.getString("InstanceId");
            realmStore.beginTransaction();
            SiteResult result = realmStore.where(SiteResult.class)
                    .equalTo("instanceId", instanceId)
                    .findFirst();

            if (result == null) {
                result = realmStore.createObject(SiteResult.class);
            }

            result.setInstanceId(instanceId);
            result.setName(json.getString("Name"));
            result.setStatus(json.getString("Status"));
            // isNull is true both for a JSON null and for a missing "Site" key. In that case
            // hasSite becomes false and the site field is left unchanged, so an updated row keeps
            // any earlier site text.
            if (json.isNull("Site") == true) {
                result.setHasSite(false);
            } else {
                result.setHasSite(true);
                result.setSite(json.getString("Site"));
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            result.setSentDate(sdf.parse(json.getString("SentDate")));
            realmStore.commitTransaction();
            // After each save, only the newest 25 results by sentDate are kept.
            expireResults(25);
        } catch (Exception error) {
            Logger.log("Error saving result");
            Logger.logException(error);
        }
    }

    /**
     * Upsert keyed on the JSON "Id". Every save clears the remove flag, so a trigger saved after
     * setTriggersRemove survives the next deleteTriggers. The isAssistance value passed in
     * replaces any earlier value.
     */
    public static void saveTrigger(JSONObject json, boolean isAssistance){
        try (Realm realmStore = Realm.getDefaultInstance()) {
            String triggerId = json.getString("Id");
            realmStore.beginTransaction();

            MediaItem2 trigger = realmStore.where(MediaItem2.class)
                    .equalTo("triggerId", triggerId)
                    .findFirst();

            if(trigger == null)
                trigger = realmStore.createObject(MediaItem2.class);

            trigger.setTriggerId(triggerId);
            trigger.setAssistance(isAssistance);
            trigger.setRemove(false);
            trigger.setName(json.getString("Name"));
            trigger.setIcon(json.getString("Icon"));
            trigger.setSite(json.getString("Site"));
            trigger.setAllowText(json.getBoolean("AllowText"));
            trigger.setAllowImages(json.getBoolean("AllowImages"));
            trigger.setAllowAudio(json.getBoolean("AllowAudio"));
            trigger.setAllowLocation(json.getBoolean("AllowLocation"));
            trigger.setRequireSecurityCode(json.getBoolean("RequireSecurityCode"));
            realmStore.commitTransaction();
        } catch (Exception error) {
            Logger.log("Error saving trigger");
            Logger.logException(error);
        }
    }

    /**
     * Returns null when no row matches. copyFromRealm copies the whole object, including its
     * image, audio and input lists, so the result stays usable after the instance closes. Query
     * errors are not caught here.
     */
    public static Notification getNotification(String instanceId) {
        Notification result = null;

        try (Realm realmStore = Realm.getDefaultInstance()) {
            Notification notification = realmStore.where(Notification.class)
                    .equalTo("instanceId", instanceId)
                    .findFirst();

            if (notification != null) result = realmStore.copyFromRealm(notification);
        }
        return result;
    }

    public static SiteResult getResult(String instanceId) {
        SiteResult result = null;
        try (Realm realmStore = Realm.getDefaultInstance()) {
            SiteResult found = realmStore.where(SiteResult.class)
                    .equalTo("instanceId", instanceId)
                    .findFirst();
            // Null when nothing matches, as in getNotification.
            if (found != null) result = realmStore.copyFromRealm(found);
        }
        return result;
    }

    /**
     * Same copy-or-null lookup as getNotification, keyed on triggerId.
     */
    public static MediaItem2 getTrigger(String triggerId) {
        MediaItem2 trigger = null;
        try (Realm realmStore = Realm.getDefaultInstance()) {
            MediaItem2 found = realmStore.where(MediaItem2.class)
                    .equalTo("triggerId", triggerId)
                    .findFirst();
            if (found != null) trigger = realmStore.copyFromRealm(found);
        }
        return trigger;
    }

    public static boolean hasNotification(String instanceId) {
        // Starts true and turns false when no row matches or the lookup throws, so an error is
        // reported as the notification being absent.
        boolean hasResult = true;
        try(Realm realmStore = Realm.getDefaultInstance()) {
            Notification notification = realmStore.where(Notification.class)
                    .equalTo("instanceId", instanceId)
                    .findFirst();

            if (notification == null) hasResult = false;
        } catch (Exception error) {
            hasResult = false;
        }

        return hasResult;
    }

    // Delete assistance buttons
    public static void deleteAssistanceButtons(){
        // Removes every MediaItem2 with assistance set, whatever its remove flag. deleteTriggers
        // handles the non-assistance rows.
        try(Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            RealmResults<MediaItem2> items = realmStore.where(MediaItem2.class)
                    .equalTo("assistance", true)
                    .findAll();
            items.deleteAllFromRealm();
            realmStore.commitTransaction();
        } catch (Exception error) {
            Logger.log("Error deleting assistance buttons");
            Logger.logException(error);
        }
    }

    // Delete fences
    public static void deleteFences() {
        try(Realm realmStore = Realm.getDefaultInstance()){
            // executeTransaction commits when the block returns and cancels it if the block
            // throws. The catch logs only a message, not the exception.
            realmStore.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realmStore) {
                    realmStore.delete(Fence.class);
                }
            });
        } catch(Exception error) {
            Logger.log("Error deleting fences");
        }
    }

    // Delete notifications
    public static void deleteNotifications(){
        try(Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            // Deletes every notification regardless of its flags.
            RealmResults<Notification> items = realmStore.where(Notification.class)
                    .findAll();
            items.deleteAllFromRealm();
            realmStore.commitTransaction();
        } catch (Exception error) {
            Logger.log("Error deleting notifications");
            Logger.logException(error);
        }
    }

    // Delete triggers marked for removal
    public static void deleteTriggers(){
        try(Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            // Deletes only the non-assistance rows still flagged by setTriggersRemove. Assistance
            // rows are never touched here.
            RealmResults<MediaItem2> items = realmStore.where(MediaItem2.class)
                    .equalTo("assistance", false)
                    .equalTo("remove", true)
                    .findAll();
            items.deleteAllFromRealm();
            realmStore.commitTransaction();
        } catch (Exception error) {
            Logger.log("Error deleting triggers");
            Logger.logException(error);
        }
    }

    // Delete results
    public static void deleteResults() {
        try(Realm realmStore = Realm.getDefaultInstance()){
            // Clears every site result in one transaction. Errors are logged without exception
            // details.
            realmStore.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realmStore) {
                    realmStore.delete(SiteResult.class);
                }
            });
        } catch(Exception error) {
            Logger.log("Error deleting results");
        }
    }

    // Delete a fence
    public static void deleteFence(String id) {
        try(Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            Fence fence = realmStore.where(Fence.class)
                    .equalTo("identifier", id)
                    .findFirst();
            // The transaction is cancelled when no fence matches, so an unknown id changes
            // nothing.
            if(fence != null) {
                fence.deleteFromRealm();
                realmStore.commitTransaction();
            } else {
                realmStore.cancelTransaction();
            }
        } catch(Exception error) {
            Logger.log("Error deleting fence " + id);
        }
    }

    // Expire notifications
    private static void expireNotifications(int maxItems) {
        // Sorted newest first by sentAt, so indexes from maxItems upward are the oldest. With 12
        // rows and maxItems 10, two rows are targeted. The results are live and shrink with each
        // delete, so the loop runs from the end.
        try(Realm realmStore = Realm.getDefaultInstance()){
            RealmResults<Notification> notifications = realmStore.where(Notification.class)
                    .findAll()
                    .sort("sentAt", Sort.DESCENDING);

            // At or below maxItems, no write transaction is opened.
            if (notifications.size() > maxItems) {
                realmStore.beginTransaction();
                for (int i = notifications.size() - 1; i >= maxItems; i--) {
                    Notification notification = notifications.get(i);
                    notification.deleteFromRealm();
                }
                realmStore.commitTransaction();
            }
        } catch (Exception error) {
            Logger.log("Error expiring notifications");
            Logger.logException(error);
        }
    }

    /**
     * Same scheme as expireNotifications, ordered by sentDate. With 30 results and maxItems 25,
     * the loop deletes indexes 29 down to 25, which are the five oldest.
     */
    private static void expireResults(int maxItems) {
        try(Realm realmStore = Realm.getDefaultInstance()){
            RealmResults<SiteResult> results = realmStore.where(SiteResult.class)
                    .findAll()
                    .sort("sentDate", Sort.DESCENDING);
            if(results.size() > maxItems) {
                realmStore.beginTransaction();
                for (int i = results.size() - 1; i >= maxItems; i--) {
                    SiteResult result = results.get(i);
                    result.deleteFromRealm();
                }
                realmStore.commitTransaction();
            }
        } catch(Exception error) {
            Logger.log("Error expiring results");
            Logger.logException(error);
        }
    }

    /**
     * Sorted by identifier in ascending order and returned as detached copies. An empty table
     * yields an empty list, and exceptions reach the caller.
     */
    public static List<Fence> getFences() {
        List<Fence> fences;
        try(Realm realmStore = Realm.getDefaultInstance()){
            RealmResults<Fence> data = realmStore.where(Fence.class)
                    .sort("identifier", Sort.ASCENDING)
                    .findAll();
            fences = realmStore.copyFromRealm(data);
        }
        return fences;
    }

    public static void initRealm(Context context) {
        // Realm.init and setDefaultConfiguration below must both run before any
        // Realm.getDefaultInstance call elsewhere in this class.
        Realm.init(context);
        // Get the Realm encryption key
        String encString = PreferenceStore.getStringSetting(context, "DBEncryptionKey");
        byte[] encKey;
        // An empty setting means no key is stored yet. A fresh 64-byte key, the length Realm
        // encryption takes, is then generated and saved as Base64, so later starts decode the same
        // bytes.
        if(encString.equals("")) {
            // A new key cannot open the old database, so remove its file
            encKey = new byte[64];
            SecureRandom rng = new SecureRandom();
            rng.nextBytes(encKey);
            PreferenceStore.setStringSetting(context, "DBEncryptionKey", Base64.encodeToString(encKey, Base64.DEFAULT));
            // This configuration only locates the path of "mobile.realm". Deleting that file
            // discards any data stored before the new key existed, and File.delete returns false
            // instead of throwing when the file is absent.
            final RealmConfiguration config = new RealmConfiguration.Builder()
                    .name("mobile.realm")
                    .build();
            File file = new File(config.getRealmDirectory() + "/" + config.getRealmFileName());
            file.delete();
        } else {
            encKey = Base64.decode(encString, Base64.DEFAULT);
        }

        // With schemaVersion 1 and deleteRealmIfMigrationNeeded, a schema change wipes the
        // database instead of migrating it.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("mobile.realm")
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .encryptionKey(encKey)
                .build();
        Realm.setDefaultConfiguration(config);

        // Setup our gson serializers for Realm lists of media and response items
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(new TypeToken<RealmList<MediaItem>>(){}.getType(), new RealmListSerializer()).create();
        gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(new TypeToken<RealmList<ResponseItem>>(){}.getType(), new ResponseItemSerializer()).create();

    }

    /**
     * The lookup runs outside a transaction, and a write opens only when a row is found, so an
     * unknown id does nothing. Errors are not caught.
     */
    public static void setNotificationAssisted(String instanceId){
        try(Realm realmStore = Realm.getDefaultInstance()){
            Notification notification = realmStore.where(Notification.class)
                    .equalTo("instanceId", instanceId)
                    .findFirst();

            if(notification != null) {
                realmStore.beginTransaction();
                notification.setAssistedValue(true);
                realmStore.commitTransaction();
            }
        }
    }

    /**
     * Flags every non-assistance MediaItem2 for removal without deleting it. The rows stay until
     * deleteTriggers runs, and saveTrigger clears the flag on any row it saves in between.
     */
    public static void setTriggersRemove(){
        try(Realm realmStore = Realm.getDefaultInstance()){
            realmStore.beginTransaction();
            RealmResults<MediaItem2> items = realmStore.where(MediaItem2.class)
                    .equalTo("assistance", false)
                    .findAll();
            for(MediaItem2 trigger: items) trigger.setRemove(true);
            realmStore.commitTransaction();
        } catch (Exception error) {
            Logger.log("Error setting trigger remove");
            Logger.logException(error);
        }
    }
}
