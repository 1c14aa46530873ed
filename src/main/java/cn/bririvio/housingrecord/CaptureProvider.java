/*
 * Exposes files in the app cache through content URIs: a one-segment URI names a capture- or
 * reference- image in the cache root, and a two-segment share/ URI names a .docx in the cache's
 * shared folder. uriFor and shareUriFor build those URIs from a file's name. resolve maps a URI
 * back to an existing file for openFile and query, while getType judges only the name's suffix.
 * Inserts, updates and deletes are refused.
 */
package cn.bririvio.housingrecord;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves cached capture/reference images and read-only shared DOCX exports. */
public final class CaptureProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.bririvio.housingrecord.files";

    /**
     * Only the file name is kept, so resolve can find the file later only if it sits directly in
     * the cache directory.
     */
    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath(file.getName()).build();
    }

    public static Uri shareUriFor(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath("share").appendPath(file.getName()).build();
    }

    /**
     * Anything outside the two layouts gets FileNotFoundException: e.g. share/report.docx maps to
     * cache/shared/report.docx, while share/photo.jpg or other/capture-1.jpg fail. A name
     * containing "/" or ".." is refused before any path is built.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!AUTHORITY.equals(uri.getAuthority()) || name == null
                || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        boolean shared = uri.getPathSegments().size() == 2
            && "share".equals(uri.getPathSegments().get(0));
        if (!shared && (uri.getPathSegments().size() != 1
                || (!name.startsWith("capture-") && !name.startsWith("reference-"))))
            throw new FileNotFoundException();
        if (shared && !name.endsWith(".docx")) throw new FileNotFoundException();
        File file = new File(shared
            ? new File(getContext().getCacheDir(), "shared")
            : getContext().getCacheDir(), name);
        // The file must already exist as a regular file; directories and absent names fail here.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        File file = resolve(uri);
        // Shared documents open only with mode "r"; cache images accept any mode that parseMode
        // understands.
        if (uri.getPathSegments().size() == 2 && !"r".equals(mode))
            throw new FileNotFoundException("Read-only shared document");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".docx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (name != null && name.endsWith(".pdf")) return "application/pdf";
        // Any other name, including a null last segment, is reported as JPEG.
        return "image/jpeg";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        // A URI that resolve refuses yields a null cursor instead of an exception.
        try {
            File file = resolve(uri);
            // With no projection the single row carries the display name and size; requested
            // columns it does not know get null.
            if (projection == null)
                projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index]) ? file.getName()
                    : OpenableColumns.SIZE.equals(projection[index]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
