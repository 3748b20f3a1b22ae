package com.baidu.translate.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.speech.Sessions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StandInServer;

/**
 * Plays the host's part for ExampleActivity under Robolectric: starts the stand-in server, feeds the
 * 16 kHz mono 16-bit PCM or WAV file named by the first argument to the microphone, presses start,
 * then stop once the audio is spoken, then play, and prints each line the Activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    public static void main(String[] args) {
        // The test reads the path back from this property, because JUnitCore passes no arguments
        // to the test class.
        System.setProperty("example.audio", args[0]);
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1); // the engine's threads would keep the JVM alive
    }

    private ExampleActivity activity;
    /**
     * How many of the Activity's lines watch has printed so far. It is kept across calls so that
     * each line is printed once.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.standard();
        byte[] pcm = pcm(Files.readAllBytes(Paths.get(System.getProperty("example.audio"))));
        Sessions.microphone(pcm);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Each time a player's media info is looked up, prints the server's latest log line
            // and reports a 1000 ms clip with no preparation delay.
            System.out.println("(MediaPlayer plays the file of " + server.log.get(server.log.size() - 1) + ")");
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        activity.start.performClick();
        // Listens for as long as the audio lasts plus 300 ms, computed as bytes / (RATE * 2 bytes
        // per sample). For example, 64000 bytes with a RATE of 16000 give 2000 ms, so watch runs
        // for 2300 ms.
        watch(pcm.length * 1000L / (Sessions.RATE * 2) + 300, null);
        activity.stop.performClick();
        // Waits at most 15 s for a final line and stops at the first line that starts with
        // "result: " or "error ".
        watch(15000, "result: |error ");
        activity.play.performClick();
        watch(2000, null);
        // Runs pause, stop and destroy, so onDestroy releases the client before the server is
        // stopped.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Idles the main looper and prints the Activity's new lines, for ms or until one starts with a prefix. */
    private void watch(long ms, String prefixes) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Splits the whole text again each round and prints only lines past shown. The
            // trailing newline adds no empty element, because split drops trailing empty strings.
            String[] lines = activity.text.getText().toString().split("\n");
            while (shown < lines.length) {
                String line = lines[shown++];
                System.out.println(line);
                // prefixes is used as a regular expression, so a "|" inside it separates
                // alternatives.
                if (prefixes != null && line.matches("(" + prefixes + ").*")) {
                    return;
                }
            }
            Thread.sleep(20);
        }
    }

    /** The samples of a WAV file's data chunk; any other file is taken as raw PCM. */
    static byte[] pcm(byte[] file) {
        Charset ascii = Charset.forName("US-ASCII");
        // A file shorter than 12 bytes, or one that does not start with RIFF, is returned
        // unchanged as raw PCM.
        if (file.length < 12 || !"RIFF".equals(new String(file, 0, 4, ascii))) {
            return file;
        }
        // Walks the chunks after the 12-byte RIFF header. Each chunk has a 4-byte id, a 4-byte
        // little-endian size, then its body padded to an even length.
        for (int i = 12; i + 8 <= file.length; ) {
            int size = ByteBuffer.wrap(file, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if ("data".equals(new String(file, i, 4, ascii))) {
                // The end is clamped to the file's length and computed in long to avoid int
                // overflow. For example, a data chunk at offset 36 with size 32000 in a 30044-byte
                // file yields bytes 44 through 30043.
                return Arrays.copyOfRange(file, i + 8, (int) Math.min(file.length, i + 8L + size));
            }
            // Skips the id, the size field, the body, and one pad byte when the size is odd. For
            // example, a chunk of size 25 advances the offset by 34.
            i += 8 + size + (size & 1);
        }
        // When no data chunk is found, the whole file, header included, is taken as samples.
        return file;
    }
}
