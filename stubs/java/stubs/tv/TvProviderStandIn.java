package stubs.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the TV launcher's provider (authority android.media.tv), a host program that
 * Robolectric lacks: the Watch Next programs table (TvContract.WatchNextPrograms), kept in memory.
 * Device registers it before the app starts, as the device has it.
 *
 * <p>content://android.media.tv/watch_next_program: query lists the rows (insert order), insert
 * adds a row with a new _id and the package_name of the app (every caller here is the app) and
 * returns its URI. .../watch_next_program/&lt;_id&gt;: query, update (the given columns) and
 * delete of that row, answering how many rows changed. A null projection gives every column
 * written so far. Selections and other tables are not served (the app uses none); an unknown URI
 * throws IllegalArgumentException.
 */
public final class TvProviderStandIn extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The row id of an item URI, -1 for the table's URI. */
    private static long rowId(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (!TvContract.AUTHORITY.equals(uri.getAuthority()) || path.isEmpty() || path.size() > 2
                || !path.get(0).equals("watch_next_program")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            throw new UnsupportedOperationException("Selections are not served by the stand-in");
        }
        return path.size() == 2 ? Long.parseLong(path.get(1)) : -1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        long id = rowId(uri, selection);
        Set<String> all = new LinkedHashSet<>();
        all.add(TvContract.WatchNextPrograms._ID);
        for (ContentValues row : rows.values()) all.addAll(row.keySet());
        String[] columns = projection != null ? projection : all.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (id >= 0 && id != row.getKey()) continue;
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : columns) {
                out.add(column.equals(TvContract.WatchNextPrograms._ID) ? row.getKey() : row.getValue().get(column));
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (rowId(uri, null) >= 0) throw new IllegalArgumentException("Insert into a row: " + uri);
        ContentValues row = new ContentValues(values);
        row.put(TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME, getContext().getPackageName());
        long id = nextId++;
        rows.put(id, row);
        return ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(rowId(uri, selection));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(rowId(uri, selection)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
