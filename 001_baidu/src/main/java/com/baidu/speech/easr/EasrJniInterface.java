package com.baidu.speech.easr;

/**
 * The interface behind EasrFactory.makeEasrJni. No caller invokes a method on it, so it declares
 * none.
 */
public interface EasrJniInterface {
}
