/*
 * Three result types that share the candidate list. The class shows the recognition state, and
 * Parser picks it. Both subclasses hand the same list to 1.x callers, FinalResult through a method
 * and RunningResult through a field.
 */
package com.baidu.speech;

import java.util.ArrayList;

/**
 * What Parser makes of a server answer. The candidate texts are best first.
 */
public class Results {

    /** An answer with no recognition text. */
    public static class Result {
        /**
         * Holds the very list given to the constructor, so later changes to that list show here.
         */
        final ArrayList<String> candidates;

        Result(ArrayList<String> candidates) {
            this.candidates = candidates;
        }
    }

    /** The answer to the last packet of a sentence. */
    public static class FinalResult extends Result {
        FinalResult(ArrayList<String> candidates) {
            super(candidates);
        }

        /** The candidate list, as the 1.x listener receives it. */
        public Object getResultForSdk1x() {
            return candidates;
        }
    }

    /** An intermediate answer while the sentence goes on. */
    public static class RunningResult extends Result {
        /** The candidate list, as the 1.x listener receives it. */
        public Object resultForSdk1X;

        RunningResult(ArrayList<String> candidates) {
            super(candidates);
            // This field and candidates refer to the same list.
            resultForSdk1X = candidates;
        }
    }
}
