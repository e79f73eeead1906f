/*
 * Declares VPN certificate upload supported for every unit, while init does nothing and upload
 * returns a new empty map without reading the stream.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.server.model.Unit;
import com.valtarex.dsview.server.model.User;
import com.valtarex.dsview.server.service.nmm.Nmm;
import com.valtarex.dsview.server.service.nmm.NmmOperationException;
import com.valtarex.dsview.server.service.nmm.VPNCertificateUploadFeatureInterface;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class AcsVPNCertificateUploadFeatureimpl implements
		VPNCertificateUploadFeatureInterface {
	public static final String FEATURE_NAME = "VPNCertificateUpload";
	
	public void init(Nmm nmm, Element interfaceElement)
			throws ExceptionRequestFailed {
	}
	
	/**
	 * Returns true whatever unit is passed.
	 */
	public boolean isUploadSupported(Unit unit) {
		return true;
	}

	public Map upload(Unit unit, User user, InputStream is)
			throws NmmOperationException {
		final Map retmap = new HashMap();
		// A new empty map on every call, regardless of unit, user or stream.
		return retmap;
	}

}
