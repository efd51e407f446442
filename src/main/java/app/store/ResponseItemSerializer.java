package app.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmList;

import java.lang.reflect.Type;

/**
 * Writes a list of response items as a plain JSON array, as RealmListSerializer does for media
 * items.
 */
public class ResponseItemSerializer implements JsonSerializer<RealmList<ResponseItem>> {
    @Override
    public JsonElement serialize(RealmList<ResponseItem> src, Type srcType, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        for (ResponseItem item : src) array.add(context.serialize(item));
        return array;
    }
}
