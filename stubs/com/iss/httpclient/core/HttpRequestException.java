package com.iss.httpclient.core;

/**
 * Stand-in for the iss HTTP library's error (no registry serves it): a request that could not
 * reach the server or was answered badly.
 */
public class HttpRequestException extends Exception {
    public HttpRequestException(String message) {
        super(message);
    }
}
