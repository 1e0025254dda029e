/*
 * Tests checkRelease24 against UpdatesServer, which starts once for the class as a separate Java
 * process serving target/updates. Each check writes or deletes updates.json, calls the bridge with
 * a request id, settles the worker and the looper, and returns the last script. That script must
 * echo the id with either the published JSON or one fixed error object.
 */
package com.zenrivio.bix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** checkRelease24 against the stand-in updates server in stubs/, reached through the test JVM's settings (pom.xml). */
public class ReleaseCheckTest extends BridgeTest {
    private static final File FOLDER = new File("target/updates");
    private static final String ID = "1765000000000_k3x9";
    private static Process server;

    @BeforeClass public static void startServer() throws Exception {
        FOLDER.mkdirs();
        // The server gets the test JVM's trustStore path and password as its keystore, so one file
        // serves both ends of the TLS link.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdatesServer.java", FOLDER.getPath(),
            System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reading one line waits for the Serving line printed after start, so no test runs before
        // the server listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    private String check(String id, String published) throws Exception {
        File file = new File(FOLDER, "updates.json");
        // null deletes the file, so the server answers 404.
        if (published == null) file.delete(); else Files.write(file.toPath(), published.getBytes(UTF_8));
        call("checkRelease24", id);
        settle();
        return js();
    }

    private static String answer(String result) {
        return "window.zenrivioReleaseResult24&&window.zenrivioReleaseResult24(\"" + ID + "\"," + result + ")";
    }

    @Test public void publishedVersionsComeBackWithTheRequestId() throws Exception {
        assertEquals(answer("{\"version\":\"1.4.2\"}"), check(ID, "{\"version\":\"1.4.2\"}"));
        assertEquals(answer("{\"version\":\"2.0.0-alpha3\"}"), check(ID, "{\"version\":\"2.0.0-alpha3\"}"));
    }

    @Test public void badVersionMissingFileAndLargeBodyGiveTheError() throws Exception {
        String error = answer("{\"error\":\"No se pudo conectar. Revisa Internet, fecha y hora del dispositivo, o abre las descargas oficiales.\"}");
        // A two-part version, a 404 and a body past 4096 characters all give the same error.
        assertEquals(error, check(ID, "{\"version\":\"1.4\"}"));
        assertEquals(error, check(ID, null));
        assertEquals(error, check(ID, "{\"version\":\"1.4.2\",\"notas\":\"" + "x".repeat(4096) + "\"}"));
    }

    @Test public void requestIdOfAnotherFormGetsNoAnswer() throws Exception {
        // An id that differs only in letter case gets no callback at all, so no script was
        // evaluated.
        assertNull(check("1765000000000_K3X9", "{\"version\":\"1.4.2\"}"));
    }
}
