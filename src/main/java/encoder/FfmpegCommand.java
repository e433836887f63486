package encoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * The options of one ffmpeg run: input, output, title and the part to keep (start and end in
 * milliseconds, 0 meaning not set). Arguments holding spaces are put in double quotes.
 */
public class FfmpegCommand {
    private final Encoding encoding = new Encoding();
    private String input;
    private String output;
    private String title;
    private int start;
    private int end;
    private String command = "";

    public Encoding getEncoding() {
        return encoding;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * With a backup asked for, the input is first copied to "<input>.bak", and ffmpeg reads the
     * copy, so the output may replace the input.
     */
    public void build() {
        String source = input;
        if (encoding.isMakeBackup()) {
            source = input + ".bak";
            try {
                Files.copy(Paths.get(input), Paths.get(source), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                source = input;
            }
        }
        StringBuilder sb = new StringBuilder("-y -i ").append(quote(source));
        if (start > 0)
            sb.append(" -ss ").append(seconds(start));
        if (end > 0)
            sb.append(" -to ").append(seconds(end));
        if (title != null)
            sb.append(" -metadata ").append(quote("title=" + title));
        sb.append(" -c:a ").append(encoding.getCodec() != null ? encoding.getCodec() : "copy");
        sb.append(' ').append(quote(output));
        command = sb.toString();
    }

    public String getCommand() {
        return command;
    }

    private static String seconds(int ms) {
        return String.format(Locale.ROOT, "%.3f", ms / 1000.0);
    }

    private static String quote(String s) {
        return s.contains(" ") ? "\"" + s + "\"" : s;
    }
}
