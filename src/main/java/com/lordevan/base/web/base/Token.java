/*
 * Serializable holder for a client's identity and session data: user id, account code, the per-app
 * secretkey, the toker cookie value and its lifetime in seconds, exposed through plain getters and
 * setters with no checks.
 */
package com.lordevan.base.web.base;

import java.io.Serializable;

/**
 * 客户端令牌
 */
public class Token  implements Serializable {

    /**
     * 用户id
     */
    private String userid;
    /**
     * 用户帐号 userCode
     */
    private String userCode;

    /**
     * secretkey可以理解成mobileapp唯一标识，
     */
    private String secretkey;

    /**
     * toker是服务端在生存时给mobileapp使用的cookie
     */
    private String toker;


    /**
     * toker超时时间，秒数<br/>
     * 设置cookie的时候使用<br/>
     */
    private int maxAge;

    /**
     * GridView appends this value to SQL without quotes, so it must be numeric text.
     */
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }


    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getToker() {
        return toker;
    }

    public void setToker(String toker) {
        this.toker = toker;
    }

    public int getMaxAge() {
        return maxAge;
    }

    /**
     * maxAge is a primitive int, so it stays 0 until this setter is called.
     */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

}
