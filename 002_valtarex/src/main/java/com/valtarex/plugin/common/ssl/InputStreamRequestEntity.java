package com.valtarex.plugin.common.ssl;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request body read from a stream, which cleanUp closes once the request is done.
 */
public class InputStreamRequestEntity extends org.apache.commons.httpclient.methods.InputStreamRequestEntity
{
    public InputStreamRequestEntity(InputStream content)
    {
        super(content);
    }

    public InputStreamRequestEntity(InputStream content, long contentLength)
    {
        super(content, contentLength);
    }

    public void cleanUp()
    {
        try {
            getContent().close();
        } catch (IOException ex) {
            // nothing more to release
        }
    }
}
