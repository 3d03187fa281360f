/*
 * Maps server error codes to messages through one lazily created shared instance; getInstance
 * fills the map only when it first creates that instance.
 */
package com.sohu.health.base;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码接口类
 */
public class ErrorCode {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NOT_LOGIN = 80011;
    public static final int CODE_NOT_EXIST = 1;
    public static final String STR_DEFAULT_ERROR = "发生错误";

    private Map<Integer, String> mErrorHashMap;

    /**
     * Returns the map itself, so a caller's changes are seen by every later caller.
     */
    public Map<Integer, String> getmErrorHashMap() {
        return mErrorHashMap;
    }

    public ErrorCode() {
        mErrorHashMap = new HashMap<Integer, String>();
    }
    private static ErrorCode instance;

    /**
     * synchronized stops two threads from each building an instance; one made with the public
     * constructor has an empty map.
     */
    public static synchronized ErrorCode getInstance() {
        if (instance == null) {
            instance = new ErrorCode();

            //请求中
            instance.mErrorHashMap.put(80006, "参数错误");
            instance.mErrorHashMap.put(80005, "参数丢失");
            instance.mErrorHashMap.put(80009, "验证码错误");

            instance.mErrorHashMap.put(80010, "用户名或密码错误");
            instance.mErrorHashMap.put(80011, "未登录");
            instance.mErrorHashMap.put(80016, "该手机号已注册");

            //对话相关
            instance.mErrorHashMap.put(90011, "未关闭对话太多，请关闭一些对话后再提问");
            instance.mErrorHashMap.put(90013, "问题字数过多，请删减后再发送");


        }
        return instance;
    }

}
