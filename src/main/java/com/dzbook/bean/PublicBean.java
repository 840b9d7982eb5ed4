package com.dzbook.bean;

/**
 * The status part of each server answer: "0" is success.
 */
public class PublicBean {
    public String status;

    /**
     * Null when the answer's publicBean has no status.
     */
    public String getStatus() {
        return status;
    }
}
