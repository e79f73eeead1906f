package com.valtarex.lib.net;

import com.valtarex.lib.debug.Trace;

import java.util.Arrays;

/**
 * Snapshot of one network interface as reported by nativeGetAll, which builds instances through
 * the private constructor. The address arrays may be null.
 */
public class InterfaceInfo
{
	private static final String[] TEXTS;
	static
	{
		String[] unscrambledArray = new String[4];
		unscrambledArray[0] = unscramble( prepare("") );
		unscrambledArray[1] = unscramble( prepare("") );
		unscrambledArray[2] = unscramble( prepare("") );
		unscrambledArray[3] = unscramble( prepare("") );
		TEXTS = unscrambledArray;
	}

	private static final boolean loaded;
	static
	{
		// Read once when the class loads. If the library did not load, every getAll call logs and
		// returns null for the life of the class.
		loaded = NetworkingNativeLibrary.isLoaded();
	}
	
	private InterfaceInfo( byte[] ip, byte[] broadcastIp, byte[] netmask,
			boolean up, boolean broadcastSupported, boolean loopbackRunning, boolean pointToPoint,
			boolean multicastSupported )
	{
		this.ip = ip;
		this.broadcastIp = broadcastIp;
		this.netmask = netmask;
		this.up = up;
		this.broadcastSupported = broadcastSupported;
		this.loopbackRunning = loopbackRunning;
		this.pointToPoint = pointToPoint;
		this.multicastSupported = multicastSupported;
	}
	
	/**
	 * @return an array representing the address, or null
	 */
	public byte[] getIp()
	{
		return ip;
	}
	
	/**
	 * @return an array representing the broadcast address, or null
	 */
	public byte[] getBroadcastIp()
	{
		return broadcastIp;
	}
	
	/**
	 * @return an array representing the netmask, or null
	 */
	public byte[] getNetmask()
	{
		return netmask;
	}
	
	/**
	 * @return true if the specified address is in the network associated with this info
	 */
	public boolean isInNetwork( byte[] address )
	{
		// A missing array or a length mismatch counts as outside the network rather than an error.
		// An IPv4 address is therefore never matched against a 16-byte interface.
		if( ip == null || netmask == null || address == null )
			return false;
		if( ip.length != netmask.length )
			return false;
		if( ip.length != address.length )
			return false;
		
		// OK, so we have arrays representing our network, our address
		// and the address we're checking.
		// See if they match.
		for( int i = 0; i < address.length; i++ )
		{
			// mask addresses using netmask, then compare bits
			if( (address[i] & netmask[i]) != (ip[i] & netmask[i]) )
				return false;
		}
		
		return true;
	}
	
	/**
	 * @return true if the interface is up
	 */
	public boolean isUp()
	{
		return up;
	}
	
	/**
	 * @return true if the loopback interface is running
	 */
	public boolean isLoopbackRunning()
	{
		return loopbackRunning;
	}
	
	/**
	 * @return true if the interface is a point-to-point interface
	 */
	public boolean isPointToPoint()
	{
		return pointToPoint;
	}
	
	/**
	 * @return true if the interface supports multicast
	 */
	public boolean isMulticastSupported()
	{
		return multicastSupported;
	}
	
	/**
	 * @return true if the interface supports broadcast
	 */
	public boolean isBroadcastSupported()
	{
		return broadcastSupported;
	}

	private static native InterfaceInfo[] nativeGetAll();

	/**
	 * Returns null, not an empty array, when the library is missing or the native call fails. Any
	 * Throwable, including link errors, is caught and logged.
	 */
	public static InterfaceInfo[] getAll()
	{
		if( loaded )
		{
			try
			{
				return nativeGetAll();
			}
			catch( Throwable e )
			{
				Trace.logError( TEXTS[3], TEXTS[1], e );
			}
		}
		else
		{
			Trace.logError( TEXTS[2], TEXTS[0] );
		}
		
		return null;
	}
	
	/**
	 * Returns the first interface whose address equals ip byte for byte, or null. A null ip never
	 * matches, and each call queries native code again.
	 */
	public static InterfaceInfo get( byte[] ip )
	{
		InterfaceInfo[] infos = getAll();
		
		if( infos == null )
			return null;
		
		for( int i = 0; i < infos.length; i++ )
		{
			InterfaceInfo info = infos[i];
			byte[] ipAddr = info.getIp();
			
			if( ipAddr == null || ip == null )
				continue;
			
			if( Arrays.equals( ip, ipAddr ) )
				return info;
		}
		
		return null;
	}
	
	private byte[] ip;
	private byte[] broadcastIp;
	private byte[] netmask;
	private boolean up;
	private boolean broadcastSupported;
	private boolean loopbackRunning;
	private boolean pointToPoint;
	private boolean multicastSupported;
	
	private static char[] prepare(String init)
	{
		char[] inChars = init.toCharArray();
		
		// Only a single-character input is masked here, with the index 4 value. Longer input
		// passes through unchanged.
		if( inChars.length == 1 )
			inChars[0] ^= (char)25;
		
		return inChars;
	}
	
	private static String unscramble(char[] scrambled)
	{
		final int len = scrambled.length;
		for( int i = 0; i < len; i++ )
		{
			char xor;
			
			// The mask cycles every five characters. For example, index 6 uses the index 1 value
			// 'P'.
			switch( i % 5 )
			{
				case 0: xor = (char)'m'; break;
				case 1: xor = (char)'P'; break;
				case 2: xor = (char)'Y'; break;
				case 3: xor = (char)'A'; break;
				default: xor = (char)25; break;
			}
			
			scrambled[i] ^= xor;
		}
		
		return new String( scrambled ).intern();
	}

}
