package com.zenrivio.bix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as Robolectric builds it, and its "Android" bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    Object bridge;

    @Before public void start() {
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is taken as the first child of the content view's first child; a changed
        // layout there makes this cast fail before any test runs.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("Android");
    }

    Object call(String name, Object... args) throws Exception {
        // The first public method with that name wins and the arguments are passed as given, so an
        // int parameter takes a boxed Integer, as in call("readOpenChunk", 0).
        for (Method method : bridge.getClass().getMethods()) if (method.getName().equals(name)) {
            method.setAccessible(true);
            return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    ExecutorService worker() throws Exception {
        // The private field "worker" is read by reflection, so renaming it breaks settle and every
        // test that uses it.
        Field field = MainActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        return (ExecutorService) field.get(activity);
    }

    /** Waits for the activity's worker, then runs what it and the bridge posted to the main looper. */
    void settle() throws Exception {
        // Waiting on an empty task shows that earlier tasks are done only if the worker runs its
        // tasks one at a time, in order.
        worker().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /**
     * Robolectric removes the intent it returns, so repeated calls walk through the started
     * activities and give null when none is left.
     */
    Intent next() { return shadowOf(activity).getNextStartedActivity(); }

    /** Answers the picker that the bridge started with the document, or cancels it (null); returns the picker. */
    Intent pick(Uri document) throws Exception {
        // Settling first lets a picker started from the worker reach the queue before next reads
        // it. On a cancel the result still carries an Intent, with null data.
        settle();
        Intent picker = next();
        shadowOf(activity).receiveResult(picker, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            new Intent().setData(document));
        settle();
        return picker;
    }

    byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    /** The documents app behind the pickers: files in the app's files folder, by name. */
    public static class PickedFiles extends ContentProvider {
        static Uri write(Context context, String name, byte[] bytes) throws Exception {
            Files.write(new File(context.getFilesDir(), name).toPath(), bytes);
            return Uri.parse("content://picked/" + name);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
