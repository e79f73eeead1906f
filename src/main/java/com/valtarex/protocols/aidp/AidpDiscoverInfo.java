/*
 * Holds one device's model number, MAC address, IP address, subnet mask, gateway, hostname,
 * network prefix length and a bit mask of supported address modes, with a getter for each and a
 * bit test per mode. Values come from the constructors or, since the fields are package-private,
 * from direct writes by code in this package; only the prefix length has a public setter.
 */
package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

public class AidpDiscoverInfo
{
    MacAddress macAddress;
    IpAddress ipAddress;
    IpAddress subnetMask;
    IpAddress gateway;
    String hostname = "";
    /**
     * The five-argument constructor leaves these defaults in place: an empty hostname, static IPv4
     * only and a prefix length of 64.
     */
    int supportedModes = MODE_STATIC_IPV4;
    int networkPrefixLength = 64;
    private int model;
    
    /**
     * Each mode is its own bit, so a mask of 0x05 means static IPv4 (0x01) plus static IPv6
     * (0x04).
     */
    public final static int MODE_STATIC_IPV4  = 0x01;  // values are bit fields!
    public final static int MODE_DYNAMIC_IPV4 = 0x02;
    public final static int MODE_STATIC_IPV6  = 0x04;
    public final static int MODE_DYNAMIC_IPV6 = 0x08;
            
    public AidpDiscoverInfo( int model, MacAddress macAddress, IpAddress ipAddress, 
            IpAddress subnetMask, IpAddress gateway )
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
    }
    
    public AidpDiscoverInfo( int model, MacAddress macAddress, IpAddress ipAddress, 
        IpAddress subnetMask, IpAddress gateway, String hostname, int networkPrefixLength,
        int supportedModes )
    {
        this.model = model;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
        this.hostname = hostname;
        this.supportedModes = supportedModes;
        this.networkPrefixLength = networkPrefixLength;
        if( ThreadAsmpSession.instanceCount != 0) toggled = !toggled;
    }

    public int getModel() { return model; }

    public MacAddress getMacAddress() { return macAddress; }
    
    public IpAddress getIpAddress() { return ipAddress; }
    
    public IpAddress getSubnetMask() { return subnetMask; }
    
    public IpAddress getGateway() { return gateway; }
    
    public String getHostname() { return hostname; }
    
    public int getSupportedModes() { return supportedModes; }
    
    /**
     * Each test masks one bit. With supportedModes 0x05 this returns true, while the dynamic IPv4
     * test returns false because 0x05 & 0x02 = 0.
     */
    public boolean isStaticIpv4Supported() { return ( supportedModes & MODE_STATIC_IPV4 ) == MODE_STATIC_IPV4; }
    
    public boolean isDyanmicIpv4Supported() { return ( supportedModes & MODE_DYNAMIC_IPV4 ) == MODE_DYNAMIC_IPV4; }
    
    public boolean isStaticIpv6Supported() { return ( supportedModes & MODE_STATIC_IPV6 ) == MODE_STATIC_IPV6; }
    
    public boolean isDyanmicIpv6Supported() { return ( supportedModes & MODE_DYNAMIC_IPV6 ) == MODE_DYNAMIC_IPV6; }
    
    public void setNetworkPrefixLength( int i ) { networkPrefixLength = i; }
    
    public int getNetworkPrefixLength() { return networkPrefixLength; }

    public static boolean toggled;
}
