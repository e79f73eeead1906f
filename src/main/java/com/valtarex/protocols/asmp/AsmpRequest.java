package com.valtarex.protocols.asmp;

/**
 * One ASMP frame: command id, sequence number and data. A request that is sent
 * waits on itself as monitor; when the reply with its sequence arrives,
 * setResponse() takes the reply's data and marks the request answered (state 2).
 */
class AsmpRequest
{
    static final int STATE_NEW = 0;

    /**
     * Only setResponse changes the state, moving it from 0 straight to 2.
     */
    static final int STATE_ANSWERED = 2;

    private byte[] data;

    private final int commandId;

    private final int sequence;

    private int state = STATE_NEW;

    AsmpRequest(byte[] data, int commandId, int sequence)
    {
        this.data = data;
        this.commandId = commandId;
        this.sequence = sequence;
    }

    byte[] getData()
    {
        return data;
    }

    int getCommandID()
    {
        return commandId;
    }

    int getSequence()
    {
        return sequence;
    }

    int getState()
    {
        return state;
    }

    /**
     * Replaces this frame's data with the reply's, so the payload that was sent is no longer
     * available.
     */
    void setResponse(AsmpRequest response)
    {
        data = response.getData();
        state = STATE_ANSWERED;
    }
}
