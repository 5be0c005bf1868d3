package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's contacts, calendar and media-store providers, which Robolectric lacks:
 * one SQLite database per authority with the tables, columns and uris the app uses. Contacts keep
 * it plain: each raw contact is its own contact (same id, lookup key "0r" + id, name from its
 * StructuredName row). Calendar instances are one per event overlapping the window (the rrule is
 * stored, not expanded). Each media row has a file of its own, written through openOutputStream
 * and read through openInputStream; publishing a pending row (is_pending set to 0) records its
 * file's size and an image's width and height, as the phone's scan does. Selections and their
 * arguments run as SQL. Unlike a phone it holds no rows until something is inserted (the start
 * command and tests insert the calendar).
 *
 * The host installs it with {@link #install()} (the tests and the start command both do).
 */
public final class HostProviders extends ContentProvider {
    /** Registers a fresh, empty provider for each of the three authorities. */
    public static void install() {
        Robolectric.setupContentProvider(HostProviders.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(HostProviders.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(HostProviders.class, MediaStore.AUTHORITY);
    }

    private static final String[] SCHEMA = {
        // contacts
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
            + " deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts ON DELETE CASCADE, mimetype TEXT NOT NULL,"
            + " data1, data2, data3, data15)",
        "CREATE VIEW raw_contacts_view AS SELECT *, _id AS contact_id FROM raw_contacts",
        "CREATE VIEW contacts AS SELECT _id, '0r' || _id AS lookup, (SELECT data1 FROM data WHERE raw_contact_id = r._id"
            + " AND mimetype = 'vnd.android.cursor.item/name' ORDER BY data._id LIMIT 1) AS display_name"
            + " FROM raw_contacts r WHERE deleted = 0",
        "CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name"
            + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id",
        // calendar
        "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
            + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, isPrimary INTEGER)",
        "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " calendar_id INTEGER NOT NULL REFERENCES Calendars ON DELETE CASCADE, title TEXT, description TEXT,"
            + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0,"
            + " eventTimezone TEXT, rrule TEXT)",
        "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " event_id INTEGER NOT NULL REFERENCES Events ON DELETE CASCADE, minutes INTEGER, method INTEGER)",
        "CREATE VIEW Instances AS SELECT _id AS event_id, calendar_id, title, description, eventLocation,"
            + " dtstart AS begin, dtend AS end, allDay, rrule FROM Events",
        // media store: one table for every collection, as on a phone
        "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT NOT NULL, _display_name TEXT,"
            + " mime_type TEXT, _size INTEGER, date_added INTEGER DEFAULT (strftime('%s', 'now')), datetaken INTEGER,"
            + " width INTEGER, height INTEGER, duration INTEGER, is_pending INTEGER NOT NULL DEFAULT 0,"
            + " relative_path TEXT)",
    };

    /**
     * What a uri names: the table written, the table or view read, and its own condition, whose
     * arguments are path segments (an Integer is the segment's index) or constants (a String).
     */
    private static final class Route {
        final String table;
        final String view;
        final String where;
        final Object[] args;

        Route(String table, String view, String where, Object[] args) {
            this.table = table;
            this.view = view;
            this.where = where;
            this.args = args;
        }
    }

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final List<Route> ROUTES = new ArrayList<>();

    private static void route(String authority, String path, String table, String view, String where, Object... args) {
        URIS.addURI(authority, path, ROUTES.size());
        ROUTES.add(new Route(table, view, where, args));
    }

    static {
        String contacts = ContactsContract.AUTHORITY;
        route(contacts, "contacts", "raw_contacts", "contacts", null);
        route(contacts, "contacts/#", "raw_contacts", "contacts", "_id = ?", 1);
        route(contacts, "contacts/filter/*", null, "contacts", "instr(lower(display_name), lower(?)) > 0", 2);
        route(contacts, "contacts/#/photo", null, "data_view", "contact_id = ? AND mimetype = ?", 1,
            CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        route(contacts, "raw_contacts", "raw_contacts", "raw_contacts_view", null);
        route(contacts, "data", "data", "data_view", null);
        route(contacts, "data/phones/#", "data", "data_view", "_id = ? AND mimetype = ?", 2,
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        route(contacts, "data/emails/#", "data", "data_view", "_id = ? AND mimetype = ?", 2,
            CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        String calendar = CalendarContract.AUTHORITY;
        route(calendar, "calendars", "Calendars", "Calendars", null);
        route(calendar, "events", "Events", "Events", null);
        route(calendar, "events/#", "Events", "Events", "_id = ?", 1);
        route(calendar, "reminders", "Reminders", "Reminders", null);
        // Instances overlapping the window instances/when/<begin>/<end>.
        route(calendar, "instances/when/#/#", null, "Instances", "begin <= ? AND end >= ?", 3, 2);
        for (String collection : new String[] {"images/media", "video/media", "audio/media", "downloads"}) {
            String name = collection.split("/")[0];
            route(MediaStore.AUTHORITY, "external/" + collection, "files", "files", "collection = ?", name);
            route(MediaStore.AUTHORITY, "external/" + collection + "/#", "files", "files", "collection = ? AND _id = ?",
                name, collection.split("/").length + 1);
        }
    }

    private SQLiteDatabase db;
    private File mediaDir;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.setForeignKeyConstraintsEnabled(true);
        for (String sql : SCHEMA) db.execSQL(sql);
        try {
            mediaDir = Files.createTempDirectory(RuntimeEnvironment.getTempDirectory().getBasePath(), "media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static Route routeOf(Uri uri) {
        int code = URIS.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown uri " + uri);
        return ROUTES.get(code);
    }

    private static String writable(Route route, Uri uri) {
        if (route.table == null) throw new UnsupportedOperationException("Read-only uri " + uri);
        return route.table;
    }

    /** The route's own condition AND the caller's selection; own arguments first, then the caller's. */
    private static String where(Route route, String selection) {
        if (route.where == null) return selection;
        return selection == null || selection.isEmpty() ? route.where : "(" + route.where + ") AND (" + selection + ")";
    }

    private static String[] args(Route route, Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        for (Object arg : route.args) {
            args.add(arg instanceof Integer ? uri.getPathSegments().get((Integer) arg) : (String) arg);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route route = routeOf(uri);
        return db.query(route.view, projection, where(route, selection), args(route, uri, selectionArgs),
            null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route route = routeOf(uri);
        ContentValues row = new ContentValues(values);
        // A media row belongs to the collection it was inserted into.
        if ("files".equals(route.table)) row.put("collection", (String) route.args[0]);
        return ContentUris.withAppendedId(uri, db.insertOrThrow(writable(route, uri), "_id", row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route route = routeOf(uri);
        String where = where(route, selection);
        String[] args = args(route, uri, selectionArgs);
        List<Long> published = new ArrayList<>();
        if ("files".equals(route.table) && Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) {
            try (Cursor rows = db.query(route.table, new String[] {"_id"}, where, args, null, null, null)) {
                while (rows.moveToNext()) published.add(rows.getLong(0));
            }
        }
        int count = db.update(writable(route, uri), values, where, args);
        for (long id : published) scan(id);
        return count;
    }

    /** A published media row gets what the phone's scan reads from its file: size, and an image's width and height. */
    private void scan(long id) {
        File file = mediaFile(id);
        ContentValues found = new ContentValues();
        found.put("_size", file.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            found.put("width", bounds.outWidth);
            found.put("height", bounds.outHeight);
        }
        db.update("files", found, "_id = ?", new String[] {String.valueOf(id)});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route route = routeOf(uri);
        return db.delete(writable(route, uri), where(route, selection), args(route, uri, selectionArgs));
    }

    /** A media row's mime type; null for anything else. */
    @Override
    public String getType(Uri uri) {
        int code = URIS.match(uri);
        if (code < 0 || !"files".equals(ROUTES.get(code).table)) return null;
        try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** A media row's file: mode "w" writes it anew, "r" reads what was written. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Route route = routeOf(uri);
        if (!"files".equals(route.table) || route.args.length < 2
            || DatabaseUtils.queryNumEntries(db, route.view, route.where, args(route, uri, null)) == 0) {
            throw new FileNotFoundException("No media row " + uri);
        }
        return ParcelFileDescriptor.open(mediaFile(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    private File mediaFile(long id) {
        return new File(mediaDir, String.valueOf(id));
    }
}
