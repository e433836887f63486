// Stand-in for an ffmpeg library for Android, which can't be had here: runs the machine's
// ffmpeg program (Debian's "ffmpeg") with the given options and returns its exit code.
package ffmpeg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    /**
     * Runs ffmpeg with the options, split at spaces outside double quotes.
     */
    public static int execute(String options) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-loglevel");
        command.add("error");
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        for (char c : (options + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (arg.length() > 0)
                    command.add(arg.toString());
                arg.setLength(0);
            } else {
                arg.append(c);
            }
        }
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor();
        } catch (IOException e) {
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }
}
