/*
 * SQLite store behind the saved hosts and the two function-button tables, opened through
 * SQLiteOpenHelper at schema version 6. The helper owns one HostDelegate and two
 * FunctionButtonDelegate instances, one for each button table. These inner classes share the
 * helper's database handles and turn rows into Host and FunctionButton objects and back. onCreate
 * builds all three tables. Ids are assigned by the database unless the caller supplies a positive
 * one.
 */
package com.roiding.rterm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.bean.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts of the site history and the two function-button lists (the gallery buttons and the
 * screen-key buttons, whose sort number is the key code they are bound to).
 */
public class DBUtils extends SQLiteOpenHelper {

	/**
	 * File name of the database; changing it opens a different, empty database.
	 */
	private static final String DB_NAME = "rterm.db";
	// The export writes "dbver": 6.
	private static final int DB_VERSION = 6;

	private static final String HOSTS = "hosts";
	private static final String FUNCTIONBUTTONS = "functionbuttons";
	private static final String FUNCTIONBUTTONS2 = "functionbuttons2";

	/**
	 * Identity of a host, used by ishave and update(Host): all four columns must match.
	 */
	private static final String IDENTITY = "protocal=? AND host=? AND port=? AND user=?";

	/**
	 * Public delegates, created once in the constructor and used by callers directly.
	 */
	public HostDelegate hostDelegate;
	public FunctionButtonDelegate functionsButtonsDelegate;
	public FunctionButtonDelegate functionsButtons2Delegate;

	/**
	 * The file is created or opened on the first getReadableDatabase or getWritableDatabase call
	 * made by a delegate, and onCreate runs then if needed.
	 */
	public DBUtils(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		hostDelegate = new HostDelegate();
		// Both button delegates are the same class and differ only in the table they use.
		functionsButtonsDelegate = new FunctionButtonDelegate(FUNCTIONBUTTONS);
		functionsButtons2Delegate = new FunctionButtonDelegate(FUNCTIONBUTTONS2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps these statements harmless when a table is already present.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + HOSTS
				+ " (id INTEGER PRIMARY KEY, name TEXT, protocal TEXT, host TEXT, port INTEGER, encoding TEXT,"
				+ " user TEXT, pass TEXT, articlemode TEXT, articlebottom TEXT, articletop TEXT,"
				+ " autologinname TEXT, autologinpass TEXT, autologinduplicate TEXT, autologinanykey TEXT,"
				+ " autologinstop TEXT, autologin INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FUNCTIONBUTTONS
				+ " (id INTEGER PRIMARY KEY, name TEXT, keys TEXT, sortnumber INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FUNCTIONBUTTONS2
				+ " (id INTEGER PRIMARY KEY, name TEXT, keys TEXT, sortnumber INTEGER)");
	}

	/**
	 * Empty, so a database at an older version is marked version 6 without any schema change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public class HostDelegate {

		/**
		 * All hosts, lowest id first.
		 */
		public List<Host> get() {
			return query(null, null, "id");
		}

		/** Hosts by id: order 0 newest first, any other order oldest first. */
		public List<Host> getOrderById(int order) {
			// Example: order 0 sorts by "id DESC", giving ids 3, 2, 1; order 1 or -1 sorts by "id"
			// ascending.
			return query(null, null, order == 0 ? "id DESC" : "id");
		}

		/** A host is the same one when protocol, address, port and user match. */
		public boolean ishave(Host host) {
			// Any row with the same identity counts, even one with a different id.
			return query(IDENTITY, identity(host), null).size() > 0;
		}

		/** A host id of 0 or less lets the database choose one. */
		public void insert(Host host) {
			// The id goes into the row only when it is positive; otherwise SQLite assigns the next
			// rowid.
			ContentValues values = values(host);
			if (host.getId() > 0)
				values.put("id", host.getId());
			// insert returns -1 on failure, for example when a positive id already exists, and the
			// host's id is then left as it was.
			long id = getWritableDatabase().insert(HOSTS, null, values);
			// Only a database-chosen id is copied back; a positive id from the caller stays as
			// given.
			if (host.getId() <= 0 && id > 0)
				host.setId(id);
		}

		/** Updates the stored host that {@link #ishave} finds. */
		public void update(Host host) {
			// Every row whose identity matches gets all columns from the host except id; the
			// host's own id plays no part.
			getWritableDatabase().update(HOSTS, values(host), IDENTITY, identity(host));
		}

		public void update(Host host, long id) {
			// Updates by an explicit id, so the identity columns may change too.
			getWritableDatabase().update(HOSTS, values(host), "id=?", new String[] { String.valueOf(id) });
		}

		public void delete(Host host) {
			// Removes by id; an id of 0 or less matches no row whose id the database assigned.
			getWritableDatabase().delete(HOSTS, "id=?", new String[] { String.valueOf(host.getId()) });
		}

		public void delete() {
			// Deletes every host.
			getWritableDatabase().delete(HOSTS, null, null);
		}

		private String[] identity(Host host) {
			// String.valueOf turns a null field into the text "null", which does not match a NULL
			// column, so such a host is not found by identity.
			return new String[] { String.valueOf(host.getProtocal()), String.valueOf(host.getHost()),
					String.valueOf(host.getPort()), String.valueOf(host.getUser()) };
		}

		private ContentValues values(Host host) {
			// Every column except id; insert adds the id when it is wanted, and the updates use it
			// only as a key.
			ContentValues values = new ContentValues();
			values.put("name", host.getName());
			values.put("protocal", host.getProtocal());
			values.put("host", host.getHost());
			values.put("port", host.getPort());
			values.put("encoding", host.getEncoding());
			values.put("user", host.getUser());
			values.put("pass", host.getPass());
			values.put("articlemode", host.getArticlemode());
			values.put("articlebottom", host.getArticlebottom());
			values.put("articletop", host.getArticletop());
			values.put("autologinname", host.getAutologinname());
			values.put("autologinpass", host.getAutologinpass());
			values.put("autologinduplicate", host.getAutologinduplicate());
			values.put("autologinanykey", host.getAutologinanykey());
			values.put("autologinstop", host.getAutologinstop());
			values.put("autologin", host.getAutologin());
			return values;
		}

		private List<Host> query(String selection, String[] args, String orderBy) {
			List<Host> hosts = new ArrayList<Host>();
			// All columns, filtered and ordered as given; a null selection and order return every
			// row in the database's own order.
			Cursor c = getReadableDatabase().query(HOSTS, null, selection, args, null, null, orderBy);
			// The finally block closes the cursor even when reading a row throws.
			try {
				while (c.moveToNext()) {
					Host host = new Host();
					// Columns are looked up by name, so their order in the table doesn't matter.
					host.setId(c.getLong(c.getColumnIndex("id")));
					host.setName(c.getString(c.getColumnIndex("name")));
					host.setProtocal(c.getString(c.getColumnIndex("protocal")));
					host.setHost(c.getString(c.getColumnIndex("host")));
					host.setPort(c.getInt(c.getColumnIndex("port")));
					host.setEncoding(c.getString(c.getColumnIndex("encoding")));
					host.setUser(c.getString(c.getColumnIndex("user")));
					host.setPass(c.getString(c.getColumnIndex("pass")));
					host.setArticlemode(c.getString(c.getColumnIndex("articlemode")));
					host.setArticlebottom(c.getString(c.getColumnIndex("articlebottom")));
					host.setArticletop(c.getString(c.getColumnIndex("articletop")));
					host.setAutologinname(c.getString(c.getColumnIndex("autologinname")));
					host.setAutologinpass(c.getString(c.getColumnIndex("autologinpass")));
					host.setAutologinduplicate(c.getString(c.getColumnIndex("autologinduplicate")));
					host.setAutologinanykey(c.getString(c.getColumnIndex("autologinanykey")));
					host.setAutologinstop(c.getString(c.getColumnIndex("autologinstop")));
					// Screen width and height are not set here and keep their default of 0.
					host.setAutologin(c.getInt(c.getColumnIndex("autologin")));
					hosts.add(host);
				}
			} finally {
				c.close();
			}
			return hosts;
		}
	}

	public class FunctionButtonDelegate {

		/**
		 * Table this delegate reads and writes, fixed at construction.
		 */
		private final String table;

		/**
		 * Package-private, so only code in this package, such as DBUtils, creates delegates.
		 */
		FunctionButtonDelegate(String table) {
			this.table = table;
		}

		/** Buttons in sort-number order. */
		public List<FunctionButton> get() {
			List<FunctionButton> buttons = new ArrayList<FunctionButton>();
			// Ties on sort number fall back to id: sort numbers 2, 1, 1 with ids 5, 9, 4 come out
			// as ids 4, 9, 5.
			Cursor c = getReadableDatabase().query(table, null, null, null, null, null, "sortnumber, id");
			try {
				while (c.moveToNext()) {
					FunctionButton button = new FunctionButton();
					button.setId(c.getLong(c.getColumnIndex("id")));
					button.setName(c.getString(c.getColumnIndex("name")));
					button.setKeys(c.getString(c.getColumnIndex("keys")));
					button.setSortNumber(c.getLong(c.getColumnIndex("sortnumber")));
					buttons.add(button);
				}
			} finally {
				c.close();
			}
			return buttons;
		}

		/** A button id of 0 or less lets the database choose one. */
		public void insert(FunctionButton button) {
			ContentValues values = values(button);
			if (button.getId() > 0)
				values.put("id", button.getId());
			// insert returns -1 on failure, and the button's id is then left unchanged.
			long id = getWritableDatabase().insert(table, null, values);
			if (button.getId() <= 0 && id > 0)
				button.setId(id);
		}

		/** Inserts the button in place of any other button with its sort number (key code). */
		public void insertbysn(FunctionButton button) {
			// Deleting first keeps at most one row for each sort number: inserting a button with
			// sort number 24 removes any existing row with 24 before adding it.
			getWritableDatabase().delete(table, "sortnumber=?", new String[] { String.valueOf(button.getSortNumber()) });
			insert(button);
		}

		/** Updates the button and drops any other button with its sort number (key code). */
		public void updatebysn(FunctionButton button) {
			String id = String.valueOf(button.getId());
			// Removes other buttons that have the new sort number but spares this id, so after the
			// update only this row holds that number.
			getWritableDatabase().delete(table, "sortnumber=? AND id<>?",
					new String[] { String.valueOf(button.getSortNumber()), id });
			// Matches by id and overwrites name, keys and sort number.
			getWritableDatabase().update(table, values(button), "id=?", new String[] { id });
		}

		public void delete(FunctionButton button) {
			getWritableDatabase().delete(table, "id=?", new String[] { String.valueOf(button.getId()) });
		}

		public void delete() {
			// Clears this delegate's table only.
			getWritableDatabase().delete(table, null, null);
		}

		private ContentValues values(FunctionButton button) {
			// Id is left out, as in the host mapping.
			ContentValues values = new ContentValues();
			values.put("name", button.getName());
			values.put("keys", button.getKeys());
			values.put("sortnumber", button.getSortNumber());
			return values;
		}
	}
}
