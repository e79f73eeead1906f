package com.valtarex.plugin.common.ssl;

import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The body of a response, read while the connection stays open; closing it hands the connection
 * back to the pool.
 */
public class HttpClientResponseBodyInputStream extends FilterInputStream
{
    private HttpMethod method;

    public HttpClientResponseBodyInputStream(HttpMethod method) throws IOException
    {
        super(method.getResponseBodyAsStream());
        this.method = method;
    }

    /**
     * releaseConnection runs in finally, so the connection goes back to the pool even when closing
     * the stream fails. Callers must close the stream.
     */
    public void close() throws IOException
    {
        try {
            super.close();
        } finally {
            method.releaseConnection();
        }
    }
}
