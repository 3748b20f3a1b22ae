/*
 * Holds no members; the private constructor keeps it from being instantiated.
 */
package com.baidu.speech.easr;

/**
 * Static counterparts of EasrJniInterface for the EasrFactory.makeEasrJni proxy. The interface
 * declares no methods, so there are none here.
 */
public class easrJni {

    private easrJni() {
    }
}
