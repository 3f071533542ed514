/*
 * Stand-in for the WeChat SDK's BaseResp (this old package is not served by any registry): the
 * answer WeChat hands back to the app.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
}
