/*
 * Imitates the media store in memory for the download code. Insert appends an increasing id to the
 * given uri, update merges values into an existing row, and getType returns the row's MIME type.
 * openFile opens a file named by the uri's last segment, and delete removes that file and the row.
 * Tests read rows directly and set full to make every write fail. query always returns null.
 */
package ir.lanmero.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the device's media store, which Robolectric does not have: rows in memory, each
 * row's bytes in a file of the app's cache folder.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Keyed by the full row uri, including its id, and visible in the package so tests can inspect
     * what was stored.
     */
    final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
    /** When set, every row's bytes go to /dev/full, as on a device whose storage is full. */
    volatile boolean full;
    private File folder;
    private int nextId = 0;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getCacheDir(), "media");
        folder.mkdirs();
        return true;
    }

    File file(Uri uri) {
        // The last segment is the id from insert, so a row ending in /3 maps to media/3 in the
        // cache folder.
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Synchronized so concurrent inserts never share an id; the pre-increment makes the first
        // id 1.
        Uri row = ContentUris.withAppendedId(uri, ++nextId);
        // Stores a copy, so changes the caller makes to its values afterwards do not reach the
        // row.
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri);
        // An unknown uri is reported as zero rows changed.
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The file goes even when no row exists, and the return value reflects only the row.
        file(uri).delete();
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only inserted rows can be opened; write modes such as "w" create the backing file, and
        // writes to /dev/full fail for lack of space.
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(full ? new File("/dev/full") : file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
