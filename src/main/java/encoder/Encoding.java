package encoder;

/**
 * How the output is encoded: the audio codec (null keeps the input's) and whether the input is
 * kept as a backup copy.
 */
public class Encoding {
    private String codec;
    private boolean makeBackup;

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public boolean isMakeBackup() {
        return makeBackup;
    }

    public void setMakeBackup(boolean makeBackup) {
        this.makeBackup = makeBackup;
    }
}
