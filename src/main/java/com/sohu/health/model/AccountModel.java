/*
 * Holds one account's login name, password, user id, token, avatar URL and account type.
 */
package com.sohu.health.model;

public class AccountModel {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ANONYMOUS = 2;

    public String mUserId;
    public String mToken;
    public String mAccount;
    public String mPassword;
    public String mAvatarUrl;
    /**
     * Holds TYPE_NORMAL or TYPE_ANONYMOUS. The five-argument constructor leaves it at 0, which
     * equals TYPE_NORMAL.
     */
    public int type;

    public AccountModel(String account, String password, String userId, String token, String avatarUrl) {
        mAccount = account;
        mPassword = password;
        mUserId = userId;
        mToken = token;
        mAvatarUrl = avatarUrl;
    }

    public AccountModel(String mAccount, String mPassword, String mUserId, String mToken, String avatarUrl, int type) {
        this.mAccount = mAccount;
        this.mPassword = mPassword;
        this.mUserId = mUserId;
        this.mToken = mToken;
        this.mAvatarUrl = avatarUrl;
        this.type = type;
    }
}
