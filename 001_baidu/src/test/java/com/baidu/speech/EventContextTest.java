package com.baidu.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * URI loading, JSON search and loudness, which the modules rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EventContextTest {

    private final EventContext context = new EventContext(RuntimeEnvironment.getApplication());

    @Test
    public void loadsPathsFileUrisAndClassPathResources() throws Exception {
        File f = Sessions.file("{\"grammar\":\"g\"}".getBytes("utf-8"));
        byte[] expected = "{\"grammar\":\"g\"}".getBytes("utf-8");
        assertArrayEquals(expected, context.loadBytesFromUri(f.getPath()));
        assertArrayEquals(expected, context.loadBytesFromUri("file://" + f.getPath()));
        assertEquals("sdk=35", new String(context.loadBytesFromUri("res://robolectric.properties"), "utf-8").trim());
        try {
            context.loadBytesFromUri("res://missing.txt");
            fail();
        } catch (IOException expectedError) {
            // a missing resource is an IOException, which AuthEasrHelper declares
        }
    }

    @Test
    public void loadsJsonAsTextOrBase64AndGivesNullForOtherContent() throws Exception {
        String json = "{\"slots\":{\"name\":[\"a\"]}}";
        File text = Sessions.file(json.getBytes("utf-8"));
        File base64 = Sessions.file(Base64.encode(json.getBytes("utf-8"), Base64.DEFAULT));
        assertEquals("a", context.loadJsonFromUri(text.getPath(), false, false)
                .getJSONObject("slots").getJSONArray("name").getString(0));
        // The third argument marks the content as Base64. A Base64 file parses only with it set,
        // and plain JSON read as Base64 gives null rather than throwing.
        assertEquals("a", context.loadJsonFromUri(base64.getPath(), false, true)
                .getJSONObject("slots").getJSONArray("name").getString(0));
        assertNull(context.loadJsonFromUri(text.getPath(), false, true));
        // Grammar text that is not JSON also gives null.
        assertNull(context.loadJsonFromUri(Sessions.file("<a> = b ;".getBytes()).getPath(), false, false));
    }

    @Test
    public void searchFindsTheFirstValueInNestedObjectsAndArrays() throws Exception {
        JSONObject root = new JSONObject("{\"a\":{\"b\":[1,{\"json_res\":\"x\"}]},\"c\":{\"json_res\":\"y\"}}");
        // The value in a's nested array is found before c's, and arrays inside arrays are searched
        // as well.
        assertEquals("x", context.searchItemFromJson(root, "json_res"));
        assertEquals("x", context.searchItemFromJson(new JSONObject("{\"a\":[[{\"json_res\":\"x\"}]]}"), "json_res"));
        assertNull(context.searchItemFromJson(root, "missing"));
    }

    @Test
    public void powerIsTheRmsOfLittleEndianSamples() {
        // Read little-endian, e8 03 is 1000 and 18 fc is -1000, so the root mean square is
        // sqrt((1000² + 1000²) / 2) = 1000.
        byte[] pcm = {(byte) 0xe8, 0x03, 0x18, (byte) 0xfc}; // 1000, -1000
        assertEquals(1000f, context.computePower(pcm, 4), 0.01f);
        // The second argument is the byte count; 80 zero bytes give exactly 0, not NaN.
        assertEquals(0f, context.computePower(new byte[80], 80), 0f);
    }
}
