package com.dzbook.bean;

/**
 * A download: its address and the file it goes to.
 */
public class TaskInfo {
    public String url;
    public String path;

    /**
     * Takes the address first, then the file path; neither is checked.
     */
    public TaskInfo(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
