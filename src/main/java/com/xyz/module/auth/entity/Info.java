/*
 * A mutable bean whose fields are only stored and returned by their getters and setters, with no
 * checks, so an unset field reads as 0 or null.
 */
package com.xyz.module.auth.entity;

/**
 * The user shown on the info page.
 */
public class Info {
    private int level;
    private String userName;
    private String token;
    private String nickname;

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public String getNickname() { return nickname; }

    public void setNickname(String nickname) { this.nickname = nickname; }
}
