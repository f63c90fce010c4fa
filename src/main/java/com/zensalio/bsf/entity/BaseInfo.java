/*
 * Generic response envelope: ret holds RET_SUCCESS or RET_FAILED, errorCode and msg carry the
 * server's feedback, and data has type T.
 */
package com.zensalio.bsf.entity;

import java.io.Serializable;

/**
 * @Title: BaseInfo.java
 * @Description: 请求返回对象基类，使用泛型作为返回数据data字段的类型
 */
public class BaseInfo<T> implements Serializable {

    /**
     * A fixed value, so serialized instances keep loading while this number is unchanged.
     */
    private static final long serialVersionUID = -8483507976950007719L;

    /**
     * 请求成功
     */
    public static final int RET_SUCCESS = 0;
    /**
     * 请求失败
     */
    public static final int RET_FAILED = -1;

    /**
     * 接口调用结果数据，0-SUCCESS，-1-FAILED
     */
    public int ret;
    /**
     * 错误码
     */
    public String errorCode;
    /**
     * 接口返回提示信息内容
     */
    public String msg;
    /**
     * 接口返回内容
     */
    public T data;

}
