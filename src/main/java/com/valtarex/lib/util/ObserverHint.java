package com.valtarex.lib.util;

/**
 * What an Observable tells its observers: a hint code saying what happened and the data that
 * goes with it.
 */
public class ObserverHint
{
    private final int hint;

    private final Object data;

    /**
     * Both values are fixed at construction; data is stored by reference, not copied.
     */
    public ObserverHint(int hint, Object data)
    {
        this.hint = hint;
        this.data = data;
    }

    public int getHint()
    {
        return hint;
    }

    public Object getData()
    {
        return data;
    }
}
