/*
 * Opens bank_soal.sqlite through SQLiteAssetHelper, which copies it from the app's bundled assets
 * on first use, at version 1 with the default cursor factory.
 */
package mobi.minoto.shinkenjuku.utils;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class MyDatabase extends SQLiteAssetHelper {

	private static final String DATABASE_NAME="bank_soal.sqlite";
	private static final int DATABASE_VERSION = 1;

	public MyDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

}
