package com.telmemex.assistant.mobile.market.web;

/**
 * 通过 addJavascriptInterface 交给页面的 Java 对象的标记接口
 */
public interface JavaScriptIFC {

}
