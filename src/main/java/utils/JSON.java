/*
 * Converts objects to and from JSON text through one shared Gson instance; each method
 * synchronizes on the class, so calls run one at a time.
 */
package utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON utilities
 *
 */
public final class JSON {

    private static final Gson gson = new Gson();

    public static final synchronized String encode(final Object obj) {
        return gson.toJson(obj);
    }

    public static final synchronized <T> T decode(final String json, final Class<T> classOf) {
        return gson.fromJson(json, classOf);
    }
    
    public static synchronized <T> T decode(final String json, final Type typeOf) {
        return gson.fromJson(json, typeOf);
    }
   
    public static synchronized Map<String, Object> toMap(Object x) {
        // Round-trips through JSON text, so nested values come back as Gson's generic types, such
        // as Double numbers and nested maps.
        return decode(encode(x), Map.class);
    }
}
