package com.valtarex.plugin.common.firmware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * PDU firmware comes as a package (a zip archive) holding the image, a ".bin" entry; the appliance
 * is sent the image alone.
 */
public class PduFirmware
{
    /**
     * Returns the first non-directory entry whose name ends in ".bin" in any case, read fully into
     * memory. The package stream is closed in every case, including when no image is found.
     */
    public static InputStream convertPkgToBin(InputStream pkg) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(pkg);
        try {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".bin")) {
                    ByteArrayOutputStream image = new ByteArrayOutputStream();
                    zip.transferTo(image);
                    return new ByteArrayInputStream(image.toByteArray());
                }
            }
        } finally {
            zip.close();
        }
        throw new IOException("the PDU firmware package holds no .bin image");
    }
}
