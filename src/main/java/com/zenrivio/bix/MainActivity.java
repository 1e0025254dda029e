/*
 * Hosts a single-page web app from bundled assets in a restricted WebView and exposes a bridge
 * object through which the page's script asks for native actions: file open and save, image
 * sharing, clipboard, an update check and external links. Bridge calls arrive off the UI thread.
 * Slow work is queued on one background thread, and replies go back to the page as script calls
 * posted to the main thread, each guarded by a check that the page's callback exists. Opened files
 * are held as Base64 for the page to pull in chunks, while saves and shares are pushed in as
 * Base64 chunks and decoded before use. Bridge methods that touch save or share state are
 * synchronized on the bridge, and the activity takes the same lock when it finishes or cancels a
 * save.
 */
package com.zenrivio.bix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The request codes tell the three picker results apart in onActivityResult. LIMIT caps an
     * opened file at 41,943,040 bytes and is checked while reading.
     */
    private static final int OPEN = 101, SAVE = 102, OPEN_TERRAIN25 = 103, LIMIT = 40 * 1024 * 1024;
    private static final String HOME = "file:///android_asset/index.html";
    /**
     * evaluateJavascript and startActivity must run on the UI thread, so bridge methods and worker
     * tasks post that work here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, network, decoding and file tasks run one at a time in submission
     * order, so an open, a save and a share write never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WebView web;
    /**
     * Base64 text of the last opened file, served by readOpenChunk until releaseOpenFile or the
     * next open replaces it.
     */
    private String opened = null;
    /**
     * saving gathers Base64 chunks between beginSave and finishSave. pendingSave then holds the
     * decoded bytes while the create-document picker is open.
     */
    private StringBuilder saving = null; private byte[] pendingSave = null;
    /**
     * A non-null pendingName marks a save in progress, from beginSave until the save ends or is
     * cancelled.
     */
    private String pendingName = null, pendingMime = null;
    /**
     * A non-null sharing marks a share in progress. sharePrompt is the text sent along with the
     * image.
     */
    private StringBuilder sharing = null; private String sharePrompt = null;
    /**
     * This single instance is both the script bridge and the lock that onActivityResult shares
     * with the synchronized bridge methods.
     */
    private final Files files = new Files();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(24, 91, 232));
        getWindow().setNavigationBarColor(Color.rgb(24, 91, 232));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(24, 91, 232));
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(233, 238, 245));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // File and content URL access are off, so the page reaches device files only through the
        // picker methods below. Asset URLs still load.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false); settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true); settings.setSupportMultipleWindows(false);
        web.setWebChromeClient(new WebChromeClient());
        // Returning false lets the WebView load the home page itself. Every other URL is kept out
        // of the WebView. Non-https schemes are simply dropped.
        web.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (HOME.equals(request.getUrl().toString())) return false;
            // Only https links leave the app, in an external viewer
            Uri uri = request.getUrl(); if ("https".equals(uri.getScheme())) startActivity(new Intent(Intent.ACTION_VIEW, uri)); return true; } });
        web.addJavascriptInterface(files, "Android");
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            // Applies the combined bar, cutout and keyboard insets as margins on the WebView, so
            // the page never sits under the bars and shrinks when the keyboard opens. The blue
            // root shows in the margins. Example: a 63 px status bar and a 126 px navigation bar
            // give margins of 0, 63, 0, 126.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets layoutInsets = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
                FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) web.getLayoutParams();
                // Layout params are reset only when a margin differs, so repeated passes with the
                // same values trigger no new layout.
                if (params.leftMargin != layoutInsets.left
                    || params.topMargin != layoutInsets.top
                    || params.rightMargin != layoutInsets.right
                    || params.bottomMargin != layoutInsets.bottom) {
                    params.setMargins(layoutInsets.left, layoutInsets.top,
                        layoutInsets.right, layoutInsets.bottom);
                    web.setLayoutParams(params);
                }
                // The returned insets have these types zeroed, so the space already taken as
                // margins is not applied a second time by the WebView.
                return new WindowInsets.Builder(insets)
                    .setInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime(), Insets.NONE)
                    .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout(), Insets.NONE)
                    .setDisplayCutout(null)
                    .build();
            });
        }
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Asks for an insets pass once the view tree is attached, so the margins are set before
        // the first frame.
        setContentView(root); root.requestApplyInsets();
        // Clearing both light-appearance flags keeps bar icons light over the dark blue bars.
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null)
            getWindow().getInsetsController().setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        web.loadUrl(HOME);
    }

    /**
     * The null check turns posts that arrive after onDestroy into no-ops.
     */
    private void js(String code) { main.post(() -> { if (web != null) web.evaluateJavascript(code, null); }); }
    /**
     * Reads pendingName, so callers must report before clearSave. Without a pending name, the
     * fallback label is used.
     */
    private void result(boolean ok, String message) { js("window.app&&app.saveResult(" + JSONObject.quote(pendingName == null ? "archivo" : pendingName) + "," + ok + "," + JSONObject.quote(message) + ")"); }
    private void clearSave() { pendingSave = null; saving = null; pendingName = null; pendingMime = null; }
    /**
     * Falls back to the default name if the query throws, returns no cursor or returns no row.
     */
    private String readName(Uri uri) { try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) return cursor.getString(0); } catch (Exception ignored) {} return "modelo.esq"; }
    /**
     * Reads in 32 KiB blocks and checks the running total before each write, so the buffer never
     * exceeds LIMIT. A file of exactly 41,943,040 bytes passes, and one byte more fails. The
     * exception messages are shown to the user by the open handler.
     */
    private byte[] readLimited(Uri uri) throws Exception { try (InputStream in = getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) { if (in == null) throw new Exception("No se pudo abrir el archivo."); byte[] data = new byte[32 * 1024]; int length, total = 0; while ((length = in.read(data)) != -1) { total += length; if (total > LIMIT) throw new Exception("El archivo supera 40 MB."); out.write(data, 0, length); } return out.toByteArray(); } }

    private void shareResult(boolean success, String message) {
        js("window.app&&app.renderShareResult(" + success + "," + JSONObject.quote(message) + ")");
    }

    /**
     * The page reaches these methods as window.Android. Each method marked JavascriptInterface
     * runs on a WebView binder thread, not the UI thread.
     */
    private final class Files {
        @JavascriptInterface
        public void checkRelease24(String requestId) {
            // The id must be digits, an underscore and up to 12 lowercase letters or digits, such
            // as 1234_ab9. Any other id is dropped with no reply. The id is echoed back so the
            // page can match the reply to its request.
            if (requestId == null || !requestId.matches("[0-9]{1,16}_[a-z0-9]{1,12}")) return;
            worker.submit(() -> {
                JSONObject result = new JSONObject();
                HttpsURLConnection connection = null;
                try {
                    // The query parameter changes once per minute to bypass caches
                    URL url = new URL("https://app-updates.example/updates.json?t="
                        + System.currentTimeMillis() / 60000L);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    // Redirects are not followed, so a 3xx response fails the status check below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept", "application/json");
                    if (connection.getResponseCode() != 200) throw new IOException("release status");
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            // The body is capped at 4096 bytes. After 3,500 bytes, a 1,024-byte
                            // read gives 4,524 and aborts.
                            if (output.size() + length > 4096) throw new IOException("release size");
                            output.write(buffer, 0, length);
                        }
                        JSONObject metadata = new JSONObject(output.toString("UTF-8"));
                        String version = metadata.optString("version");
                        // optString returns an empty string for a missing key, which fails the
                        // pattern. Only a version like 1.2.3 or 1.2.3-alpha4 passes.
                        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+"
                            + "(?:-alpha[0-9]+)?"))
                            throw new IOException("release version");
                        result.put("version", version);
                    }
                } catch (Exception ignored) {
                    // Every failure, whether network, status, size, JSON or version, ends in the
                    // same user message. put declares a checked JSONException, hence the inner
                    // catch.
                    try {
                        result.put("error",
                            "No se pudo conectar. Revisa Internet, fecha y hora del dispositivo, "
                                + "o abre las descargas oficiales.");
                    } catch (Exception ignoredJson) {
                    }
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // The reply holds either a version or an error. toString yields JSON, which is
                // embedded directly as an object literal.
                js("window.zenrivioReleaseResult24&&window.zenrivioReleaseResult24("
                    + JSONObject.quote(requestId) + "," + result.toString() + ")");
            });
        }

        @JavascriptInterface
        public void openUpdates24() {
            main.post(() -> {
                try {
                    // If no app handles the link, startActivity throws and a dialog tells the user
                    // where to go instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-updates.example/#descargas")));
                } catch (Exception ignored) {
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Abre https://app-updates.example en tu navegador y entra "
                            + "en Descargas.")
                        .setPositiveButton("Cerrar", null)
                        .show();
                }
            });
        }

        @JavascriptInterface
        public void copyRenderPrompt(String prompt) {
            main.post(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Prompt ZENRIVIO", prompt));
            });
        }

        @JavascriptInterface
        public synchronized boolean beginRenderShare(String prompt) {
            if (sharing != null || prompt == null || prompt.length() > 16000) return false;
            sharing = new StringBuilder(); sharePrompt = prompt; return true;
        }

        @JavascriptInterface
        public synchronized void appendRenderShareChunk(String chunk) {
            if (sharing == null) return;
            // A null chunk or more than 24 MiB of Base64 aborts the share and reports it. Later
            // chunks are ignored because sharing is null.
            if (chunk == null || sharing.length() + chunk.length() > 24 * 1024 * 1024) {
                sharing = null; sharePrompt = null;
                shareResult(false, "La imagen supera el límite de compartir. Guarda el PNG.");
                return;
            }
            sharing.append(chunk);
        }

        @JavascriptInterface
        public synchronized void finishRenderShare() {
            // State is taken and cleared under the lock, so the page can begin another share while
            // this one decodes on the worker.
            if (sharing == null) return;
            final String data = sharing.toString(); final String prompt = sharePrompt;
            sharing = null; sharePrompt = null;
            worker.submit(() -> {
                try {
                    // Bad Base64 makes decode throw and reaches the outer catch. 24 MiB of Base64
                    // decodes to at most about 18 MiB, matching the size cap below.
                    byte[] png = Base64.decode(data, Base64.DEFAULT);
                    // PNG file signature
                    byte[] signature = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47,
                        0x0D, 0x0A, 0x1A, 0x0A};
                    // Input shorter than the 8-byte signature also fails here, with the size
                    // message.
                    if (png.length < signature.length || png.length > 18 * 1024 * 1024)
                        throw new Exception("PNG demasiado grande.");
                    for (int i = 0; i < signature.length; i++)
                        if (png[i] != signature[i]) throw new Exception("La captura no es PNG.");
                    File directory = new File(getCacheDir(), "render-share");
                    if (!directory.exists() && !directory.mkdirs())
                        throw new Exception("No se pudo preparar la imagen.");
                    // Drop shared images older than a day
                    File[] previous = directory.listFiles();
                    if (previous != null) for (File old : previous)
                        if (System.currentTimeMillis() - old.lastModified() > 86400000L) old.delete();
                    // The hex nanoTime value gives each share its own file name, so a receiver
                    // still reading an older image is not overwritten.
                    File destination = new File(directory,
                        "render-" + Long.toHexString(System.nanoTime()) + ".png");
                    try (FileOutputStream output = new FileOutputStream(destination)) {
                        output.write(png);
                    }
                    // The URI names the file only by its name, under the app's own render
                    // authority, which serves this cache folder.
                    Uri image = Uri.parse("content://com.zenrivio.bix.render/"
                        + destination.getName());
                    main.post(() -> {
                        try {
                            ClipboardManager clipboard =
                                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // The prompt is copied to the clipboard as well, because a receiver
                            // may ignore EXTRA_TEXT. The result messages tell the user to paste
                            // it.
                            clipboard.setPrimaryClip(ClipData.newPlainText("Prompt ZENRIVIO", prompt));
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/png");
                            share.putExtra(Intent.EXTRA_STREAM, image);
                            share.putExtra(Intent.EXTRA_TEXT, prompt);
                            // The clip data and the read-grant flag together let the receiving app
                            // open the content URI.
                            share.setClipData(ClipData.newRawUri("Fotografía ZENRIVIO", image));
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            boolean chatGpt;
                            // getApplicationInfo throws if the named package is not installed. If
                            // it is installed, the share targets it directly.
                            try {
                                getPackageManager().getApplicationInfo("com.openai.chatgpt", 0);
                                chatGpt = true;
                            } catch (Exception notInstalled) { chatGpt = false; }
                            if (chatGpt) {
                                share.setPackage("com.openai.chatgpt");
                                try {
                                    startActivity(share);
                                    shareResult(true, "ChatGPT abierto con la imagen. El prompt también está copiado: pégalo si no aparece y pulsa Enviar.");
                                    return;
                                } catch (Exception notAvailable) {
                                    // If the direct launch fails, the package is cleared and the
                                    // code falls through to the system chooser.
                                    share.setPackage(null);
                                }
                            }
                            startActivity(Intent.createChooser(share, "Compartir imagen y prompt"));
                            shareResult(true, "Elige ChatGPT u otra app compatible. El prompt también está copiado.");
                        } catch (Exception shareFailure) {
                            shareResult(false, "No se pudo abrir una app compatible. Guarda el PNG y abre ChatGPT.");
                        }
                    });
                } catch (Exception failure) {
                    shareResult(false, "No se pudo compartir la imagen. Guarda el PNG y abre ChatGPT.");
                }
            });
        }

        @JavascriptInterface
        public void openExternal(String url) {
            // Only these two exact addresses open. Any other URL is ignored without a reply.
            if (url.equals("https://3dwarehouse.sketchup.com/") || url.equals("https://chatgpt.com/")) runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
        @JavascriptInterface
        public void contactCreator() {
            // Opens a prefilled chat link. If no app can open it, the page shows a message with
            // the number instead.
            main.post(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/15555550100?text=" +
                        Uri.encode("Hola, quisiera contactar al creador de ZENRIVIO."))));
                } catch (Exception unavailable) {
                    js("window.app&&app.saveResult('WhatsApp',false," +
                        "'Escribe al +1 555 555 0100 para contactar al creador.')");
                }
            });
        }

        @JavascriptInterface
        public void followCreator() {
            // Opens a profile page. If that fails, the page is told the handle to search for.
            main.post(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/creador.ejemplo/")));
                } catch (Exception unavailable) {
                    js("window.app&&app.saveResult('creador.ejemplo',false," +
                        "'Abre Instagram y busca @creador.ejemplo.')");
                }
            });
        }
        /**
         * Any file type may be picked. The result is handled in the OPEN branch of
         * onActivityResult.
         */
        @JavascriptInterface public void openFile() { main.post(() -> { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); startActivityForResult(intent, OPEN); }); }
        @JavascriptInterface public void openTerrain25() {
            // Uses the same picker as openFile, but under its own request code. A failure to
            // launch is reported through the terrain callback with null content.
            main.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, OPEN_TERRAIN25);
                } catch (Exception failure) {
                    js("window.terrainFileResult25&&window.terrainFileResult25(null," +
                        JSONObject.quote("No se pudo abrir el selector de archivos.") + ")");
                }
            });
        }
        @JavascriptInterface public synchronized boolean beginSave(String name, String type) {
            // Allows one save at a time. The characters \ / : * ? " < > | become underscores, so
            // plan:1/2 becomes plan_1_2.
            if (pendingName != null) return false;
            pendingName = name.replaceAll("[\\\\/:*?\"<>|]", "_"); pendingMime = type; saving = new StringBuilder(); return true;
        }
        @JavascriptInterface public synchronized void appendSaveChunk(String chunk) {
            // After an overflow abort, saving is null, so the page's remaining chunks are dropped.
            if (saving == null) return;
            // Base64 length bound for the 40 MB output limit
            if (saving.length() + chunk.length() > 55924069) { result(false, "El archivo de salida supera 40 MB."); clearSave(); return; }
            saving.append(chunk);
        }
        @JavascriptInterface public synchronized void finishSave() {
            if (saving == null) return;
            // The Base64 builder is released once decoded. pendingName stays set, so beginSave
            // keeps refusing until onActivityResult finishes or cancels the save.
            try { pendingSave = Base64.decode(saving.toString(), Base64.DEFAULT); saving = null;
                main.post(() -> { Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType(pendingMime); intent.putExtra(Intent.EXTRA_TITLE, pendingName); startActivityForResult(intent, SAVE); });
            } catch (Exception error) { result(false, "No se pudo preparar el guardado."); clearSave(); }
        }
        @JavascriptInterface public synchronized String readOpenChunk(int index) {
            // Each chunk is 131,072 characters, so index 2 starts at 262,144. A start at or past
            // the end returns an empty string, which marks the end.
            if (opened == null || index < 0) return ""; long start = index * 128L * 1024L; if (start >= opened.length()) return "";
            return opened.substring((int) start, Math.min(opened.length(), (int) start + 128 * 1024));
        }
        /**
         * Frees the Base64 copy once the page has read all it needs.
         */
        @JavascriptInterface public synchronized void releaseOpenFile() { opened = null; }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        // A cancelled pick reports only for saves, clearing the save under the lock. Cancelled
        // opens end silently.
        if (result != RESULT_OK || data == null || data.getData() == null) { if (request == SAVE) synchronized (files) { result(false, "Guardado cancelado."); clearSave(); } return; }
        Uri uri = data.getData();
        // The page is told the name and byte count, then pulls the Base64 text through
        // readOpenChunk. The error text from readLimited is shown to the user.
        if (request == OPEN) worker.submit(() -> { try { String name = readName(uri); byte[] bytes = readLimited(uri); opened = Base64.encodeToString(bytes, Base64.NO_WRAP);
                js("window.app&&app.nativeOpen(" + JSONObject.quote(name) + "," + bytes.length + ")"); } catch (Exception error) { js("window.app&&app.saveResult('archivo',false," + JSONObject.quote(error.getMessage() == null ? "Error al abrir el archivo." : error.getMessage()) + ")"); } });
        // Terrain files are read whole as UTF-8 text up to 200,000 bytes and passed in one quoted
        // string, not through chunks.
        if (request == OPEN_TERRAIN25) worker.submit(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new Exception("No se pudo abrir el archivo.");
                byte[] buffer = new byte[8 * 1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    if (output.size() + length > 200000) throw new Exception("El archivo supera 200 kB.");
                    output.write(buffer, 0, length);
                }
                js("window.terrainFileResult25&&window.terrainFileResult25(" +
                    JSONObject.quote(output.toString("UTF-8")) + ",null)");
            } catch (Exception error) {
                js("window.terrainFileResult25&&window.terrainFileResult25(null," +
                    JSONObject.quote(error.getMessage() == null ? "No se pudo leer el archivo." : error.getMessage()) + ")");
            }
        });
        // bytes is captured here because clearSave in the finally block nulls pendingSave. Mode
        // "wt" truncates the target, so writing over a longer existing file leaves none of its old
        // bytes behind. The result is sent only once the target is closed, and together with
        // clearSave under the bridge's lock, so a save that the page begins on it is not refused.
        if (request == SAVE) { byte[] bytes = pendingSave; worker.submit(() -> { String failure = null; try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { if (out == null || bytes == null) throw new Exception("No se pudo guardar."); out.write(bytes); out.flush(); } catch (Exception error) { failure = "No se pudo guardar el archivo. Conserva la copia local y vuelve a intentarlo."; } finally { synchronized (files) { result(failure == null, failure == null ? "" : failure); clearSave(); } } }); }
    }

    @Override public void onBackPressed() {
        // evaluateJavascript returns a JSON-encoded result, so only the string true means the page
        // handled Back. Anything else, including a page without app, asks whether to exit.
        web.evaluateJavascript("window.app?app.backNative():false", value -> { if (!"true".equals(value)) new AlertDialog.Builder(this)
            .setTitle("Salir de ZENRIVIO").setMessage("La sesión se conserva automáticamente en este dispositivo. Guarda un .esq para tener una copia aparte.")
            .setPositiveButton("Salir", (dialog, which) -> finish()).setNegativeButton("Continuar", null).show(); });
    }
    /**
     * Pausing the WebView stops its timers and media while the activity is hidden.
     */
    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * Nulling web makes posted js calls no-ops. shutdown lets already queued worker tasks finish
     * but accepts no new ones.
     */
    @Override protected void onDestroy() { if (web != null) { web.removeJavascriptInterface("Android"); web.destroy(); web = null; } worker.shutdown(); super.onDestroy(); }
}
