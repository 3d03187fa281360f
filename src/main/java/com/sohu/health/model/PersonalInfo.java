/*
 * Plain data holder for one person's profile: avatar, nickname, gender, age, area and activity
 * counts.
 */
package com.sohu.health.model;

/**
 * 每一个个人的信息
 */
public class PersonalInfo {
    public String avatarUrl;
    public String nickName;
    public int gender;
    public int age;
    public String area;
    public int thxNum;
    public int questionNum;
    public int answerNum;
    public int acceptNum;
}
