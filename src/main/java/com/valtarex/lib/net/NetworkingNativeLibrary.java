/*
 * Loads a native library once, during class initialization, through System.loadLibrary and logs
 * the outcome through Trace. The result is stored in m_isLibraryLoaded, which isLoaded reports. An
 * UnsatisfiedLinkError leaves the flag false instead of failing class loading.
 */
package com.valtarex.lib.net;

import com.valtarex.lib.debug.Trace;

public class NetworkingNativeLibrary
{
	public static final String TRACE_CTXT;
	public static final String NAME;
	protected static boolean m_isLibraryLoaded = false;
	
	static
	{
		TRACE_CTXT = unscramble( prepare( "" ) );
		NAME = unscramble( prepare( "" ) );
		
		try
		{
			System.loadLibrary( unscramble( prepare( "" ) ) );
			// The flag is set only after loadLibrary returns, so it never claims success for a
			// library that failed to load.
			m_isLibraryLoaded = true;
			Trace.logInfo( unscramble( prepare( "" ) ), unscramble( prepare( "" ) ) );
		}
		catch( UnsatisfiedLinkError e )
		{
			Trace.logError( unscramble( prepare( "" ) ), unscramble( prepare( "" ) ), e );
			m_isLibraryLoaded = false;
		}
	}
	
	public static boolean isLoaded()
	{
		return m_isLibraryLoaded;
	}
	
	/**
	 * Same scheme as IpAddress, but with key values 41 here and 32, 14, 56, 6, 41 in unscramble.
	 */
	private static char[] prepare(String init)
	{
		char[] inChars = init.toCharArray();
		
		if( inChars.length == 1 )
			inChars[0] ^= (char)41;
		
		return inChars;
	}
	
	private static String unscramble(char[] scrambled)
	{
		final int len = scrambled.length;
		for( int i = 0; i < len; i++ )
		{
			char xor;
			
			switch( i % 5 )
			{
				case 0: xor = (char)32; break;
				case 1: xor = (char)14; break;
				case 2: xor = (char)56; break;
				case 3: xor = (char)6; break;
				default: xor = (char)41; break;
			}
			
			scrambled[i] ^= xor;
		}
		
		return new String( scrambled ).intern();
	}
}
