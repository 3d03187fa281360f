/*
 * Plain data holder pairing a user id with nickname and avatar URL.
 */
package com.sohu.health.model;

/**
 * 用户信息
 */
public class userInfo {
    public String userId;
    public String nickName;
    public String avatarUrl;
}
