/*
 * Holds one int, float or String value for an easr parameter setting; each constructor sets only
 * its own field and leaves the other two at their initial values.
 */
package com.baidu.speech.easr;

import com.baidu.voicerecognition.android.NoProGuard;

/**
 * easr领域，参数设置时，EasrParam的value封装。
 * 
 */
public class EASRParamObject implements NoProGuard {

    public int intValue = -1;
    public float floatValue = -1.0f;
    public String stringValue = "";

    public EASRParamObject(int intValue) {
        this.intValue = intValue;
    }

    public EASRParamObject(float floatValue) {
        this.floatValue = floatValue;
    }

    public EASRParamObject(String stringValue) {
        this.stringValue = stringValue;
    }
}
