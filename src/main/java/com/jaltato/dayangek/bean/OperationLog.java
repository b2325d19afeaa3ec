package com.jaltato.dayangek.bean;

/**
 * One entry of the operation log: who did it (user name, login id), what happened and when.
 */
public class OperationLog {

    private final String userName;
    private final String loginId;
    private final String content;
    private final long time;

    public OperationLog(String userName, String loginId, String content, long time) {
        this.userName = userName;
        this.loginId = loginId;
        this.content = content;
        this.time = time;
    }

    public String getUserName() {
        return userName;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
