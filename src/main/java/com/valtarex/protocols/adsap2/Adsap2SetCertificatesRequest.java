/*
 * Builds and checks the message that carries two X.509 certificates and a private key, under
 * command id 1 and field ids 1, 2 and 3. createSetCertificatesRequest is the entry point: it
 * rejects any null input and wraps the three values in message fields, and the getters read them
 * back by the same ids. isValid requires all three fields to be present. isReplyValid accepts only
 * a reply with command id 129 that also reports itself valid, which is the id
 * Adsap2StatusReply.createSetCertificatesReply gives.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2SetCertificatesRequest extends Adsap2Message
{
	
	protected Adsap2SetCertificatesRequest(Vector<MessageField> fields) 
	{
		// The command id 1 is fixed here for every instance.
		super(1, fields);
	}
	
	public X509Certificate getDSViewSystemCertificate() throws ExceptionRequestFailed
	{
		// These field ids must match the ones used in createSetCertificatesRequest.
		return getFieldDataX509Cert(1);
	}
	
	public X509Certificate getApplianceCertificate() throws ExceptionRequestFailed
	{
		return getFieldDataX509Cert(2);
	}
	
	public PrivateKey getAppliancePrivateKey() throws ExceptionRequestFailed
	{
		return getFieldDataPrivateKey(3);
	}
	
	@Override
	public boolean isValid()
	{
		// A missing field is logged and makes the message invalid.
		if (	isFieldAvailable(1)
			&& 	isFieldAvailable(2)
			&& 	isFieldAvailable(3) 	)
			return true;
		Trace.logError(strings[1], strings[5]);
		return false;
	}
	
	@Override
	public boolean isReplyValid(Adsap2Message adsap2Message)
	{
		Trace.logInfo(strings[1], strings[0]);
		if( adsap2Message == null )
		{
			Trace.logError(strings[1], strings[3]);
			return false;
		}
		// Any reply id other than 129 is logged together with the id received.
		if (adsap2Message.getCommandId() != 129 )
		{
			Trace.logError(strings[1], strings[2] + adsap2Message.getCommandId() + "");
			return false;
		}
		
		// The last check is left to the reply's own isValid.
		return adsap2Message.isValid();
	}
	
	public static Adsap2SetCertificatesRequest createSetCertificatesRequest( X509Certificate dsViewSystemCertificate, X509Certificate applianceCertificate, PrivateKey appliancePrivateKey ) throws ExceptionRequestFailed 
	{
		// Checked before any field is created, so no partial field list is ever built. A null
		// input is logged and then throws.
		if( ( dsViewSystemCertificate == null ) || ( applianceCertificate == null ) || ( appliancePrivateKey == null ) )
		{
			Trace.logError(strings[1], strings[4]);
			throw new ExceptionRequestFailed();
		}
		
		Vector<MessageField> messageFields = new Vector<MessageField>();
		messageFields.add(MessageField.createMessageFieldX509Cert( 1,	dsViewSystemCertificate ));
		messageFields.add(MessageField.createMessageFieldX509Cert( 2, 		applianceCertificate ));
		messageFields.add(MessageField.createMessageFieldPrivateKey(3, appliancePrivateKey ));

		return new Adsap2SetCertificatesRequest(messageFields);
	}
	
	/**
	 * Copies the string. A one-char string is first XORed with 1.
	 */
	private static char[] xorToChars(String s) 
	{
		char aChars[] = s.toCharArray();
		if( aChars.length == 1 )
			aChars[0] = (char)( aChars[0] ^ 1 );
		return aChars;
	}
	
	/**
	 * XORs the log-text chars with a key that repeats every five positions, changing the array in
	 * place and returning an interned string.
	 */
	private static String xorDecode(char[] chars)
	{
		int xorKey = 0;
		for (int i=0, n=chars.length; i<n; i++) 
		{
			switch (i % 5) 
			{
			case 0:		xorKey = '~'; 		break;
			case 1:		xorKey = '\"'; 		break;
			case 2:		xorKey = ','; 		break;
			case 3:		xorKey = 'v'; 		break;
			case 4:		xorKey = '\1'; 		break;
			}
			chars[i] = (char)(chars[i] ^ xorKey);
		}
		return (new String(chars)).intern();
	}
	
	/**
	 * Log texts, filled at class initialisation and read by index 0 to 5.
	 */
	private static final String strings[] = 
	{	
		xorDecode( xorToChars("") ),
		xorDecode( xorToChars("") ),
		xorDecode( xorToChars("") ),
		xorDecode( xorToChars("") ),
		xorDecode( xorToChars("") ),
		xorDecode( xorToChars("") )
	};
	
}
