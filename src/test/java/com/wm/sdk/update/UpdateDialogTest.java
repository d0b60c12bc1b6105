/*
 * Runs UpdateDialog.checkUpdate end to end against a MockWebServer that answers from an in-memory
 * map of paths to bodies, with a temporary folder as the local resource directory. serve fills
 * that map and a manifest pairing each path with the MD5 of its body. update runs one update on a
 * fresh activity, waits until the listener answers, and returns how many requests that run made,
 * which the tests compare run against run.
 */
package com.wm.sdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.dratelix.slgxm.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /** What the server holds, by path. */
    private final Map<String, String> files = new HashMap<>();
    private String outcome;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath starts with a slash, which is cut here so "/a/one.js" matches the key
                // "a/one.js".
                String body = files.get(request.getPath().substring(1));
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void serve(String... pathsAndBodies) throws Exception {
        StringBuilder manifest = new StringBuilder();
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            files.put(pathsAndBodies[i], pathsAndBodies[i + 1]);
            // %032x keeps leading zeros: a BigInteger with signum 1 reads the 16 digest bytes as a
            // positive number, which formats to 32 hex digits even when the first byte is zero.
            // Each entry is "path hash" followed by an empty line.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(pathsAndBodies[i + 1].getBytes("UTF-8"));
            manifest.append(pathsAndBodies[i]).append(' ').append(String.format("%032x", new BigInteger(1, md5))).append("\n\n");
        }
        files.put("manifest.txt", manifest.toString());
    }

    /** Runs the update to its end and returns how many files it asked the server for. */
    private int update(boolean autoUpdate) throws Exception {
        // This is a difference because the server's count keeps running across every update in one
        // test.
        int before = server.getRequestCount();
        outcome = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String res = folder.getRoot() + "/";
        // server.url("") ends in a slash, which is stripped for the base URL, while res keeps its
        // trailing slash.
        new UpdateDialog(activity, "zh_CN").checkUpdate(server.url("/manifest.txt").toString(), res + "config/manifest.txt",
                server.url("").toString().replaceAll("/$", ""), res, "", autoUpdate, new UpdateDialog.OnUpdateListener() {
                    @Override
                    public void onSuccess() {
                        outcome = "success";
                    }

                    @Override
                    public void onFail() {
                        outcome = "fail";
                    }
                });
        Screen.waitFor(() -> outcome != null);
        return server.getRequestCount() - before;
    }

    private String local(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), "UTF-8");
    }

    @Test
    public void downloadsEveryFileFirstThenOnlyWhatChanged() throws Exception {
        serve("a/one.js", "one", "two.js", "two");
        // Three requests: the manifest and each of the two files.
        assertEquals(3, update(true));
        assertEquals("success", outcome);
        assertEquals("one", local("a/one.js"));
        assertEquals(files.get("manifest.txt"), local("config/manifest.txt"));

        serve("a/one.js", "one", "two.js", "two, changed");
        // Two requests: the manifest and two.js, whose hash changed. one.js matches the manifest
        // that the first run saved locally.
        assertEquals(2, update(true));
        assertEquals("success", outcome);
        assertEquals("two, changed", local("two.js"));
    }

    @Test
    public void aFileThatCannotBeHadFailsTheUpdate() throws Exception {
        serve("one.js", "one");
        files.remove("one.js");
        update(true);
        assertEquals("fail", outcome);
        assertFalse(new File(folder.getRoot(), "one.js").exists());
    }

    @Test
    public void withAutoUpdateOffNothingIsDownloaded() throws Exception {
        serve("one.js", "one");
        // With autoUpdate off, not even the manifest is requested, yet the listener still reports
        // success.
        assertEquals(0, update(false));
        assertEquals("success", outcome);
    }
}
