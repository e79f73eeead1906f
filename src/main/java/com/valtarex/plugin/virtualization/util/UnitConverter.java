package com.valtarex.plugin.virtualization.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * This is a helper class that supports the unit conversion for memory values.
 */
public class UnitConverter {
    private String[] m_ByteUnits = null;
    private String m_szDays = "";
    private String m_szMinutes = "";
    private String m_szHours = "";
    private Locale m_Locale = null;

    /**
     * Unit labels are looked up once per locale, in KB-to-YB order; the index into m_ByteUnits is
     * the unit rank, starting at 0 for KB.
     */
    public UnitConverter(Locale locale) {
        m_Locale = locale;
        String[] byteUnits = {
                VirtualizationUtils.getResourceValue("virtual.plugin.Kilobyte.label", "KB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Megabyte.label", "MB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Gigabyte.label", "GB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Terrabyte.label", "TB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Pettabyte.label", "PB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Exabyte.label", "EB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Zettabyte.label", "ZB", locale),
                VirtualizationUtils.getResourceValue("virtual.plugin.Yottabyte.label", "YB", locale)
        };

        m_ByteUnits = byteUnits;
        m_szDays = VirtualizationUtils.getResourceValue("virtual.plugin.days", locale);
        m_szMinutes = VirtualizationUtils.getResourceValue("virtual.plugin.minutes", locale);
        m_szHours = VirtualizationUtils.getResourceValue("virtual.plugin.hours", locale);
    }

    public Locale getLocale() {
        return m_Locale;
    }

    public String getDays() {
        return m_szDays;
    }

    public String getMinutes() {
        return m_szMinutes;
    }

    public String getHours() {
        return m_szHours;
    }

    /**
     * This method is used to format the values. It starts with the Kilobytes and rolls the value over every 1024
     * to the next unit i.e it starts with KB and then rolls it over to MB and so on.
     *
     * @param sUnitValue unit value
     * @param bWithUnit  if bWithUnit is true the suffix KB,MB,GB... to be added
     * @return formatted string along with the unit type (KB, MB, ....)
     */
    public String convertToMemoryUnit(String sUnitValue, boolean bWithUnit) {
        if (VirtualizationUtils.isStringEmpty(sUnitValue)) {
            return ("0");
        }

        // The text is parsed as a float and the fraction dropped, so "1536.7" becomes 1536; a
        // value that does not parse throws here, outside the try block.
        long lUnitValue = Float.valueOf(sUnitValue).longValue();
        if (lUnitValue <= 0) {
            return ("0");
        }

        String finalValue   = "";
        int  uCount       = 0;
        double dKB           = 1024;

        try {
            double dValue = lUnitValue;

            while (dValue >= 1024) {
                dValue /= dKB;
                uCount++;
            }
            // The input is treated as bytes. Dividing until below 1024 counts steps from bytes,
            // and one is taken off because index 0 is already KB. For example, 1536 gives 1.5
            // after one step, and index 0 is KB, so the result is "1.5 KB". A value below 1024
            // takes no step and is still labelled KB.
            if (uCount != 0) {
                uCount--;
            }

            DecimalFormat format = new DecimalFormat("#.##");
            finalValue = format.format(dValue) + " " + (bWithUnit ? m_ByteUnits[uCount] : "");
        } catch (Exception exp) {
            // On failure the whole-number value is returned with the KB label.
            finalValue = lUnitValue + " " + (bWithUnit ? m_ByteUnits[0] : "");
            Trace.logError("MemoryUnitConverter::convertToMemoryUnit()", exp.getMessage());
        }

        return (finalValue);
    }

    /**
     * This method is used to format the values. It starts conversion with the value startUnit.
     *
     * @param sUnitValue unit value
     * @param iStartUnit the index of the unit from which the conversion has to start
     * @param bWithUnit  if bWithUnit is true the suffix KB,MB,GB... to be added
     * @return formatted string along with the unit type (KB, MB, ....)
     */
    public String convertToMemoryUnit(String sUnitValue, int iStartUnit, boolean bWithUnit) {
        if (VirtualizationUtils.isStringEmpty(sUnitValue)) {
            return ("0");
        }

        long lUnitValue = Float.valueOf(sUnitValue).longValue();
        if (lUnitValue <= 0) {
            return ("0");
        }

        String finalValue   = "";
        // Here the value is taken as already being in unit iStartUnit, where 0 is KB, 1 is MB and
        // so on, so each division moves up one from that unit. For example, 2048 with a start of 1
        // gives "2 GB". A start below 1 is treated as KB.
        int  uCount       = (iStartUnit >= 1) ? iStartUnit : 0;
        double dKB           = 1024;

        try {
            double dValue = lUnitValue;

            while (dValue >= 1024) {
                dValue /= dKB;
                uCount++;
            }

            DecimalFormat format = new DecimalFormat("#.##");
            finalValue = format.format(dValue) + " " + (bWithUnit ? m_ByteUnits[uCount] : "");
        } catch (Exception exp) {
            finalValue = lUnitValue + " " + (bWithUnit ? m_ByteUnits[0] : "");
            Trace.logError("MemoryUnitConverter::convertToMemoryUnit()", exp.getMessage());
        }

        return finalValue;
    }
}
