/*
 * Pins down the low-level rules the recognizer relies on, with no audio or network: SignUtil
 * hashing, RecognitionResponse.parse, FrameParser's checks, and how SdkRecognizer.onEvent turns
 * engine events into listener callbacks. setUp builds an SdkRecognizer through RecognizerFactory
 * and records each callback as one string of type, error, from, to, ASR text and translation. That
 * lets a whole sequence be compared in one assertEquals. Events are fed straight into onEvent on
 * the test thread, and tests clear recognizer.finished between finish events so each one is
 * handled afresh.
 */
package com.baidu.translate.asr.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.baidu.translate.asr.OnRecognizeListener;
import com.baidu.translate.asr.data.RecognitionResponse;
import com.baidu.translate.asr.data.RecognitionResult;
import com.baidu.translate.asr.sign.SignUtil;
import com.baidu.translate.asr.tts.FrameParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: the sign, the translation answer's parsing, the TTS frame layout, and
 * how SdkRecognizer turns the engine's events into callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizerRulesTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SdkRecognizer recognizer;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        EngineConfig config = new EngineConfig();
        config.appId = "app";
        config.secretKey = "key";
        // The cast holds because the factory returns an SdkRecognizer for this config.
        recognizer = (SdkRecognizer) RecognizerFactory.create(RuntimeEnvironment.getApplication(), config);
        recognizer.setRecognizeListener(new OnRecognizeListener() {
            @Override
            public void onRecognized(int type, RecognitionResult r) {
                calls.add(type + " " + r.getError() + " " + r.getFrom() + " " + r.getTo() + " " + r.getAsrResult()
                        + " " + r.getTransResult());
            }
        });
    }

    @After
    public void tearDown() {
        // Releases the recognizers the factory made, so the next test's create starts from
        // nothing.
        RecognizerFactory.releaseAll();
    }

    private void event(String name, String params, String data) {
        // Length is passed as 0 even when data is set; the third_result test still expects the
        // text to be parsed, so the whole array is read.
        recognizer.onEvent(name, params, data == null ? null : data.getBytes(UTF8), 0, 0);
    }

    @Test
    public void signIsLowercaseHexMd5OfUtf8() {
        // Lowercase 32-digit hex; the second case checks that Chinese text is hashed as UTF-8
        // bytes.
        assertEquals("f89f9594663708c1605f3d736d01d2d4", SignUtil.sign("2015063000000001apple143566028812345678"));
        assertEquals("7eca689f0d3389d9dea66ae112e5cfd7", SignUtil.sign("你好"));
    }

    @Test
    public void translationAnswerParsing() {
        // Pairs with empty src and dst are skipped and the kept lines are joined with newlines,
        // giving a\nc and b\nd.
        RecognitionResponse r = RecognitionResponse.parse(
                "{\"from\":\"en\",\"to\":\"zh\",\"trans_result\":[{\"src\":\"a\",\"dst\":\"b\"},{\"src\":\"\",\"dst\":\"\"},"
                        + "{\"src\":\"c\",\"dst\":\"d\"}]}");
        assertEquals("a\nc", r.asrResult);
        assertEquals("b\nd", r.transResult);
        // No trans_result gives an empty translation, not null.
        assertEquals("", RecognitionResponse.parse("{\"from\":\"en\"}").transResult);
        // error_code given as a string still parses to an int and takes precedence over asr_error;
        // errmsg supplies errorMsg.
        r = RecognitionResponse.parse("{\"error_code\":\"54001\",\"errmsg\":\"bad sign\",\"asr_error\":7}");
        assertEquals(54001, r.errorCode);
        assertEquals("bad sign", r.errorMsg);
        // errno is read when error_code is absent.
        assertEquals(3, RecognitionResponse.parse("{\"errno\":3}").errorCode);
        // asr_error alone sets the code and leaves asrResult null even though trans_result is
        // present.
        r = RecognitionResponse.parse("{\"asr_error\":7,\"trans_result\":[{\"src\":\"a\"}]}");
        assertEquals(7, r.errorCode);
        assertNull(r.asrResult);
        // Malformed or empty text returns null instead of throwing.
        assertNull(RecognitionResponse.parse("{oops"));
        assertNull(RecognitionResponse.parse(""));
    }

    @Test
    public void ttsFrameLayout() {
        byte[] json = "{\"aue\":3}".getBytes(UTF8);
        // Layout: a 2-byte little-endian JSON length, the JSON, a 4-byte little-endian payload
        // length, then the payload, here 2 + 9 + 4 + 5 = 20 bytes.
        ByteBuffer frame = ByteBuffer.allocate(2 + json.length + 4 + 5).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) json.length).put(json).putInt(5).put(new byte[5]);
        FrameParser parser = new FrameParser();
        assertEquals(0, parser.parseFrame(frame.array(), 0, frame.capacity()));
        // Eight bytes end inside the JSON, so the frame is incomplete: -1.
        assertEquals(-1, parser.parseFrame(java.util.Arrays.copyOf(frame.array(), 8), 0, 8));
        // Overwrites the opening brace, so the JSON fails to parse: -2.
        frame.put(2, (byte) 'x');
        assertEquals(-2, parser.parseFrame(frame.array(), 0, frame.capacity()));
    }

    @Test
    public void thirdResultIsDeliveredOrReportsItsError() {
        // Junk and a stray brace before the answer are skipped, and the translation JSON after
        // them is still delivered as a final result.
        event("asr.partial", "{\"result_type\":\"third_result\"}",
                "junk{x{\"from\":\"zh\",\"to\":\"en\",\"trans_result\":[{\"src\":\"你好\",\"dst\":\"Hello\"}]}");
        // A clean finish after a delivered result adds no callback.
        event("asr.finish", "{\"error\":0}", null);
        // A translation error in the body is passed through as 54003.
        event("asr.partial", "{\"result_type\":\"third_result\"}", "{\"error_code\":54003,\"error_msg\":\"limit\"}");
        // A third_result without data reports 600000.
        event("asr.partial", "{\"result_type\":\"third_result\"}", null);
        assertEquals("[0 0 zh en 你好 Hello, 0 54003 null null null null, 0 600000 null null null null]",
                calls.toString());
    }

    @Test
    public void finishWithoutResultIsAnError() {
        // Engine errors become 600000 plus sub_error when given, else plus error: 2001 gives
        // 602001 and 3 gives 600003. Error 0 or unparsable params with no result give 600000.
        event("asr.finish", "{\"error\":2,\"sub_error\":2001}", null);
        recognizer.finished = false;
        event("asr.finish", "{\"error\":3}", null);
        recognizer.finished = false;
        event("asr.finish", "{\"error\":0}", null);
        recognizer.finished = false;
        event("asr.finish", "not json", null);
        assertEquals("[0 602001 null null null null, 0 600003 null null null null, 0 600000 null null null null, "
                + "0 600000 null null null null]", calls.toString());
    }

    @Test
    public void partialTextOnlyWhenAskedFor() {
        // Dropped, because partialCallback is still off.
        event("asr.partial", "{\"result_type\":\"partial_result\",\"best_result\":\"he\"}", null);
        recognizer.config.partialCallback = true;
        event("asr.partial", "{\"result_type\":\"partial_result\",\"best_result\":\"hel\"}", null);
        // Empty text, an error, and a final_result all give no type 1 callback, so only hel is
        // delivered.
        event("asr.partial", "{\"result_type\":\"partial_result\",\"best_result\":\"\"}", null);
        event("asr.partial", "{\"result_type\":\"partial_result\",\"error\":3,\"best_result\":\"x\"}", null);
        event("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"hello\"}", null);
        assertEquals("[1 0 null null hel null]", calls.toString());
    }
}
