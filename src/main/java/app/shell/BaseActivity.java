package app.shell;

import androidx.fragment.app.FragmentActivity;

import services.AudioService;

public abstract class BaseActivity extends FragmentActivity {
    private AudioService audioService;

    public AudioService getAudioService() {
        if (audioService == null) {
            audioService = new AudioService();
        }
        return audioService;
    }
}
