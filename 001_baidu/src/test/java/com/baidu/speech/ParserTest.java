/*
 * Checks how Parser sorts JSON answers into result types. A partial res_type gives a
 * RunningResult, while a final or absent res_type gives a FinalResult. An empty item list gives
 * neither, and a nonzero err_no makes parse throw. Each test passes one literal string to the
 * shared parser and inspects the returned type and its item lists.
 */
package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the server's answers and the offline decoder's JSON are classified.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * One Parser serves every test. JUnit builds a new test instance for each test method, so no
     * parser state carries from one test to the next.
     */
    private final Parser parser = new Parser();

    @Test
    public void resTypeTellsRunningFromFinal() throws Exception {
        Results.Result running = parser.parse("{\"err_no\":0,\"res_type\":\"partial\",\"content\":{\"item\":[\"a\",\"b\"]}}");
        assertTrue(running instanceof Results.RunningResult);
        assertEquals(Arrays.asList("a", "b"), ((Results.RunningResult) running).resultForSdk1X);
        // The converted object must carry the same items, in the same order, under the
        // results_recognition key.
        assertEquals(Arrays.asList("a", "b"), Parser.convertToBundler(running).getStringArrayList("results_recognition"));

        Results.Result fin = parser.parse("{\"err_no\":0,\"res_type\":\"final\",\"corpus_no\":5,\"content\":{\"item\":[\"c\"]}}");
        assertTrue(fin instanceof Results.FinalResult);
        assertEquals(Arrays.asList("c"), ((Results.FinalResult) fin).getResultForSdk1x());
    }

    @Test
    public void offlineResultWithoutResTypeIsFinal() throws Exception {
        assertTrue(parser.parse("{\"content\":{\"item\":[\"open\"]}}") instanceof Results.FinalResult);
    }

    @Test
    public void answerWithoutItemsIsNeitherRunningNorFinal() throws Exception {
        Results.Result r = parser.parse("{\"err_no\":0,\"res_type\":\"final\",\"content\":{\"item\":[]}}");
        // An answer with no items is still returned rather than thrown, but as a plain Result.
        assertFalse(r instanceof Results.FinalResult || r instanceof Results.RunningResult);
    }

    @Test
    public void serverErrorIsThrownWithItsReason() throws Exception {
        try {
            parser.parse("{\"err_no\":-3001,\"err_msg\":\"bad params\"}");
            fail();
        } catch (Exception e) {
            // The message is split on commas, and one piece must equal "reason: -3001" exactly.
            // The err_no must therefore appear as its own comma-separated field, with no extra
            // spaces around it.
            assertTrue(e.getMessage(), Arrays.asList(e.getMessage().split(",")).contains("reason: -3001"));
        }
    }
}
