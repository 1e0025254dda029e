/*
 * A read-only content provider: openFile resolves a URI to a file of the same name under the app
 * cache's render-share folder and opens it read-only. getType reports image/png for every URI, and
 * query, insert, delete and update change nothing and return null or 0.
 */
package com.zenrivio.bix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the render PNGs that MainActivity.finishRenderShare writes to the cache's render-share
 * folder, at content://com.zenrivio.bix.render/NAME, read-only.
 */
public class RenderProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment names the file, so a URI ending in x/shot.png opens
        // render-share/shot.png. A name with no file there makes open throw FileNotFoundException.
        File image = new File(new File(getContext().getCacheDir(), "render-share"), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
