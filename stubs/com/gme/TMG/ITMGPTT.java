/*
 * Stand-in for the voice engine's voice messages and their server (see ITMGContext). There is no
 * microphone or speaker: a recording is silence, 16-bit mono PCM at 16 kHz, as long as the
 * recording ran; the server keeps uploaded files in memory under new file ids, and its
 * speech-to-text hears no words in them.
 */
package com.gme.TMG;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ITMGPTT {
    public static final int ERR_STATE = 4097;
    public static final int ERR_FILE = 4098;
    public static final int ERR_AUTH = 4099;
    private static final int BYTES_PER_MS = 32;
    private final ITMGContext context;
    private final Map<String, byte[]> server = new ConcurrentHashMap<>();
    private int maxMessageMs = 60000;
    private int micVolume = 100;
    private int speakerVolume = 100;
    private String recordPath;
    private long recordedMs;
    private long resumedAt;
    /** Set by ApplyPTTAuthbuffer and cleared by Uninit; the server refuses requests without it. */
    byte[] authBuffer;

    ITMGPTT(ITMGContext context) {
        this.context = context;
    }

    public int ApplyPTTAuthbuffer(byte[] authBuffer) {
        if (authBuffer == null || authBuffer.length == 0) {
            return ERR_STATE;
        }
        this.authBuffer = authBuffer;
        return 0;
    }

    public int SetMaxMessageLength(int msTime) {
        maxMessageMs = msTime;
        return 0;
    }

    /** The file is made at once; StopRecording fills it. */
    public synchronized int StartRecording(String filePath) {
        if (recordPath != null) {
            return ERR_STATE;
        }
        try {
            new FileOutputStream(filePath).close();
        } catch (IOException e) {
            return ERR_FILE;
        }
        recordPath = filePath;
        recordedMs = 0;
        resumedAt = SystemClock.elapsedRealtime();
        return 0;
    }

    public synchronized int PauseRecording() {
        if (recordPath == null || resumedAt == 0) {
            return ERR_STATE;
        }
        recordedMs += SystemClock.elapsedRealtime() - resumedAt;
        resumedAt = 0;
        return 0;
    }

    public synchronized int ResumeRecording() {
        if (recordPath == null || resumedAt != 0) {
            return ERR_STATE;
        }
        resumedAt = SystemClock.elapsedRealtime();
        return 0;
    }

    /** Queues the record-complete event: the file path, or an error when nothing was recording. */
    public synchronized int StopRecording() {
        if (recordPath == null) {
            queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_RECORD_COMPLETE, ERR_STATE, null, null, null);
            return ERR_STATE;
        }
        PauseRecording();
        String path = recordPath;
        recordPath = null;
        int result = 0;
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(new byte[(int) Math.min(recordedMs, maxMessageMs) * BYTES_PER_MS]);
        } catch (IOException e) {
            result = ERR_FILE;
        }
        queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_RECORD_COMPLETE, result, path, null, null);
        return result;
    }

    public synchronized int CancelRecording() {
        if (recordPath == null) {
            return ERR_STATE;
        }
        new File(recordPath).delete();
        recordPath = null;
        return 0;
    }

    /** The recording is silence. */
    public int GetMicLevel() {
        return 0;
    }

    /**
     * Here the volume is only stored and read back and changes no recording, unlike the engine,
     * where it sets the microphone's volume.
     */
    public int SetMicVolume(int volume) {
        micVolume = volume;
        return 0;
    }

    public int GetMicVolume() {
        return micVolume;
    }

    /** Playback is silence. */
    public int GetSpeakerLevel() {
        return 0;
    }

    public int SetSpeakerVolume(int volume) {
        speakerVolume = volume;
        return 0;
    }

    public int GetSpeakerVolume() {
        return speakerVolume;
    }

    public int PlayRecordedFile(String filePath) {
        int result = new File(filePath).isFile() ? 0 : ERR_FILE;
        queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_PLAY_COMPLETE, result, filePath, null, null);
        return result;
    }

    /**
     * voiceType is ignored here, and the file plays as with the one-argument call; the engine's
     * own overload plays it with that voice-changing effect.
     */
    public int PlayRecordedFile(String filePath, int voiceType) {
        return PlayRecordedFile(filePath);
    }

    /**
     * This stops nothing and queues no event, unlike the engine's call, which stops a file that is
     * playing.
     */
    public int StopPlayFile() {
        return 0;
    }

    public int GetFileSize(String filePath) {
        return (int) new File(filePath).length();
    }

    public int GetVoiceFileDuration(String filePath) {
        return GetFileSize(filePath) / BYTES_PER_MS;
    }

    public int UploadRecordedFile(String filePath) {
        if (authBuffer == null) {
            queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_UPLOAD_COMPLETE, ERR_AUTH, filePath, null, null);
            return ERR_AUTH;
        }
        String fileId = UUID.randomUUID().toString();
        int result = ERR_FILE;
        try {
            server.put(fileId, Files.readAllBytes(new File(filePath).toPath()));
            result = 0;
        } catch (IOException e) {
            fileId = null;
        }
        queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_UPLOAD_COMPLETE, result, filePath, fileId, null);
        return result;
    }

    public int DownloadRecordedFile(String fileId, String downloadFilePath) {
        byte[] data = authBuffer == null ? null : server.get(fileId);
        int result = authBuffer == null ? ERR_AUTH : ERR_FILE;
        if (data != null) {
            try (OutputStream out = new FileOutputStream(downloadFilePath)) {
                out.write(data);
                result = 0;
            } catch (IOException e) {
                result = ERR_FILE;
            }
        }
        queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_DOWNLOAD_COMPLETE, result, downloadFilePath, fileId, null);
        return result;
    }

    /** A stored file transcribes to no words: there is no speech in silence. */
    public int SpeechToText(String fileId) {
        int result = authBuffer == null ? ERR_AUTH : server.containsKey(fileId) ? 0 : ERR_FILE;
        queue(ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_SPEECH2TEXT_COMPLETE, result, null, fileId, "");
        return result;
    }

    private void queue(ITMGContext.ITMG_MAIN_EVENT_TYPE type, int result, String filePath, String fileId, String text) {
        Intent data = new Intent();
        data.putExtra("result", result);
        data.putExtra("file_path", filePath);
        data.putExtra("file_id", fileId);
        data.putExtra("text", text);
        context.queue(type, data);
    }
}
