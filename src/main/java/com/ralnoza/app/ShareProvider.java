package com.ralnoza.app;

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

/**
 * Read-only provider for shared documents. Serves only from
 * {cacheDir}/invoices/ and only plain file names — any segment containing
 * a path separator or ".." is rejected.
 */
public class ShareProvider extends ContentProvider {

    /**
     * uriFor builds URIs with this authority, so the platform routes them here only if the
     * provider is declared under the same string.
     */
    public static final String AUTHORITY = "com.ralnoza.app.share";

    public static Uri uriFor(File f) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath("invoices").appendPath(f.getName()).build();
    }

    private File dir() { return new File(getContext().getCacheDir(), "invoices"); }

    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        // A null name, or a name containing a slash, backslash or "..", gives null. The callers
        // treat null as a missing file.
        if (name == null || name.contains("/") || name.contains("\\") || name.contains("..")) return null;
        return new File(dir(), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode is accepted as read. Any mode other than "r" or "rb", such as "w", fails
        // before the file is looked up.
        if (mode != null && !mode.equals("r") && !mode.equals("rb"))
            throw new FileNotFoundException("read only");
        File f = resolve(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // The suffix check is case-sensitive, so "A.PDF" falls through to
        // application/octet-stream.
        if (n != null && n.endsWith(".pdf")) return "application/pdf";
        if (n != null && (n.endsWith(".jpg") || n.endsWith(".jpeg"))) return "image/jpeg";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        File f = resolve(uri);
        // The projection, selection and sort arguments are ignored; the cursor always has the
        // display name and size columns. A rejected or absent file gives an empty cursor rather
        // than null.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (f != null && f.exists()) c.addRow(new Object[]{ f.getName(), f.length() });
        return c;
    }

    /**
     * Writes are refused: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues cv) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues cv, String s, String[] a) { return 0; }
}
