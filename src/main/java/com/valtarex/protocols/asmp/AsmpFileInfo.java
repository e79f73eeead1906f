package com.valtarex.protocols.asmp;

/**
 * The file an ASMP open-read or open-write is about: its name, type and size.
 * The size is filled in by openRead() from the server's reply.
 */
public class AsmpFileInfo
{
    private String filename;

    private int fileType;

    private long fileSize;

    /**
     * For a read, the size given here is replaced through setFileSize.
     */
    public AsmpFileInfo(String filename, int fileType, long fileSize)
    {
        this.filename = filename;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getFileType()
    {
        return fileType;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Only the size can change; the name and type are fixed at construction.
     */
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }
}
