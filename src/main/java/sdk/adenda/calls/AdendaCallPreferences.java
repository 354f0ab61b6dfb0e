package sdk.adenda.calls;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

public class AdendaCallPreferences extends ContentProvider {

	/**
	 * Match code that uriMatcher returns for any path of exactly two segments (key, then type).
	 */
	private static final int CONTENT = 0x10000;
	/**
	 * Static state from here down is set together by initialize; a null baseUri or uriMatcher
	 * means it has not run yet in this process.
	 */
	private static UriMatcher uriMatcher; 
	
	private static String authority;

	private static Uri baseUri;
	
	private static SharedPreferences preferences;
	
	private static final Uri buildUri(Context context, Uri contentUri, String key, String type) {
		if(baseUri == null) {
			initialize(context);
		}
		
		if(contentUri == null) {
			contentUri = baseUri;
		}
		
		return contentUri.buildUpon().appendPath(key).appendPath(type).build();
		
	}
	
	private static final Uri buildBaseUri(String authority) {
		return Uri.parse("content://" + authority + ".adendacallpreferences");
	}
	
	/**
	 * A null cursor or a cursor with no row (the key is absent, since query then adds no row)
	 * yields defaultValue; otherwise any positive value is true, matching the 1/0 that query
	 * writes. The cursor is closed here.
	 */
	private static boolean readBoolean(Cursor cursor, boolean defaultValue) {
		boolean value = defaultValue;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				int integerValue = cursor.getInt(0);
				value = (integerValue > 0);
			} else {
				value = defaultValue;
			}
			cursor.close();
		}
		return value;
	}
	
	/**
	 * Authority and preference file both come from the application context, so every caller in the
	 * process gets the same values.
	 */
	private static void initialize(Context context) {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		authority = context.getApplicationContext().getPackageName() + ".adendacallpreferences";
		uriMatcher.addURI(authority, "*/*", CONTENT);
		baseUri = Uri.parse("content://" + authority);
		preferences = context.getApplicationContext().getSharedPreferences("sdk.adenda.callpreferences", Context.MODE_PRIVATE);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Any matching URI clears every stored preference, not only the named key; commit writes
		// synchronously before 0 is returned.
		switch(uriMatcher.match(uri)) {
		case CONTENT:
			preferences.edit().clear().commit();
			break;

		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the same item type for every URI, matching or not.
		return "vnd.android.cursor.item/vnd." + authority + ".item";
	}

	@SuppressLint("NewApi")
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The key and type segments of the URI are ignored here; names and types come from the
		// ContentValues entries.
		switch(uriMatcher.match(uri)) {
		case CONTENT:
			final SharedPreferences.Editor editor = preferences.edit();
			
			for(Map.Entry<String, Object> value : values.valueSet()) {
				Object preferenceValue = value.getValue();
				String name = value.getKey();
				// A null value removes the key. An unsupported type throws before apply or commit,
				// so nothing from this call is saved.
				if(preferenceValue == null) {
					editor.remove(name);
				} else if(preferenceValue instanceof String) {
					editor.putString(name, (String)preferenceValue);
				} else if(preferenceValue instanceof Boolean) {
					editor.putBoolean(name, (Boolean)preferenceValue);
				} else if(preferenceValue instanceof Long) {
					editor.putLong(name, (Long)preferenceValue);
				} else if(preferenceValue instanceof Integer) {
					editor.putInt(name, (Integer) preferenceValue);
				} else if(preferenceValue instanceof Float) {
					editor.putFloat(name, (Float)preferenceValue);
				} else {
					throw new IllegalArgumentException("Unsupported type " + uri);
				}
			}
			
			// apply writes asynchronously and only exists after FROYO; earlier versions fall back
			// to the blocking commit.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				editor.apply();
			} else {
				editor.commit();
			}
			break;

		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		
		// No row URI is returned, even on success.
		return null;
	}

	@Override
	public boolean onCreate() {
		// Skips initialize when a PreferencesReader in the same process has already filled the
		// static state.
		if(uriMatcher == null) {
			initialize(getContext());
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch(uriMatcher.match(uri)) {
		case CONTENT:
			// Segment 0 is the key and segment 1 the requested type; the cursor's single column is
			// named after the key.
			final String name = uri.getPathSegments().get(0);
			final String type = uri.getPathSegments().get(1);
			
			final MatrixCursor cursor = new MatrixCursor(new String[] {
				name
			});
			
			// An absent key gives an empty cursor, which readBoolean maps to its default value.
			if(preferences.contains(name)) {
				final MatrixCursor.RowBuilder builder = cursor.newRow();
				if("string".equals(type)) {
					builder.add(preferences.getString(name, null));
				} else if("boolean".equals(type)) {
					// Booleans go out as 1 or 0 because a cursor has no boolean column type.
					builder.add(preferences.getBoolean(name, false) ? 1 : 0);
				} else if("long".equals(type)) {
					builder.add(preferences.getLong(name, 0));
				} else if("integer".equals(type)) {
					builder.add(preferences.getInt(name, 0));
				} else if("float".equals(type)) {
					builder.add(preferences.getFloat(name, 0));
				} else {
					throw new IllegalArgumentException("Unsupported type " + uri);
				}
			}
			
			return cursor;

		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Writes are done only through insert.
		throw new UnsupportedOperationException();
	}
	
	public static PreferencesReader getPreferences(Context context) {
		return new PreferencesReader(context);
	}
	
	public static PreferencesReader getPreferencesForAuthority(Context context, String authority) {
		return new PreferencesReader(context, authority);
	}
	
	/**
	 * Reads booleans through the ContentResolver, either from this app's provider or from one
	 * under another authority.
	 */
	public static class PreferencesReader {
		protected Context context;
		protected Uri uri;
		
		private PreferencesReader(Context context) {
			this.context = context;
			if(baseUri == null) {
				initialize(context);
			}
			uri = baseUri;
		}
		
		/**
		 * Does not initialize here, but getBoolean does through buildUri; the supplied authority
		 * still decides which provider is queried.
		 */
		protected PreferencesReader(Context context, String authority) {
			this.context = context;
			uri = buildBaseUri(authority);
		}
		
		public boolean getBoolean(String name, boolean defaultValue) {
			Cursor cursor = context.getContentResolver().query(buildUri(context, uri, name, "boolean"), null, null, null, null);
			return readBoolean(cursor, defaultValue);
		}
	}
}
