/*
 * Wraps a java.net.InetAddress and converts IPv4 addresses among three forms: dotted strings, byte
 * arrays, and unsigned 32-bit values held in a long. Instance methods read the wrapped address.
 * The static helpers pass string and byte inputs through getLong, do subnet arithmetic on the long
 * form, and turn the result back through the long constructor. Every parse or conversion failure
 * is reported as ExceptionInvalidArgument. The mask arithmetic assumes IPv4, since getLong yields
 * 0 for any other address type.
 */
package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress {
	private static final String TEXT;
	static
	{
		TEXT = unscramble(prepare(""));
	}
	
	private InetAddress address;
    public static boolean counting = false;
	
	/**
	 * InetAddress.getByName accepts both literals and host names, so a name may trigger a lookup.
	 * An unresolvable input surfaces as ExceptionInvalidArgument.
	 */
	public IpAddress( String address ) throws ExceptionInvalidArgument
	{
		try
		{
			this.address = InetAddress.getByName( address );
		}
		catch( UnknownHostException e )
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	/**
	 * getByAddress accepts only 4-byte or 16-byte arrays. Any other length throws
	 * UnknownHostException, which is rethrown here as ExceptionInvalidArgument.
	 */
	public IpAddress( byte[] address ) throws ExceptionInvalidArgument
	{
		try
		{
			this.address = InetAddress.getByAddress( address );
		}
		catch( UnknownHostException e )
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	/**
	 * Takes the low 32 bits as four big-endian bytes, so 0xC0A80001 becomes 192, 168, 0, 1, which
	 * is 192.168.0.1. The masks silently drop higher bits, so range checking is left to
	 * isValid(long).
	 */
	public IpAddress( long address ) throws ExceptionInvalidArgument
	{
		long b1 = ((address>>24) & 0xffL );
		long b2 = ((address>>16) & 0xffL );
		long b3 = ((address>>8) & 0xffL);
		long b4 = ((address>>0) & 0xffL);
		
		byte[] bytes = new byte[4];
		bytes[0] = (byte)b1;
		bytes[1] = (byte)b2;
		bytes[2] = (byte)b3;
		bytes[3] = (byte)b4;
		
		try
		{
			this.address = InetAddress.getByAddress( bytes );
		}
		catch( UnknownHostException e )
		{
			throw new ExceptionInvalidArgument();
		}

        if (counting) {
            MacAddress.c++;
        }
	}
	
	public InetAddress getInetAddress()
	{
		return address;
	}
	
	public String toString()
	{
		if (address.toString().startsWith(""))
		{
			return address.toString().substring(1);
		}
		return address.toString();
	}
	
	public boolean equals(Object other)
	{
		if (other instanceof IpAddress)
		{
			return address.equals(((IpAddress)other).getInetAddress());
		}
		return false;
	}
	
	public int hashCode()
	{
		return address.hashCode();
	}
	
	public String getString()
	{
		return this.toString();
	}
	
	public byte[] getBytes()
	{
		return address.getAddress();
	}
	
	/**
	 * Shifting a byte promotes it to a sign-extended int, and the long mask keeps only that byte's
	 * 8 bits. For example, byte -64 (192) << 24 masked with 0xff000000L gives 0xC0000000 rather
	 * than a negative value. Non-IPv4 addresses return 0.
	 */
	public long getLong()
	{
		if (address instanceof Inet4Address)
		{
			byte[] bytes = address.getAddress();
			long result = 0;
			result += (bytes[0] << 24 ) & 0xff000000L;
			result += (bytes[1] << 16 ) & 0xff0000L;
			result += (bytes[2] << 8) & 0xff00L;
			result += (bytes[3] << 0) & 0xffL;
			return result;
		}
		return 0;
	}
	
	public boolean isLoopbackAddress()
	{
		return address.isLoopbackAddress();
	}
	
	/**
	 * True when every byte is zero, as for 0.0.0.0.
	 */
	public boolean isZeroAddress()
	{
		byte[] bytes = address.getAddress();
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] != 0)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A byte of -1 is 0xFF, so this holds only for an all-ones address such as 255.255.255.255.
	 */
	public boolean isAll255Address()
	{
		byte[] bytes = address.getAddress();
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] != -1)
			{
				return false;
			}
		}
		return true;
	}
	
	public boolean isIPV4()
	{
		return address instanceof Inet4Address;
	}
	
	/**
	 * Works on the long forms of both addresses. A non-IPv4 mask has getLong 0, which yields
	 * network 0.0.0.0.
	 */
	public IpAddress getNetworkAddress(IpAddress mask) throws ExceptionInvalidArgument
	{
		return new IpAddress(getNetworkAddress(getLong(), mask.getLong()));
	}
	
	public IpAddress getBroadcastAddress(IpAddress mask) throws ExceptionInvalidArgument
	{
		return new IpAddress(getBroadcastAddress(getLong(), mask.getLong()));
	}
	
	/**
	 * Returns false instead of throwing when parsing fails. For an IPv4 result, the string must
	 * also pass three successive indexOf searches, each starting after the previous hit; any -1
	 * gives false.
	 */
	public static boolean isValid(String address)
	{
		try
		{
			IpAddress test = new IpAddress(address);
			InetAddress addr = test.getInetAddress();
			if (addr instanceof Inet4Address)
			{
				
				int firstDotIndex = address.indexOf("");
				if (firstDotIndex == -1)
				{
					return false;
				}
				int secondDotIndex = address.indexOf("", firstDotIndex + 1);
				if (secondDotIndex == -1)
				{
					return false;
				}
				int thirdDotIndex = address.indexOf("", secondDotIndex + 1);
				if (thirdDotIndex == -1)
				{
					return false;
				}
			}
			return true;
		}
		catch (ExceptionInvalidArgument e)
		{
			
		}
		return false;
	}
	
	public static boolean isValid(byte[] address)
	{
		try
		{
			new IpAddress(address);
			return true;
		}
		catch (ExceptionInvalidArgument e)
		{
			
		}
		return false;
	}
	
	/**
	 * The range of an unsigned 32-bit address: 0 through 4294967295.
	 */
	public static boolean isValid(long address)
	{
		return address >= 0 && address <= 0xFFFFFFFFL;
	}
	
	/**
	 * Wraps any failure, including one from toString, as ExceptionInvalidArgument.
	 */
	public static String getString(long address) throws ExceptionInvalidArgument
	{
		try
		{
			return (new IpAddress(address)).toString();
		}
		catch (Exception e)
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	public static String getString(byte[] address) throws ExceptionInvalidArgument
	{
		try
		{
			return (new IpAddress(address)).toString();
		}
		catch (Exception e)
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	public static byte[] getBytes(long address) throws ExceptionInvalidArgument
	{
		try
		{
			return (new IpAddress(address)).getInetAddress().getAddress();
		}
		catch (Exception e)
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	public static byte[] getBytes(String address) throws ExceptionInvalidArgument
	{
		try
		{
			return (new IpAddress(address)).getInetAddress().getAddress();
		}
		catch (Exception e)
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	/**
	 * A string that parses to a non-IPv4 address yields 0, not an error.
	 */
	public static long getLong(String address) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress test = new IpAddress(address);
			return test.getLong();
		}
		catch (Exception e)
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	public static long getLong(byte[] address) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress test = new IpAddress(address);
			return test.getLong();
		}
		catch (Exception e)
		{
			throw new ExceptionInvalidArgument();
		}
	}
	
	/**
	 * Unlike the long overloads, the string overloads skip the isValid range checks and rely on
	 * the long constructor to truncate.
	 */
	public static String getNetworkAddress(String address, String mask) throws ExceptionInvalidArgument
	{
		return getString(getLong(address) & getLong(mask));
	}
	
	public static String getHostAddress(String address, String mask) throws ExceptionInvalidArgument
	{
		return getString(getLong(address) & (0xFFFFFFFFL & ~getLong(mask)));
	}
	
	public static String getFirstAddressOnNetwork(String address, String mask) throws ExceptionInvalidArgument
	{
		return getString((getLong(address) & getLong(mask)) + 1);
	}
	
	/**
	 * Subtracts one from the broadcast address, so the same example gives 192.168.1.254.
	 */
	public static String getLastAddressOnNetwork(String address, String mask) throws ExceptionInvalidArgument
	{
		long addr = getLong(address);
		long msk = getLong(mask);
		return getString((addr & msk | 0xFFFFFFFFL & ~msk) - 1);
	}
	
	public static String getBroadcastAddress(String address, String mask) throws ExceptionInvalidArgument
	{
		long addr = getLong(address);
		long msk = getLong(mask);
		return getString(addr & msk | 0xFFFFFFFFL & ~msk);
	}
	
	/**
	 * Each long overload rejects address or mask values outside 0..0xFFFFFFFF before doing any
	 * arithmetic.
	 */
	public static long getNetworkAddress(long address, long mask) throws ExceptionInvalidArgument
	{
		if (!isValid(address))
		{
			throw new ExceptionInvalidArgument();
		}
		if (!isValid(mask))
		{
			throw new ExceptionInvalidArgument();
		}
		return address & mask;
	}
	
	public static long getHostAddress(long address, long mask) throws ExceptionInvalidArgument
	{
		if (!isValid(address))
		{
			throw new ExceptionInvalidArgument();
		}
		if (!isValid(mask))
		{
			throw new ExceptionInvalidArgument();
		}
		return address & 0xFFFFFFFFL & ~mask;
	}
	
	public static long getFirstAddressOnNetwork(long address, long mask) throws ExceptionInvalidArgument
	{
		if (!isValid(address))
		{
			throw new ExceptionInvalidArgument();
		}
		if (!isValid(mask))
		{
			throw new ExceptionInvalidArgument();
		}
		return (address & mask) + 1;
	}
	
	public static long getLastAddressOnNetwork(long address, long mask) throws ExceptionInvalidArgument
	{
		if (!isValid(address))
		{
			throw new ExceptionInvalidArgument();
		}
		if (!isValid(mask))
		{
			throw new ExceptionInvalidArgument();
		}
		// & binds tighter than |, so this is (address & mask) | (0xFFFFFFFFL & ~mask), the
		// broadcast address, minus one.
		return (address & mask | 0xFFFFFFFFL & ~mask) - 1;
	}
	
	public static long getBroadcastAddress(long address, long mask) throws ExceptionInvalidArgument
	{
		if (!isValid(address))
		{
			throw new ExceptionInvalidArgument();
		}
		if (!isValid(mask))
		{
			throw new ExceptionInvalidArgument();
		}
		return address & mask | 0xFFFFFFFFL & ~mask;
	}
	
	/**
	 * The byte-array overloads follow the string ones: convert with getLong, compute, then convert
	 * back with getBytes(long).
	 */
	public static byte[] getNetworkAddress(byte[] address, byte[] mask) throws ExceptionInvalidArgument
	{
		return getBytes(getLong(address) & getLong(mask));
	}
	
	public static byte[] getHostAddress(byte[] address, byte[] mask) throws ExceptionInvalidArgument
	{
		return getBytes(getLong(address) & (0xFFFFFFFFL & ~getLong(mask)));
	}
	
	public static byte[] getFirstAddressOnNetwork(byte[] address, byte[] mask) throws ExceptionInvalidArgument
	{
		return getBytes((getLong(address) & getLong(mask)) + 1);
	}
	
	public static byte[] getLastAddressOnNetwork(byte[] address, byte[] mask) throws ExceptionInvalidArgument
	{
		long addr = getLong(address);
		long msk = getLong(mask);
		return getBytes((addr & msk | 0xFFFFFFFFL & ~msk) - 1);
	}
	
	public static byte[] getBroadcastAddress(byte[] address, byte[] mask) throws ExceptionInvalidArgument
	{
		long addr = getLong(address);
		long msk = getLong(mask);
		return getBytes(addr & msk | 0xFFFFFFFFL & ~msk);
	}
	
    /**
     * Builds an address from TEXT through the string constructor and discards both the result and
     * any exception.
     */
    public static void main(String[] args)
    {
    	IpAddress test = null;
    	try
    	{
    		test = new IpAddress(TEXT);
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
	/**
	 * Copies the characters of init. A one-character input is first XORed with 64; longer inputs
	 * pass unchanged.
	 */
	private static char[] prepare(String init)
	{
		char[] inChars = init.toCharArray();
		
		if( inChars.length == 1 )
			inChars[0] ^= (char)64;
		
		return inChars;
	}
		
	/**
	 * XORs each character in place with one of five key values chosen by position modulo 5, then
	 * interns the resulting string.
	 */
	private static String unscramble(char[] scrambled)
	{
		final int len = scrambled.length;
		for( int i = 0; i < len; i++ )
		{
			char xor;
			
			switch( i % 5 )
			{
				case 0: xor = (char)18; break;
				case 1: xor = (char)26; break;
				case 2: xor = (char)'n'; break;
				case 3: xor = (char)64; break;
				default: xor = (char)64; break;
			}
			scrambled[i] ^= xor;
		}
		
		return new String( scrambled ).intern();
	}
}
