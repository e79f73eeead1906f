/*
 * Holds a set of session attributes (user name, password, preemption, mode, expiration, role and a
 * list of address levels), either given directly or read from an X.509 certificate. The
 * certificate constructor takes the user name from the subject common name and every other
 * attribute from UTF extension values looked up by keys in the static strings table. Static
 * initialisation fills that table before any constructor or mode test reads it. The mode tests
 * compare the stored mode case-insensitively against entries of the same table, and each returns
 * false when no mode is set. The setters store references as given, without checks, so the
 * address-level array is shared with the caller.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class Adsap2SessionCertificate implements InterfaceAdsap2
{
	private String username ;
	private String password;
	private String preemption;
	private String mode;
	private String expiration;
	private String role;
	/**
	 * One entry per address-level extension read, in extension order; stays null when none was
	 * found.
	 */
	private String[] addressLevels;

	/**
	 * Every attribute starts null; callers fill them through the setters.
	 */
	public Adsap2SessionCertificate() 
	{
		this.username = null ;
		this.password = null;
		this.preemption = null;
		this.mode = null;
		this.expiration = null ;
		this.role = null;
		this.addressLevels = null;
	}
	
	/**
	 * If reading an extension throws IOException, the error is logged and that attribute and all
	 * later ones stay null, while attributes already read are kept.
	 */
	public Adsap2SessionCertificate(X509Certificate cert)
	{
		// Copied once into a local, so the whole loop below sees a single value of the shared
		// static flag.
		boolean breakAfterFirst = Adsap2Message.breakAfterFirst;
		this.username = null ;
		this.password = null;
		this.preemption = null;
		this.mode = null;
		this.expiration = null ;
		this.role = null;
		this.addressLevels = null;

		// Placed outside the try, so a failure while reading the extensions never discards the
		// user name.
		setUsername(PKIHelper.getCertificateSubjectCommonName(cert)); 
		
		try 
		{
			setPassword(PKIHelper.getCertificateExtensionUTFValue(cert, strings[6]));
			setPreemption(PKIHelper.getCertificateExtensionUTFValue(cert, strings[10]));
			setMode(PKIHelper.getCertificateExtensionUTFValue(cert, strings[5]));
			setExpiration(PKIHelper.getCertificateExtensionUTFValue(cert, strings[4]));
			setRole(PKIHelper.getCertificateExtensionUTFValue(cert, strings[7]));
			
			// Address level extensions are numbered from 128 upward, read until the first missing one
			List<String> addressLevelsList = new ArrayList<String>();
			int iLevel=0;
			// Each key is the base key in strings[9] followed by the number 128+iLevel, so at most
			// 128 levels are read, with suffixes 128 to 255.
			while(iLevel<128)
			{
				String addressLevel = PKIHelper.getCertificateExtensionUTFValue(cert, strings[9] + (128+iLevel));
				// Normally the first missing extension ends the list, so levels must be numbered
				// without gaps. When breakAfterFirst is set, only the first lookup is made, and
				// its result is stored even if it is null.
				if( addressLevel==null && !breakAfterFirst )
					break;
				addressLevelsList.add(addressLevel);
				iLevel ++;
				if (breakAfterFirst)
					break;
			}
			
			// An empty list leaves addressLevels null rather than setting a zero-length array.
			if( addressLevelsList.size() > 0 )
				setAddressLevels(addressLevelsList.toArray(new String[addressLevelsList.size()]));
		} 
		catch (IOException e) 
		{
			Trace.logError(strings[3], strings[8]);
		}
	}
	
	/**
	 * Every value passes through its setter unchanged, and the array is stored by reference.
	 */
	public Adsap2SessionCertificate(String username, String password, String preemption, String mode, String expiration, String role, String[] addressLevels)
	{
		this.username = null;
		this.password = null;
		this.preemption = null;
		this.mode = null;
		this.expiration = null;
		this.role = null;
		this.addressLevels = null;
		
		setUsername(username);
		setPassword(password);
		setPreemption(preemption);
		setMode(mode);
		setExpiration(expiration);
		setRole(role);
		setAddressLevels(addressLevels);
	}
	
	public String getUsername() 
	{
		return this.username;
	}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}
	
	public String getPassword() 
	{
		return this.password;
	}
	
	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public String getPreemption() 
	{
		return this.preemption;
	}
	
	public void setPreemption(String preemption) 
	{
		this.preemption = preemption ;
	}
	
	public String getMode() 
	{
		return this.mode;
	}
	
	/**
	 * True for any of four mode values in the table, matched ignoring case.
	 */
	public boolean isShareMode()
	{
		if( this.mode == null )
			return false;
		return  ( this.mode.equalsIgnoreCase(strings[11]) ||
				this.mode.equalsIgnoreCase(strings[14]) ||
				this.mode.equalsIgnoreCase(strings[13]) ||
				this.mode.equalsIgnoreCase(strings[12])
				);
	}

	/**
	 * True for either of two mode values in the table, matched ignoring case.
	 */
	public boolean isPreemptMode()
	{
		if( this.mode == null )
			return false;
		return  ( this.mode.equalsIgnoreCase(strings[0]) ||
				this.mode.equalsIgnoreCase(strings[1])
				);
	}
	
	/**
	 * This test and the ones after it each match a single table entry, ignoring case, and return
	 * false for a null mode.
	 */
	public boolean isNormalMode()
	{
		if( this.mode == null )
			return false;
		if( this.mode.equalsIgnoreCase(strings[2]) )
			return true;
		return false;
	}
	
	public boolean isScanMode()
	{
		if( this.mode == null )
			return false;
		if( this.mode.equalsIgnoreCase(strings[17]) )
			return true;
		return false;
	}
	
	public boolean isStealthMode()
	{
		if( this.mode == null )
			return false;
		if( this.mode.equalsIgnoreCase(strings[16]) )
			return true;
		return false;
	}
	
	public boolean isExclusiveMode()
	{
		if( this.mode == null )
			return false;
		if( this.mode.equalsIgnoreCase(strings[15]) )
			return true;
		return false;
	}
	
	public void setMode(String mode) 
	{
		this.mode = mode;
	}
	
	public String getExpiration() 
	{
		return this.expiration;
	}
	
	public void setExpiration(String expiration) 
	{
		this.expiration = expiration;
	}
	
	public String getRole() 
	{
		return this.role;
	}
	
	public void setRole(String role) 
	{
		this.role = role;
	}
	
	public String[] getAddressLevels() 
	{
		return this.addressLevels;
	}
	
	public void setAddressLevels(String[] addressLevels) 
	{
		this.addressLevels = addressLevels;
	}

	/**
	 * XORs each char with a key that repeats every five positions and returns the interned result.
	 * The passed array is changed in place.
	 */
	private static String decodeString(char[] chars)
	{
		int xorKey = 0;
		for (int i=0, n=chars.length; i<n; i++) 
		{
			switch (i % 5) 
			{
				case 0:		xorKey = 'S'; 		break;
				case 1:		xorKey = '2'; 		break;
				case 2:		xorKey = 'q';		break;
				case 3:		xorKey = '='; 		break;
				default:	xorKey = 'L'; 		break;
			}
			chars[i] = (char)(chars[i] ^ xorKey);
		}
		return (new String(chars)).intern();
	}
	
	/**
	 * Copies the source into a new array. A one-char source is first XORed with a fixed mask
	 * before decodeString runs on it.
	 */
	private static char[] prepareChars(String source) 
	{
		char adsapConvertChars[] = source.toCharArray();
		if( adsapConvertChars.length == 1 )
			adsapConvertChars[0] = (char)(adsapConvertChars[0] ^ ( 97 ^ 45 ) );
		return adsapConvertChars;
	}
	
	/**
	 * Filled during class initialisation. The indices used above (0 to 17) must stay within its 18
	 * entries.
	 */
	private static final String strings[] = 
	{
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) ),
		decodeString( prepareChars( "" ) )
	};
}
