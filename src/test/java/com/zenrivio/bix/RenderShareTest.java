/*
 * Tests the render share: the page begins a share with its prompt, sends the PNG as Base64 chunks
 * and finishes. The activity then evaluates renderShareResult and starts either a chooser or a
 * direct send. assertShared follows the shared URI through RenderProvider to check its type and
 * bytes, and checks that the prompt is also on the clipboard.
 */
package com.zenrivio.bix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Base64;

import org.junit.Test;

public class RenderShareTest extends BridgeTest {
    /** A real 1×1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private static final String PROMPT = "Render fotorrealista del modelo";

    /**
     * Splitting at 40 characters, a multiple of 4, sends two chunks that each decode on their own.
     */
    private void share(String base64) throws Exception {
        assertTrue((Boolean) call("beginRenderShare", PROMPT));
        call("appendRenderShareChunk", base64.substring(0, 40));
        call("appendRenderShareChunk", base64.substring(40));
        call("finishRenderShare");
        settle();
    }

    private void assertShared(Intent share) throws Exception {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(PROMPT, share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.zenrivio.bix.render", image.getAuthority());
        // The resolver's getType reaches RenderProvider, which answers image/png for any URI.
        assertEquals("image/png", activity.getContentResolver().getType(image));
        assertArrayEquals(Base64.getDecoder().decode(PNG), read(image));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(PROMPT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void shareGoesThroughTheChooserWithoutChatGpt() throws Exception {
        share(PNG);
        // With no ChatGPT package installed, the send intent is wrapped in ACTION_CHOOSER.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertShared(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        assertEquals("window.app&&app.renderShareResult(true,\"Elige ChatGPT u otra app compatible. El prompt también está copiado.\")", js());
    }

    @Test public void shareGoesToChatGptWhenInstalled() throws Exception {
        PackageInfo chatGpt = new PackageInfo();
        chatGpt.packageName = "com.openai.chatgpt";
        chatGpt.applicationInfo = new ApplicationInfo();
        chatGpt.applicationInfo.packageName = chatGpt.packageName;
        // Registering a package named com.openai.chatgpt makes the activity address the send
        // intent to it directly.
        shadowOf(activity.getPackageManager()).installPackage(chatGpt);
        share(PNG);
        Intent share = next();
        assertEquals("com.openai.chatgpt", share.getPackage());
        assertShared(share);
        assertTrue(js().startsWith("window.app&&app.renderShareResult(true,\"ChatGPT abierto con la imagen."));
    }

    @Test public void shareRefusesASecondShareDataThatIsNoPngAndAChunkOverTheLimit() throws Exception {
        // Text that is not a PNG is refused after finish, with the message to save instead.
        share(Base64.getEncoder().encodeToString("esto no es una imagen PNG, solo texto plano".getBytes()));
        assertEquals("window.app&&app.renderShareResult(false,\"No se pudo compartir la imagen. Guarda el PNG y abre ChatGPT.\")", js());

        assertTrue((Boolean) call("beginRenderShare", PROMPT));
        assertFalse((Boolean) call("beginRenderShare", PROMPT));
        // One chunk of 24 MiB plus one character is refused at append time, before finish; idling
        // the main looper lets its result script run.
        call("appendRenderShareChunk", "A".repeat(24 * 1024 * 1024 + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.app&&app.renderShareResult(false,\"La imagen supera el límite de compartir. Guarda el PNG.\")", js());
        call("finishRenderShare");
        // finish after the refusal ends the share, so a new beginRenderShare is accepted.
        assertTrue((Boolean) call("beginRenderShare", PROMPT));
    }
}
