/*
 * Plain holder pairing a file's name and path with its size.
 */
package com.telmemex.assistant.mobile.market.bean;

// 包含路径和文件尺寸信息的文件对象
public class FileBean {
    public String name;
    public String path;
    public long size;
}
