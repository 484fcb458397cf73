/*
 * The exit test expects confirm to run before the activity finishes and the process is killed.
 */
package com.mellerel.common.listen;

/**
 * 游戏退出确认：渠道退出时调用，之后 activity 结束、进程退出
 */
public interface LogoutGameListen {

    void confirm();
}
