/*
 * Drives MainActivity under Robolectric against a MockWebServer bound to the host and port of the
 * app's serverurl asset, so the app's real requests reach it. The dispatcher answers the
 * page-vars, download-url, hot manifest and one hot resource paths, and 404 otherwise. Each test
 * sets pageVars before launch to pick a branch: agree, refuse, rooted device, server error, failed
 * request, and forced, optional or closed app update. RootTools.suFolders is saved at construction
 * and restored after each test, because the rooted-device test points it at a temporary folder.
 */
package com.dratelix.slgxm;

import static com.dratelix.slgxm.Screen.nextDialog;
import static com.dratelix.slgxm.Screen.tap;
import static com.dratelix.slgxm.Screen.text;
import static com.dratelix.slgxm.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import com.dratelix.slgxm.util.WMWEBWMFileUtils;
import com.stericson.RootTools.RootTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final String[] suFolders = RootTools.suFolders;
    private String base;
    /**
     * The dispatcher reads this on each page-vars request, so an assignment before launch decides
     * the answer.
     */
    private MockResponse pageVars;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        // the server stands where the app's setting points
        base = WMWEBWMFileUtils.getServerUrl(RuntimeEnvironment.getApplication());
        URI uri = URI.create(base);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/mg/getPageVars")) {
                    return pageVars;
                } else if (path.equals("/mg/getDownloadUrl")) {
                    // The download URL points back at this server; the forced-update test compares
                    // it with the browser intent's data.
                    return new MockResponse().setBody("{\"code\":\"0\",\"download\":\"" + base + "/app.apk\"}");
                } else if (path.equals("/hot/res/zh_CN/config/manifest.txt")) {
                    // One manifest line whose hash never equals a real digest, so the hot update
                    // always fetches game.js, which the agree test then reads from the files
                    // folder.
                    return new MockResponse().setBody("res/zh_CN/game.js 0\n");
                } else if (path.equals("/hot/res/zh_CN/game.js")) {
                    return new MockResponse().setBody("game");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // The port comes from the asset, so start fails if another process already holds it.
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
        pageVars = pageVars("1.0.0.16", 0, 1);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        RootTools.suFolders = suFolders;
    }

    /**
     * Judging by the update tests below, a higher cacheVersion offers an app update,
     * isCloseForceUpdate 1 skips that offer, and isShowForceUpdateDialog 1 drops the cancel
     * button.
     */
    private MockResponse pageVars(String cacheVersion, int isCloseForceUpdate, int isShowForceUpdateDialog) throws Exception {
        JSONObject data = new JSONObject().put("cacheVersion", cacheVersion).put("forceUpdateTips", "请更新")
                .put("fileVersion", "").put("resHost", base + "/hot").put("sdk_gameUrl", base + "/")
                .put("autoUpdate", 1).put("isCloseForceUpdate", isCloseForceUpdate)
                .put("isShowForceUpdateDialog", isShowForceUpdateDialog);
        return new MockResponse().setBody(new JSONObject().put("code", 0).put("data", data).toString());
    }

    /** Launches the loading screen and answers the agreement with the given button. */
    private void launch(int agreementButton) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The agreement comes first, and only agreeing lets the app contact the server, as the
        // refuse test's zero requests show.
        tap(nextDialog(null), agreementButton);
    }

    private Intent waitForStart() throws Exception {
        // Peeking keeps the wait from consuming the intent that is returned next.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheVersionInTheBundledFont() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.localVersionTextView);
        assertEquals("客户端: 1.0.0.16", version.getText().toString());
        assertTrue(version.getTypeface() != Typeface.DEFAULT);
    }

    @Test
    public void agreeingAsksTheServerSavesTheVarsAndStartsTheGameAfterTheHotUpdate() throws Exception {
        launch(android.R.id.button1);
        Intent game = waitForStart();

        // takeRequest returns requests in arrival order, so the first must be the page-vars call.
        RecordedRequest request = server.takeRequest();
        assertEquals("/mg/getPageVars", request.getRequestUrl().encodedPath());
        for (String param : new String[]{"plat", "pack", "deviceid", "localVersion", "dev", "channelName", "childGameId"}) {
            assertTrue(param, request.getRequestUrl().queryParameter(param) != null);
        }
        assertEquals("1.0.0.16", request.getRequestUrl().queryParameter("localVersion"));
        assertEquals("official", request.getRequestUrl().queryParameter("channelName"));
        assertEquals(SLGGameActivity.class.getName(), game.getComponent().getClassName());
        JSONObject vars = new JSONObject(game.getStringExtra("jsVarsParams"));
        assertEquals(base + "/hot", vars.getString("resHost"));
        assertEquals("1.0.0.16", vars.getString("localVersion"));
        File saved = new File(activity.getFilesDir(), "assets/pagevars.json");
        // The saved pagevars.json must hold exactly the JSON handed to the game, compared as
        // strings.
        assertEquals(vars.toString(), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("game", new String(Files.readAllBytes(new File(activity.getFilesDir(), "assets/res/zh_CN/game.js").toPath())));
        // Starting the game also finishes the loading screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingStaysOnTheLoadingScreen() throws Exception {
        launch(android.R.id.button2);
        // With nothing to wait for, a fixed pause gives any stray request time to arrive before
        // counting.
        Thread.sleep(200);
        assertEquals(0, server.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRootedDeviceGetsTheTipsAndNoRequest() throws Exception {
        folder.newFile("su");
        // A file named su in the only searched folder makes the device count as rooted.
        RootTools.suFolders = new String[]{folder.getRoot().getPath()};
        launch(android.R.id.button1);
        assertTrue(text(nextDialog(null)).contains("Root"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aServerErrorShowsTheToastAndAnErrorDialogWhoseRefreshAsksAgain() throws Exception {
        // A 200 answer with a nonzero code is a server error, unlike the 500 below, which is a
        // failed request.
        pageVars = new MockResponse().setBody("{\"code\":1}");
        launch(android.R.id.button1);
        Dialog error = nextDialog(null);
        assertEquals("服务器配置错误", ShadowToast.getTextOfLatestToast());
        tap(error, android.R.id.button1);
        // Refresh sends the request again, and a second error dialog appears, two requests in all.
        nextDialog(error);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void aFailedRequestShowsTheErrorDialog() throws Exception {
        pageVars = new MockResponse().setResponseCode(500);
        launch(android.R.id.button1);
        assertTrue(text(nextDialog(null)).contains("连接服务器失败"));
    }

    @Test
    public void aForcedUpdateOffersNoCancelAndOpensTheDownloadUrl() throws Exception {
        pageVars = pageVars("1.0.0.17", 0, 1);
        launch(android.R.id.button1);
        Dialog tips = nextDialog(null);
        assertEquals("请更新", text(tips));
        // The missing button2 shows that a forced update offers no cancel.
        assertNull(tips.findViewById(android.R.id.button2));
        tap(tips, android.R.id.button1);
        Intent browser = waitForStart();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/app.apk", browser.getDataString());
    }

    @Test
    public void anOptionalUpdateCanBeCancelledIntoTheHotUpdate() throws Exception {
        pageVars = pageVars("1.0.0.17", 0, 0);
        launch(android.R.id.button1);
        // Cancelling the optional update moves on to the hot update and then the game.
        tap(nextDialog(null), android.R.id.button2);
        assertEquals(SLGGameActivity.class.getName(), waitForStart().getComponent().getClassName());
    }

    @Test
    public void closedForceUpdateGoesStraightToTheHotUpdate() throws Exception {
        pageVars = pageVars("1.0.0.17", 1, 1);
        launch(android.R.id.button1);
        assertEquals(SLGGameActivity.class.getName(), waitForStart().getComponent().getClassName());
    }

    @Test
    public void backIsHandedToTheSdk() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        // Back is passed on and ends with the loading screen finishing.
        assertTrue(activity.isFinishing());
    }
}
