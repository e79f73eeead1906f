package com.valtarex.plugin.common.ssl;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request body read from a stream, which cleanUp closes once the request is done.
 */
public class InputStreamRequestEntity extends org.apache.commons.httpclient.methods.InputStreamRequestEntity
{
    /** kept apart: the entity drops its own reference once it has read the stream */
    private InputStream stream;

    public InputStreamRequestEntity(InputStream content)
    {
        super(content);
        stream = content;
    }

    public InputStreamRequestEntity(InputStream content, long contentLength)
    {
        super(content, contentLength);
        stream = content;
    }

    /**
     * Closes the stream handed to the constructor, whether or not the request was sent. A failure
     * to close is ignored, since nothing else is held.
     */
    public void cleanUp()
    {
        try {
            stream.close();
        } catch (IOException ex) {
            // nothing more to release
        }
    }
}
