/*
 * One process-wide instance holds two flags: whether the filter is wanted and whether init has
 * run. free clears only the second.
 */
package com.baidu.speech.utils.audioproc;

/**
 * The switch of the microphone high-pass filter.
 */
public class HPFManager {

    private static final HPFManager INSTANCE = new HPFManager();

    private boolean enableHpf;
    private boolean inited;

    public static HPFManager getInstance() {
        return INSTANCE;
    }

    public void setEnableHpf(boolean enable) {
        enableHpf = enable;
    }

    public void init() {
        inited = true;
    }

    public void free() {
        inited = false;
    }
}
