/*
 * Loads city names from a bundled SQLite database once per process. The singleton constructor
 * copies the asset into internal files if it is absent, opens it read-only, reads column 4 of
 * every town_table row into cityList, then closes the database. Because all reading happens in the
 * constructor, getCityList returns the same filled list on every call and never queries again.
 * getInstance is synchronized, so concurrent first calls build one instance.
 */
package com.gardadex.app.jiajianbao.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private final String db_name = "Chinacity.db";// 保存的数据库文件名
	private SQLiteDatabase db;
	private Context mContext;
	private String baseDir;
	private static DBManager instance;
	/**
	 * Filled once in table row order; duplicate names are kept.
	 */
	private List<String> cityList = new ArrayList<String>();

	private DBManager(Context ctx) {
		mContext = ctx;
		// Internal files directory with a trailing separator, so full paths are baseDir + db_name.
		baseDir = mContext.getFilesDir() + File.separator;
		// Order matters: getAllCity reads through db, so it must follow the open and precede the
		// close.
		openDataBase();
		getAllCity();
		closeDatabase();
	}

	/**
	 * Only the context given on the first call is kept; later ones are ignored.
	 */
	public synchronized static DBManager getInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	private void openDataBase() {
		// The asset is copied only if the file is missing, so an existing copy is never replaced.
		// A failed copy is removed, so a later call copies again, and the failure goes to the caller.
		if (!checkDatabase()) {
			try {
				copyDatabase();
			} catch (IOException e) {
				new File(baseDir + db_name).delete();
				throw new IllegalStateException("Copying " + db_name + " failed", e);
			}
		}
		db = SQLiteDatabase.openDatabase(baseDir + db_name, null,
				SQLiteDatabase.OPEN_READONLY);

	}

	public List<String> getCityList() {
		return cityList;
	}

	private void getAllCity() {
		// Index 4 is positional within select *, so it follows the table's column order.
		Cursor cursor = db.rawQuery("select * from town_table", null);
		// 遍历出表里面的所有值
		if (cursor.moveToFirst()) {
			do {
				String city = cursor.getString(4);
				cityList.add(city);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void closeDatabase() {
		db.close();
	}

	// 检查是否已有了数据库文件
	private boolean checkDatabase() {
		File db_file = new File(baseDir + db_name);
		// Existence alone decides; size and content are not compared with the asset.
		return db_file.exists();
	}

	// 将数据库文件拷贝到内部存储
	private void copyDatabase() throws IOException {
		// Try-with-resources closes both streams even when a read or write throws; the IOException
		// then reaches openDataBase.
		try (InputStream in = mContext.getAssets().open(db_name);
			 OutputStream out = new FileOutputStream(baseDir + db_name)) {
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
		}
	}
}
