package media;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.AppContext;
import ffmpeg.FFmpeg;

/**
 * Runs ffmpeg commands one after another in the background; the listener hears each result on
 * the main thread.
 */
public class AudioExporter {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface ExportListener {
        /**
         * returnCode is ffmpeg's exit code, 0 on success.
         */
        void onExportFinished(int returnCode);
    }

    public void execute(AppContext app, String options, ExportListener listener) {
        Handler main = new Handler(app.getMainLooper());
        executor.execute(() -> {
            int returnCode = FFmpeg.execute(options);
            if (listener != null)
                main.post(() -> listener.onExportFinished(returnCode));
        });
    }
}
