package com.valtarex.protocols.asxr;

/**
 * The ID and name a device reports through ASXR, and whether it can be locked (its certificate is
 * not yet trusted).
 */
public class AsxrId
{
    private String id;
    private String name;
    /**
     * True when the device's certificate was not among the trusted certificates at the time getId
     * connected.
     */
    private boolean lockable;

    public AsxrId(String id, String name, boolean lockable)
    {
        this.id = id;
        this.name = name;
        this.lockable = lockable;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isLockable()
    {
        return lockable;
    }
}
