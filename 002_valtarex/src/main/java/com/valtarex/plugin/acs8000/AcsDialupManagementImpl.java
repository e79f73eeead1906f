package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;

/**
 * @see com.valtarex.dsview.external.nmmapi.DialupManagementInterface
 */
public class AcsDialupManagementImpl implements DialupManagementInterface
{
    private AcsAddOn m_acsAddOn;

    public AcsDialupManagementImpl(AcsAddOn acsAddOn)
    {
        m_acsAddOn = acsAddOn;
    }
}
