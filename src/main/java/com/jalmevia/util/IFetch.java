/*
 * Control contract shared by the fetch threads: state flags plus one fetch call per index.
 */
package com.jalmevia.util;

public interface IFetch {
    /**
     * Equals Integer.MIN_VALUE, a negative value that no index takes.
     */
    public static final int STOP_FETCH_FLAG = 0x80000000;
    void pauseFetch();
    void resumeFetch();
    void startFetch();
    void stopFetch();
    boolean isPause();
    boolean isStop();
    boolean isSuspend();
    boolean fetch(int index);
}
