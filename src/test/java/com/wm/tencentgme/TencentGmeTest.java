/*
 * Exercises the TencentGme wrapper's voice calls under Robolectric. Each test starts from an
 * activity on which preperInit and initGme have already run, plus a shared callback that keeps the
 * last code and data. answer clears both and advances the main looper so results can reach that
 * callback. The tests cover repeated and invalid init, an upload started inside the init callback,
 * a full record, play, upload, download and transcribe round, and the data each failing step
 * reports.
 */
package com.wm.tencentgme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TencentGmeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final TencentGme gme = TencentGme.getInstance();
    private Activity activity;
    private int code;
    private String data;
    private final TencentGmeCallBack callBack = new TencentGmeCallBack() {
        @Override
        public void callBack(int c, String d) {
            code = c;
            data = d;
        }
    };

    @Before
    public void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gme.preperInit(activity);
        gme.initGme(activity, "1400000001", "10001", "sdk-key", "", callBack);
    }

    /** Lets the engine poll for a while, then tells what reached the callback. */
    private String answer() {
        // Integer.MIN_VALUE marks "no answer": a callback that never fires shows as that value
        // with null data, not a stale result.
        code = Integer.MIN_VALUE;
        data = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return code + " " + data;
    }

    @Test
    public void initIsAnsweredAsSuccessAgainAndRefusesAnEmptyAppid() {
        gme.initGme(activity, "1400000001", "10001", "sdk-key", "", callBack);
        // A repeated init is answered at once, on this thread and with no looper idling, as
        // success with an empty JSON object.
        assertEquals("0 {}", code + " " + data);
        gme.initGme(activity, "", "10001", "sdk-key", "", callBack);
        assertEquals("1004 Init error", code + " " + data);
    }

    @Test
    public void anUploadStartedFromTheInitCallbackIsAuthorised() throws Exception {
        String path = folder.newFile("voice.pcm").getPath();
        // The upload can answer 0 only if authorisation is already in place when the init callback
        // runs. In the engine classes here, an upload without an auth buffer answers an error
        // code.
        gme.unInitGme(activity);
        gme.initGme(activity, "1400000001", "10001", "sdk-key", "", new TencentGmeCallBack() {
            @Override
            public void callBack(int c, String d) {
                gme.UploadRecordedFile(activity, path, callBack);
            }
        });
        assertTrue(answer().startsWith("0 "));
    }

    @Test
    public void recordsPlaysUploadsDownloadsAndTranscribes() throws Exception {
        String path = folder.getRoot() + "/voice.pcm";
        gme.SetMicVolume(activity, 40);
        gme.SetSpeakerVolume(activity, 60);
        gme.StartRecording(activity, path);
        // This is 500 ms on Robolectric's clock, which SystemClock.elapsedRealtime also reads, so
        // the recording lasts exactly that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        gme.StopRecording(activity, callBack);
        assertEquals("0 " + path, answer());
        // At 32 bytes a millisecond, 500 ms of recording makes 500 × 32 = 16000 bytes, and the
        // duration is read back from that size.
        assertEquals(500, gme.GetVoiceFileDuration(activity, path));
        assertEquals(16000, gme.GetFileSize(activity, path));
        assertEquals(40, gme.GetMicVolume(activity));
        assertEquals(60, gme.GetSpeakerVolume(activity));

        gme.PlayRecordedFile(activity, path, callBack);
        assertEquals("0 success", answer());

        gme.UploadRecordedFile(activity, path, callBack);
        answer();
        // The file id is the one the server assigned in the upload answer; it is reused for the
        // download and the transcription.
        String fileId = new JSONObject(data).getString("file_id");
        assertEquals(path, new JSONObject(data).getString("file_path"));

        String copy = folder.getRoot() + "/copy.pcm";
        gme.DownloadRecordedFile(activity, fileId, copy, callBack);
        answer();
        assertEquals(copy, new JSONObject(data).getString("file_path"));
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(new File(copy).toPath()));

        gme.SpeechToText(activity, fileId, callBack);
        answer();
        assertEquals(fileId, new JSONObject(data).getString("file_id"));
        assertEquals("", new JSONObject(data).getString("text"));
    }

    @Test
    public void failuresReachTheCallbackWithTheirCode() {
        String missing = folder.getRoot() + "/missing.pcm";
        // Nothing is recording, so stopping fails, and its data is "error" in place of a path.
        gme.StopRecording(activity, callBack);
        assertFalse(answer().startsWith("0 "));
        assertEquals("error", data);

        // Starting creates the file at once and cancelling deletes it, so missing.pcm is absent
        // for the steps below.
        gme.StartRecording(activity, missing);
        gme.CancelRecording(activity);
        assertFalse(new File(missing).exists());

        gme.PlayRecordedFile(activity, missing, callBack);
        assertFalse(answer().startsWith("0 "));
        assertEquals("fail", data);
        gme.UploadRecordedFile(activity, missing, callBack);
        assertFalse(answer().startsWith("0 "));
        assertEquals("{}", data);
        gme.DownloadRecordedFile(activity, "no-such-id", missing, callBack);
        assertFalse(answer().startsWith("0 "));
        assertEquals("{}", data);
        gme.SpeechToText(activity, "no-such-id", callBack);
        assertFalse(answer().startsWith("0 "));
        assertEquals("{}", data);
    }
}
