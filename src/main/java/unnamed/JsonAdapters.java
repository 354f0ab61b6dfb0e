/*
 * Plugs a Bundle adapter into Gson: the factory answers only for Bundle types and returns null
 * otherwise, so Gson falls back to its other adapters. Writing walks each key, recursing into
 * nested Bundles, and reading rebuilds a Bundle by JSON token type, picking the narrowest numeric
 * type. Value types are not stored, so a round trip can change them.
 */
package unnamed;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Gson support for Bundles: a Bundle is a JSON object of its keys. Reading gives strings,
 * booleans, ints (longs when too large, doubles with a fraction), nested Bundles and string lists.
 */
public class JsonAdapters {

    public static final TypeAdapterFactory ADAPTER = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!Bundle.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            return (TypeAdapter<T>) new BundleAdapter(gson);
        }
    };

    private static class BundleAdapter extends TypeAdapter<Bundle> {
        private final Gson gson;

        BundleAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, Bundle bundle) throws IOException {
            if (bundle == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            for (String key : bundle.keySet()) {
                out.name(key);
                Object value = bundle.get(key);
                if (value == null) {
                    out.nullValue();
                } else if (value instanceof Bundle) {
                    write(out, (Bundle) value);
                } else if (value instanceof Boolean) {
                    out.value((Boolean) value);
                } else if (value instanceof Number) {
                    out.value((Number) value);
                } else if (value instanceof CharSequence) {
                    out.value(value.toString());
                } else {
                    // Anything else, such as arrays or lists, is serialized by the shared Gson as
                    // a JSON tree, so adapters registered on that Gson apply to it too.
                    gson.toJson(gson.toJsonTree(value), out);
                }
            }
            out.endObject();
        }

        @Override
        public Bundle read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Bundle bundle = new Bundle();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                // Each value is chosen by the next token's type; a string list is the only array
                // shape handled, and plain strings fall to the default branch.
                switch (in.peek()) {
                    case BOOLEAN:
                        bundle.putBoolean(key, in.nextBoolean());
                        break;
                    case NUMBER:
                        // Read as text so putNumber can tell integers from fractions before
                        // choosing a type.
                        putNumber(bundle, key, in.nextString());
                        break;
                    case BEGIN_OBJECT:
                        bundle.putBundle(key, read(in));
                        break;
                    case BEGIN_ARRAY:
                        ArrayList<String> list = new ArrayList<>();
                        in.beginArray();
                        while (in.hasNext()) {
                            if (in.peek() == JsonToken.NULL) {
                                in.nextNull();
                                list.add(null);
                            } else {
                                // nextString also accepts numbers, returning their text, so [1,2]
                                // reads back as the strings 1 and 2.
                                list.add(in.nextString());
                            }
                        }
                        in.endArray();
                        bundle.putStringArrayList(key, list);
                        break;
                    case NULL:
                        in.nextNull();
                        // A JSON null keeps the key, stored as a null String, rather than dropping
                        // it.
                        bundle.putString(key, null);
                        break;
                    default:
                        bundle.putString(key, in.nextString());
                        break;
                }
            }
            in.endObject();
            return bundle;
        }

        private static void putNumber(Bundle bundle, String key, String number) {
            // Any decimal point or exponent makes a double: 1.5 and 1e3 both become doubles.
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                bundle.putDouble(key, Double.parseDouble(number));
                return;
            }
            // Otherwise the text must fit in a long, or parseLong throws NumberFormatException; 42
            // is stored as an int, 3000000000 exceeds Integer.MAX_VALUE (2147483647) and is stored
            // as a long, so a long 5 written out reads back as an int.
            long value = Long.parseLong(number);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                bundle.putInt(key, (int) value);
            } else {
                bundle.putLong(key, value);
            }
        }
    }
}
