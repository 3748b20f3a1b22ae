/*
 * Checks three audio helpers directly. Closing an older PlayCache must leave a newer one's written
 * audio readable. SigCommManager must find a frame number bit-coded into the low bits of PCM
 * samples. Util.concat must join byte arrays while skipping null pieces.
 */
package com.baidu.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pieces the echo canceller and the audio upload rest on: the played audio's cache, the frame
 * numbers tagged into the PCM, and joining byte pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPiecesTest {

    @Test
    public void closingAnOlderPlayCacheKeepsTheNewerOnesAudio() {
        new PlayCache(0).close();
        PlayCache older = new PlayCache(1000);
        PlayCache newer = new PlayCache(2000);
        byte[] played = new byte[640];
        Arrays.fill(played, (byte) 7);
        newer.write(played, 0, played.length);
        older.close();
        assertEquals(2100, PlayCache.getTime());
        assertArrayEquals(played, PlayCache.read(2100, 20));
        newer.close();
    }

    @Test
    public void frameNumberIsFoundInAnyBlockOfTheFrame() {
        // block 0 carries nothing; block 1 carries the header 32765 and then the frame number 1234
        short[] pcm = new short[64];
        // Bit k of each value goes into the low bit of one sample, least significant first.
        // Samples 32 to 47 carry the header and samples 48 to 63 the frame number.
        for (int k = 0; k < 16; k++) {
            pcm[32 + k] = (short) (32765 >> k & 1);
            pcm[48 + k] = (short) (1234 >> k & 1);
        }
        byte[] bytes = new byte[2 * pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            // Each sample is written low byte first.
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        assertEquals(1234, SigCommManager.getInstance().getFrameNum(bytes, 1));
    }

    @Test
    public void concatSkipsNullPieces() {
        byte[] a = {1};
        assertArrayEquals(new byte[] {1, 2}, Util.concat(a, null, new byte[] {2}));
        // A lone null piece leaves just a's bytes.
        assertArrayEquals(a, Util.concat(a, (byte[]) null));
    }
}
