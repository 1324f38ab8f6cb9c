package sibling;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the token provider of a sibling game signed with the same certificate, another
 * program: the rows it is given under content://<package>/tokens, columns "_id" and "token";
 * "/tokens/<id>" is one row. Each cursor it hands out holds a window until its caller closes it.
 */
public class TokenProvider extends ContentProvider {
    private final Map<Long, String> mRows = new TreeMap<>();
    public final List<Cursor> handedOut = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "token"});
        for (Map.Entry<Long, String> row : mRows.entrySet()) {
            cursor.addRow(new Object[] {row.getKey(), row.getValue()});
        }
        handedOut.add(cursor);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = values.getAsLong("_id");
        mRows.put(id, values.getAsString("token"));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            return mRows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }
        int count = mRows.size();
        mRows.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
