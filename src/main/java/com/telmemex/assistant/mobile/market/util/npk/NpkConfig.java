package com.telmemex.assistant.mobile.market.util.npk;

import java.util.HashMap;
import java.util.Map;

/**
 * One package of an npk.xml: the folder in the npk, its apk, and where its other files go.
 */
public class NpkConfig {
    public String dirName;
    public String apkName;
    // 源文件名 -> 目标路径
    public Map<String, String> fileMap = new HashMap<String, String>();
}
