/*
 * Defaults the recognition config starts from. sInputUrl and productID are not final, so they can
 * change at run time; productID starts as the search product id.
 */
package com.baidu.voicerecognition.android;

/**
 * Server and product defaults of the recognition config.
 */
class Constants {

    static String sInputUrl = "http://vop.baidu.com/echo.fcgi";

    static final int PROTOCOL_VERSION_INPUT = 101;

    static int productID = Constants.PRODUCT_ID_OPEN_SDK_SEARCH;

    static final int PRODUCT_ID_OPEN_SDK_SEARCH = 1536;

    static final int PRODUCT_ID_OPEN_SDK_INPUT = 1537;
}
