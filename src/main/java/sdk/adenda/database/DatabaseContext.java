package sdk.adenda.database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DatabaseContext extends ContextWrapper {

	/**
	 * Constructor
	 * 
	 * @param base
	 *            The context to wrap
	 */
	public DatabaseContext(Context base)
	{
		super(base);
	}

	/**
	 * Returns the path where a database file should be located
	 * 
	 * @param name
	 *            The name of the database file to locate
	 * @return The path of the specified database file, ending in ".db"
	 */
	private String getDatabaseFilePath(String name)
	{
		String databasesPath = super.getDatabasePath(name).getParent();
		String prefixedName = databasesPath + File.separator + name;
		if (prefixedName.endsWith(".db")) {
			return prefixedName;
		} else {
			return prefixedName + ".db";
		}
	}

	/**
	 * Checks whether external storage is available for writing
	 * 
	 * @return True if external storage is mounted for writing, false otherwise
	 */
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (state.contentEquals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return state.contentEquals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Check if the app has permission to write to and read from the external storage
	 */
	@SuppressLint("InlinedApi")
	public static boolean hasStoragePermissions(Context context)
	{
		boolean hasWriteStorage = (android.support.v4.content.ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		boolean hasReadStorage = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || (android.support.v4.content.ContextCompat
				.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
		return hasWriteStorage && hasReadStorage;
	}

	/**
	 * Returns the 'files' directory path under the external data directory
	 * dedicated to this package.
	 * 
	 * @return Absolute path to the 'files' directory under the external data
	 *         directory dedicated to this package
	 */
	public static String getFilesDirectory()
	{
		return getExternalDataDirectory() + File.separator + "files";
	}

	public static String getExternalDataDirectory()
	{
		String extsdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String dataPath = extsdcardPath + File.separator + "Android"
				+ File.separator + "data";
		return dataPath + File.separator
				+ DatabaseContext.class.getPackage().getName();
	}

	/**
	 * Overrides {@link ContextWrapper#getDatabasePath(String)} to return a file
	 * path in the app's own databases folder
	 */
	@Override
	public File getDatabasePath(String name)
	{
		String dbfile = getDatabaseFilePath(name);
		File result = new File(dbfile);
		if (!result.getParentFile().exists()) {
			result.getParentFile().mkdirs();
		}

		if (Log.isLoggable(getClass().getSimpleName(), Log.WARN)) {
			Log.w(getClass().getSimpleName(), "getDatabasePath(" + name
					+ ") = " + result.getAbsolutePath());
		}
		return result;
	}

	/**
	 * Overrides {@link ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory)}
	 * to create the underlying database in the app's own databases folder
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
											   SQLiteDatabase.CursorFactory factory)
	{
		return openOrCreateDatabase(name, mode, factory, null);
	}

	/**
	 * Overrides {@link ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory, DatabaseErrorHandler)}
	 * to create the underlying database in the app's own databases folder
	 */
	@SuppressLint("NewApi")
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
											   SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler)
	{
		SQLiteDatabase result = null;
		String dbfile = getDatabaseFilePath(name);
		File dbdir = new File(dbfile);
		if (!dbdir.getParentFile().exists()) {
			dbdir.getParentFile().mkdirs();
		}
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				result = SQLiteDatabase.openOrCreateDatabase(dbfile, factory);
			} else {
				result = SQLiteDatabase.openOrCreateDatabase(dbfile, factory,
						errorHandler);
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Could not open database!");
		}
		if (result != null && Log.isLoggable(getClass().getSimpleName(), Log.WARN)) {
			Log.w(getClass().getSimpleName(), "openOrCreateDatabase(" + name
					+ ",,) = " + result.getPath());
		}
		return result;
	}

}
