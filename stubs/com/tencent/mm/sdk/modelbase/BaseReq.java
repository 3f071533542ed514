/*
 * Stand-in for the WeChat SDK's BaseReq (this old package is not served by any registry): a
 * request handed from WeChat to the app.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
