/*
 * Robolectric tests of MainActivity's page bridge. Each test calls bridge methods as the page
 * would, answers any picker with a PickedFiles document or a cancel, then checks the last script
 * the activity evaluated and the intents it started. Results reach the page only as script
 * strings, so the assertions pin the exact callback text, quoting included. The link, updates and
 * contact tests run twice: once with every intent resolvable, and once with Robolectric's activity
 * check on, to reach the fallback messages.
 */
package com.zenrivio.bix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends BridgeTest {
    @Test public void startLoadsTheHomePageThatCallsTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowContentAccess());
        assertNotNull(bridge);
        String page;
        try (InputStream in = activity.getAssets().open("index.html")) { page = new String(in.readAllBytes(), UTF_8); }
        // Every @JavascriptInterface method declared on the bridge must be called as Android.name(
        // somewhere in index.html, and the callbacks listed below must be present there too.
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.isAnnotationPresent(JavascriptInterface.class))
                assertTrue(method.getName(), page.contains("Android." + method.getName() + "("));
        for (String callback : new String[]{"nativeOpen:", "saveResult:", "renderShareResult:", "backNative:",
                "window.zenrivioReleaseResult24 =", "window.terrainFileResult25 ="})
            assertTrue(callback, page.contains(callback));
    }

    private WebResourceRequest request(String url) {
        // The proxy answers getUrl and returns null for every other method, so a client that
        // called one with a primitive result, such as isForMainFrame, would get a
        // NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test public void linkPolicyKeepsHomeSendsHttpsOutAndBlocksTheRest() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/index.html")));
        // An https link returns true and leaves as an ACTION_VIEW intent; an http link also
        // returns true but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/a")));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.com/a")));
        assertNull(next());
    }

    @Test public void openModelHandsItsBase64InChunks() throws Exception {
        // 150 KiB is 153600 bytes, the size reported to nativeOpen. Its Base64 is 204800
        // characters, so chunk 0 holds 131072, chunk 1 holds the other 73728, and chunk 2 is
        // empty.
        byte[] model = new byte[150 * 1024];
        new Random(1).nextBytes(model);
        call("openFile");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(PickedFiles.write(activity, "casa.esq", model)).getAction());
        assertEquals("window.app&&app.nativeOpen(\"casa.esq\",153600)", js());
        String base64 = Base64.getEncoder().encodeToString(model);
        assertEquals(base64.substring(0, 131072), call("readOpenChunk", 0));
        assertEquals(base64.substring(131072), call("readOpenChunk", 1));
        assertEquals("", call("readOpenChunk", 2));
        // After the release even chunk 0 is empty, so the held text is gone.
        call("releaseOpenFile");
        assertEquals("", call("readOpenChunk", 0));
    }

    @Test public void openModelOver40MbReportsTheError() throws Exception {
        call("openFile");
        // One byte over 40 MiB, 41943041 bytes, gives the error and leaves nothing to read.
        pick(PickedFiles.write(activity, "grande.esq", new byte[40 * 1024 * 1024 + 1]));
        assertEquals("window.app&&app.saveResult('archivo',false,\"El archivo supera 40 MB.\")", js());
        assertEquals("", call("readOpenChunk", 0));
    }

    @Test public void openTerrainGivesTheTextOrTheSizeError() throws Exception {
        call("openTerrain25");
        pick(PickedFiles.write(activity, "terreno.txt", "cota 12\n".getBytes(UTF_8)));
        // The text arrives as a JSON string with its newline escaped, and null fills the error
        // slot.
        assertEquals("window.terrainFileResult25&&window.terrainFileResult25(\"cota 12\\n\",null)", js());
        call("openTerrain25");
        // 200001 bytes is refused, with null in the text slot.
        pick(PickedFiles.write(activity, "grande.txt", new byte[200001]));
        assertEquals("window.terrainFileResult25&&window.terrainFileResult25(null,\"El archivo supera 200 kB.\")", js());
    }

    @Test public void saveWritesExactlyTheBytesOrReportsTheCancel() throws Exception {
        // The title has / and : replaced by _, as the picker's EXTRA_TITLE shows. A second
        // beginSave while one is pending returns false.
        assertTrue((Boolean) call("beginSave", "a/b:c.esq", "application/octet-stream"));
        assertFalse((Boolean) call("beginSave", "otro.esq", "application/octet-stream"));
        // "aG9s" and "YQ==" decode to "hola"; each chunk is a whole group of four characters.
        call("appendSaveChunk", "aG9s");
        call("appendSaveChunk", "YQ==");
        call("finishSave");
        // The target already holds a longer text, so reading back exactly "hola" proves the old
        // bytes were truncated, not overwritten in place.
        Uri target = PickedFiles.write(activity, "destino.esq", "un archivo anterior más largo".getBytes(UTF_8));
        Intent picker = pick(target);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("a_b_c.esq", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals("hola".getBytes(UTF_8), read(target));
        assertEquals("window.app&&app.saveResult(\"a_b_c.esq\",true,\"\")", js());

        assertTrue((Boolean) call("beginSave", "render.png", "image/png"));
        call("appendSaveChunk", "aG9sYQ==");
        call("finishSave");
        pick(null);
        assertEquals("window.app&&app.saveResult(\"render.png\",false,\"Guardado cancelado.\")", js());
        // A cancelled save clears the pending one, so a new beginSave is accepted.
        assertTrue((Boolean) call("beginSave", "render.png", "image/png"));

        // The page answers a saved result with the next save at once, while the target may still be closing.
        CountDownLatch closed = new CountDownLatch(1);
        Uri slow = Uri.parse("content://picked/lento.png");
        // The resolver hands out this stream for slow, and its close blocks on the latch for up to
        // 2 s.
        shadowOf(activity.getContentResolver()).registerOutputStream(slow, new ByteArrayOutputStream() {
            @Override public void close() { try { closed.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { } } });
        call("finishSave");
        settle();
        shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(slow));
        // This polls up to 500 times, 10 ms apart, for the saved result, running main-looper posts
        // each round. The next beginSave then runs while close may still be held.
        for (int i = 0; i < 500 && !js().contains("true"); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue((Boolean) call("beginSave", "otro.esq", "application/octet-stream"));
        closed.countDown();
        call("finishSave");
        settle();
        // The second save gets its own picker, with its own title.
        assertEquals("otro.esq", next().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test public void copyPromptPutsItOnTheClipboard() throws Exception {
        call("copyRenderPrompt", "Render fotorrealista");
        settle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Render fotorrealista", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void externalLinksOpenOnlyTheirPagesOrReportTheFallback() throws Exception {
        // example.com starts nothing, while the two hosts below open as given.
        call("openExternal", "https://example.com/");
        assertNull(next());
        call("openExternal", "https://3dwarehouse.sketchup.com/");
        assertEquals("https://3dwarehouse.sketchup.com/", next().getDataString());
        call("openExternal", "https://chatgpt.com/");
        assertEquals("https://chatgpt.com/", next().getDataString());
        call("contactCreator");
        settle();
        // contactCreator opens wa.me with the number and a text that starts with Hola.
        assertTrue(next().getDataString().startsWith("https://wa.me/15555550100?text=Hola"));
        call("followCreator");
        settle();
        assertEquals("https://www.instagram.com/creador.ejemplo/", next().getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that no installed activity handles, so both calls fall back to messages that name the
        // contact.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("contactCreator");
        settle();
        assertEquals("window.app&&app.saveResult('WhatsApp',false,'Escribe al +1 555 555 0100 para contactar al creador.')", js());
        call("followCreator");
        settle();
        assertEquals("window.app&&app.saveResult('creador.ejemplo',false,'Abre Instagram y busca @creador.ejemplo.')", js());
    }

    @Test public void openDownloadsOpensThePageOrShowsItsDialog() throws Exception {
        call("openUpdates24");
        settle();
        assertEquals("https://app-updates.example/#descargas", next().getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        call("openUpdates24");
        settle();
        // Without a browser, the link is shown in a dialog instead.
        assertEquals("Abre https://app-updates.example en tu navegador y entra en Descargas.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void backStaysWhenThePageTakesItElseAsksAndExits() {
        // Back first asks the page through backNative. The steps below answer its callback as the
        // page would, with true meaning the page handled it.
        activity.onBackPressed();
        assertEquals("window.app?app.backNative():false", js());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        // false shows the exit dialog, and the activity finishes only when Salir is clicked.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        assertEquals("Salir", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void pauseAndDestroyReachTheWebViewAndTheWorker() throws Exception {
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // destroy removes the Android interface and shuts the worker down.
        controller.stop().destroy();
        assertNull(shadowOf(web).getJavascriptInterface("Android"));
        assertTrue(worker().isShutdown());
    }
}
