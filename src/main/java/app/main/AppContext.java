package app.main;

import android.os.Bundle;
import android.widget.FrameLayout;

import app.reading.ReadingSession;
import app.shell.BaseActivity;
import audio.download.AudioEventListener;
import playback.AudioCommand;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity implements AudioEventListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.content + 1);
        setContentView(root);
    }

    /**
     * The file is one of the current chapter's resources, or else one at the root of the app's
     * files.
     */
    @Override
    public void playAudioFile(String file, AudioCommand.Completion completion) {
        ReadingSession session = ((app.AppContext) getApplication()).getReadingSession();
        String path = session.getResourcePath(file, session.getCurrentBook(), session.getCurrentChapter());
        getAudioService().play(path, completion);
    }
}
