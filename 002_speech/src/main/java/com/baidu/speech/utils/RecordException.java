/*
 * IOException carrying an integer type, whose text getInfo looks up in AsrError.sErrorMap.
 */
package com.baidu.speech.utils;

import java.io.IOException;

public class RecordException extends IOException {
	private int mType;
	
	public RecordException(int type) {
		super();
		mType = type;
	}
	
	public String getInfo() {
		return AsrError.sErrorMap.get(mType);
	}
	
	public int getType() {
		return mType;
	}
	
}
