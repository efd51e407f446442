/*
 * Gson serializer that turns a RealmList of MediaItem into a JSON array. Each element is passed to
 * the serialization context, so whatever MediaItem serialization Gson has applies to it.
 */
package app.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmList;

import java.lang.reflect.Type;

public class RealmListSerializer implements JsonSerializer<RealmList<MediaItem>> {
    @Override
    public JsonElement serialize(RealmList<MediaItem> src, Type srcType, JsonSerializationContext context){
        JsonArray array = new JsonArray();
        // Elements are added in list order, and an empty list gives an empty array.
        for(MediaItem m : src) array.add(context.serialize(m));
        return array;
    }
}
