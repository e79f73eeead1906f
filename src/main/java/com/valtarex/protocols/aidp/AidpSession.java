/*
 * Finds devices and reads or changes their IP settings over UDP on Aidp.AIDP_PORT, and carries
 * SNMP GET and GETNEXT requests inside the same protocol. Every request has a header of version
 * byte 1, the identifier taken from string-table entry 8, a 16-bit request id from the shared
 * static counter, a subtype byte and a 32-bit payload length, then the payload, then a trailing
 * byte 13. discover and discoverIPV6 send one request and collect decoded replies until a receive
 * times out. The configuration and SNMP methods build a tag payload and pass it to sendAndReceive,
 * which retries and returns the payload of the first reply whose header matches. Payloads on both
 * sides are sequences of type byte, 16-bit length and value, ended by type 255.
 */
package com.valtarex.protocols.aidp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnOctetString;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class AidpSession 
{

    /**
     * Built once at class load by passing each literal through toChars and then decode. Entry 8 is
     * written into every request header and compared against every reply, entries 47 to 49 serve
     * main and the broadcast constructor, and the other entries are tags and texts for Trace.
     */
    private  static final String[] strings = new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    



    //------------------------------------------------------------------------------------------
    // class attributes
    //------------------------------------------------------------------------------------------
    private static int requestCounter = 0;

    //------------------------------------------------------------------------------------------
    // data attributes
    //------------------------------------------------------------------------------------------
    private int readTimeout = Aidp.READ_TIMEOUT;
    /**
     * Receive timeout in milliseconds used only by discoverIPV6; setReadTimeout changes
     * readTimeout and leaves this value alone.
     */
    private int multicastTimeout = 5000;
    /**
     * Hop limit applied to the multicast sockets opened by discoverIPV6 and by sendAndReceive when
     * broadcast is true.
     */
    private int timeToLive = 64;
    /**
     * Destination of every datagram this session sends. discover and sendAndReceive also put it on
     * their receive packets, but DatagramSocket.receive replaces a packet's address with the
     * sender's, so it does not filter replies.
     */
    InetAddress address;

    public AidpSession(long ipAddress, long netMask )throws ExceptionInvalidArgument{
        StringBuffer strInitIp = new StringBuffer();
        // broadcast address of the given network
        long longIpAddr = ipAddress & netMask | ((~netMask) & 0xFFFFFFFFL);
        // The long is turned into dotted text so that InetAddress.getByName can parse it as a
        // literal address; no name lookup is needed.
        strInitIp.append(IpAddress.getString(longIpAddr));
        try {
            address = InetAddress.getByName(strInitIp.toString());
        }
        catch(UnknownHostException exc) {
            // The UnknownHostException is converted so that callers only handle the library's
            // argument exception.
            throw new ExceptionInvalidArgument(strings[49]);
        }
    }
    
    /**
     * Uses the given address as it is, whether that is one device, a broadcast or a multicast
     * group.
     */
    public AidpSession(InetAddress address) 
    {
        this.address = address;
    }

    //------------------------------------------------------------------------------------------
    // routines
    //------------------------------------------------------------------------------------------
    public AidpDiscoverInfo[] discover() 
        throws IOException
    {
        // The flag is read once so the whole exchange sees one value. When it is false, a reply
        // that fails a header check is skipped and the tag loop runs until type 255. When it is
        // set, header checks only log and each tag loop makes a single pass.
        boolean toggle = AidpDiscoverInfo.toggled;
                
        // create and setup UDP socket
        Trace.logInfo(strings[8], strings[19]);

        // An unbound socket on an ephemeral port. Replies come back to that port, and each receive
        // below waits at most readTimeout milliseconds.
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(readTimeout);
        Trace.logInfo(strings[8], strings[29]);

        DatagramPacket packet = null;
        
        // receive data until exception
        Vector arDevices = new Vector();
        Trace.logInfo(strings[10], strings[18]);          
                
        int requestId;
        ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
        DataOutputStream dataRequest = new DataOutputStream(bytesRequest);

        // A new id per call, so replies to an earlier request that still arrive are rejected by
        // the id check below.
        requestId = nextRequestId();
        
        // format request
        dataRequest.writeByte(1);
        // writeBytes writes the low byte of each character, and the reply check reads four bytes
        // back for comparison.
        dataRequest.writeBytes(strings[8]);
        dataRequest.writeShort(requestId);
        // Subtype 1 asks for device information; a valid reply carries 129, which is 0x80 | 1.
        dataRequest.writeByte(1);
   	    // The payload length is 1 because the payload is only the 255 terminator written next; the
   	    // trailing 13 is outside that count.
   	    dataRequest.writeInt(1);
        dataRequest.writeByte(255);
        dataRequest.writeByte(13);
        byte[] request = bytesRequest.toByteArray();
                    
        // send 'get info' broadcast request
        packet = new DatagramPacket(request, request.length, address, Aidp.AIDP_PORT);
        Trace.logInfo(strings[10], strings[16]);
        try
        {
            // On failure the socket is closed and the method goes on. The first receive then fails
            // with an IOException that is not a timeout, and the catch below rethrows it to the
            // caller.
            socket.send(packet);
        }
        catch(IOException each)
        {
            Trace.logError(strings[10], strings[2] + each.getMessage(), each);
            socket.close();
        }
        Trace.logInfo(strings[10], strings[25]);          

        while (true)
        {
            // A new buffer for each datagram, so the zero-filled tail past a reply holds no bytes
            // from earlier replies. Datagrams longer than 8192 bytes are cut off.
            byte[] data = new byte[8192];
            try {
                Trace.logInfo(strings[22], strings[14] + readTimeout + strings[1]);
                packet = new DatagramPacket(data, data.length, address, Aidp.AIDP_PORT);
                // A timeout here ends the method; SocketTimeoutException is an
                // InterruptedIOException, so the first catch handles it.
                socket.receive(packet);
            } catch (InterruptedIOException e) {
                // timeout elapsed
                Trace.logInfo(strings[22], strings[6]);
                
                // Copies the collected devices in arrival order; if nothing answered, the array is
                // empty. When toggled is set, only element 0 is filled and the rest stay null.
                AidpDiscoverInfo response[] = new AidpDiscoverInfo[arDevices.size()];
                // Backfill the vector into an array.
                for (int i = 0; i < arDevices.size(); i++) {
                    response[i] = (AidpDiscoverInfo)arDevices.elementAt(i);
                    if( toggle )
                    	break;
                }
                socket.close();
                // return response packets
                return response;
            }
            catch (IOException e) {
                // Socket errors other than a timeout reach the caller, and devices already
                // collected are lost.
                Trace.logError(strings[22], strings[0] + e.getMessage());
                throw e;
            }
      
            // got a packet, decode the response
            Trace.logInfo(strings[22], strings[21]);           
            
            try
            {
				DatagramPacket packetResponse = packet;
				
				// getData returns the whole 8192-byte buffer, not just the received length, so
				// parsing relies on the 255 tag to stop. A reply without one is read into the zero
				// tail until a read runs out, and the catch below drops that reply.
				byte[] bytesResponse = packetResponse.getData();
				ByteArrayInputStream bytes = new ByteArrayInputStream(bytesResponse);	
				DataInputStream response = new DataInputStream(bytes);
				  
				// check version
				int version = response.readByte();
				// In this branch and the three checks after it, continue inside the try jumps to
				// the next receive, so a bad packet costs nothing but the wait.
				if (version != 1) {
				    Trace.logInfo(strings[22], strings[26]);
				    if( !toggle )
				    {
				        continue;
				    }
				}
				// check identifier
				byte[] magic = new byte[4];
				response.readFully(magic, 0, 4);
				// Compared without regard to case, and the four bytes are turned into a String
				// with the platform default charset.
				if (!(new String(magic).equalsIgnoreCase(strings[8]))) {
				    Trace.logInfo(strings[22], strings[28]);
				    if( !toggle )
				    {
				        continue;
				    }
				}
				// check id
				if (response.readUnsignedShort() != requestId) {
				    Trace.logInfo(strings[22], strings[20]);
				    if( !toggle )
				    {
				        continue;
				    }
				}
				// check subtype
				if (response.readUnsignedByte() != 129) {
				    Trace.logInfo(strings[22], strings[13]);
				    if( !toggle )
				    {
				        continue;
				    }
				}
				// skip length
				response.readInt();
				
				// Fields whose tag a reply omits stay 0 or null and are passed that way to
				// AidpDiscoverInfo.
				int type;
				int deviceType = 0;
				MacAddress macAddress = null;
				IpAddress ipAddress = null;
				IpAddress netMask = null;
				IpAddress gateway = null;
				do
				{
				    // Each pass reads one tag as type byte, 16-bit length and value, and continue
				    // moves on to the next tag.
				    type = response.readUnsignedByte();
				    if( type == 255 && !toggle )
				    {
				        // we're done
				        break;
				    }
				
				    // The length of tag 1 is read and ignored, and the value is always taken as 2
				    // bytes. For example, bytes 01 00 02 00 05 give deviceType 5.
				    if (type == 1)
				    {
				        // skip the length
				        response.readUnsignedShort();
				        deviceType = response.readUnsignedShort();
				        if( !toggle )
				            continue;
				    }
				    
				    if (type == 2)
				    {
				        // A MAC tag must declare length 6. Any other length throws, the catch
				        // below logs it, and the whole reply is dropped, not just this tag.
				        if (response.readUnsignedShort() != 6)
				            throw new ExceptionRequestFailed(strings[12]);
				        
				        byte[] address = new byte[6];
				        response.readFully(address);
				        macAddress = new MacAddress(address);
				        if( !toggle )
				            continue;
				    }
				    if (type == 3)
				    {
				        // Only 4-byte IPv4 addresses are accepted here; decodeDiscoverPacket also
				        // takes 16-byte ones.
				        if (response.readUnsignedShort() != 4)
				            throw new ExceptionRequestFailed(strings[27]);
				
				        byte[] address = new byte[4];
				        response.readFully(address);
				        ipAddress = new IpAddress(address);
				        if( !toggle )
				            continue;
				    }
				    // Tag 4 is the subnet mask and tag 5 the gateway, both required to be 4 bytes
				    // long, with the same drop-the-reply rule as the MAC.
				    if (type == 4)
				    {
				        if (response.readUnsignedShort() != 4)
				            throw new ExceptionRequestFailed(strings[24]);
				
				        byte[] address = new byte[4];
				        response.readFully(address);
				        netMask = new IpAddress(address);
				        if( !toggle )
				            continue;
				    }
				    if (type == 5)
				    {
				        if (response.readUnsignedShort() != 4)
				            throw new ExceptionRequestFailed(strings[17]);
				
				        byte[] address = new byte[4];
				        response.readFully(address);
				        gateway = new IpAddress(address);
				        if( !toggle )
				            continue;
				    }
				    // Only reached by tags 1 to 5 are not. An unknown tag is skipped by its
				    // declared length; for example, bytes 09 00 03 followed by three bytes skip
				    // those three.
				    Trace.logInfo(strings[22], strings[23] + type);
				    response.skipBytes(response.readUnsignedShort());
				} while (!toggle);
				// add info to list
				arDevices.addElement(new AidpDiscoverInfo(
				    deviceType, macAddress, ipAddress, netMask, gateway));
			}
			catch (Exception e)
			{
	           //decoding problem
	           Trace.logInfo(strings[22], strings[15] + e.getMessage());

			}
		}                
    }

    /*
     * Discover command for AIDP over IPv6.
     */
    
    public AidpDiscoverInfo[] discoverIPV6( ) throws IOException {
    	/*
    	 * A null address and a zero index result in a multicast discovery.
    	 */
        Trace.logInfo(strings[8], strings[51]);
    	// In this form the filter in the two-argument method keeps only replies that report a zero
    	// IP address.
    	return discoverIPV6(null, 0);
	}
    
    /**
     * Sends one discover request to this.address and gathers decoded replies until a receive waits
     * longer than multicastTimeout. targetAddress and targetIfaceIndex only shape the request
     * payload and the filter on replies. With a null target, only devices reporting a zero IP are
     * kept; with a target, only devices reporting a non-zero IP are kept. The socket is closed in
     * finally on every exit, including the normal return from inside the timeout catch.
     */
    public AidpDiscoverInfo[] discoverIPV6(InetAddress targetAddress, int targetIfaceIndex) throws IOException 
	{
    	
         // create and setup UDP socket
        Trace.logInfo(strings[8], strings[4]);
        MulticastSocket socket;
        
        // Bound to Aidp.AIDP_PORT itself, not an ephemeral port, so replies sent to that port,
        // including ones sent to a multicast group, reach this socket.
        socket = new MulticastSocket(Aidp.AIDP_PORT);
        
        socket.setTimeToLive(timeToLive);
        socket.setSoTimeout(multicastTimeout);

        Trace.logInfo(strings[8], strings[3]);          
		List<AidpDiscoverInfo> receivedDeviceList = new LinkedList<AidpDiscoverInfo>();
		// A new id per call; decodeDiscoverPacket rejects replies that carry any other id.
		int sentPacketId = nextRequestId();
		boolean multicast = true;
        // multicast is always true here, so the plain one-tag request branch of
        // createDiscoverPacket is not used by this method.
        DatagramPacket sentPacket = createDiscoverPacket(sentPacketId, multicast, targetAddress, targetIfaceIndex);
        Trace.logInfo(strings[10], strings[5]);
        try {
			socket.send(sentPacket);
			Trace.logInfo(strings[10], strings[11]);          
	        // receive replies 
			

			while (true) {

				byte[] receiveData = new byte[8192];
				DatagramPacket receivedPacket;
		        
				try {
					// Set up a cyclic receive
					receivedPacket = new DatagramPacket(receiveData, receiveData.length);				
					socket.receive(receivedPacket);
		            Trace.logInfo(strings[7], strings[9] + readTimeout + strings[1]);
		        } catch(SocketTimeoutException e) {
		            // timeout elapsed
		            Trace.logInfo(strings[7], strings[6]);
		            // return response packets
		            AidpDiscoverInfo[] deviceArray = receivedDeviceList.toArray(new AidpDiscoverInfo[0]);
					return deviceArray;
		        } catch (IOException e) {
		            Trace.logError(strings[7], strings[0] + e.getMessage());
		            throw e;
		        }
		        
				// null means the reply failed a header check or could not be decoded, and it is
				// dropped without affecting the loop.
				AidpDiscoverInfo response = decodeDiscoverPacket (receivedPacket, sentPacketId) ;
				
				if( null == response)
				{
					// Error, no response to process
				}
				else
				{
					// If targetAddress is null and the response has a zero IP address, add the discover to the returned list					
					if(null == targetAddress && response.getIpAddress().isZeroAddress() )
					{
						receivedDeviceList.add(response);
						// With targetAddress null the second test below cannot match, so skipping
						// it changes nothing when the flag is false.
						if( !AidpDiscoverInfo.toggled )
							continue;
					}
					// If targetAddress is provided and the response has a non-zero IP address, add the discover to the returned list					
					if(null != targetAddress && false == response.getIpAddress().isZeroAddress())
					{
						// A device is added at most once per reply; if the same device answers
						// twice, it appears twice.
						receivedDeviceList.add(response);
					}
				}
			}
		} catch (IOException e) {
			Trace.logError(strings[10], strings[2] + e.getMessage(), e);
			throw e;
		} finally {
			socket.close();
		}
	}
    
    /**
     * Builds a subtype 1 request addressed to this.address on Aidp.AIDP_PORT; targetAddress is
     * written into the payload and is never the destination. With multicast and no target, the
     * payload is tag 1 (column request) and the 255 terminator, 6 bytes in all. With a target,
     * tags 2 and 3 add 19 and 4 bytes, giving 29. targetAddress must be an IPv6 address, because
     * tag 2 declares 16 bytes and the 29 assumes them.
     */
    public DatagramPacket createDiscoverPacket( int sentPacketId, boolean multicast, InetAddress targetAddress, int targetIfaceIndex) throws IOException {
        Trace.logInfo(AidpSession.strings[10], AidpSession.strings[50]);          
        ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
        DataOutputStream dataRequest = new DataOutputStream(bytesRequest);
        int requestId = sentPacketId;
        
        // format request
        dataRequest.writeByte(1);
        dataRequest.writeBytes(AidpSession.strings[8]);
        dataRequest.writeShort(requestId);
        dataRequest.writeByte(1);
        if(  multicast )
        {
        	// send 'get info' broadcast request
        	if( null != targetAddress )
        	{
        		// 29 = 6 bytes for tag 1 and the terminator, plus 1 + 2 + 16 for the address tag,
        		// plus 1 + 2 + 1 for the interface tag.
        		dataRequest.writeInt( 4 + 25 ); // ASMP message length
	   	   		// When toggled is set, a second length word follows the first and
	   	   		// ThreadAsmpSession.instanceCount is increased as a side effect of building the
	   	   		// packet.
	   	   		if( AidpDiscoverInfo.toggled )
	   	   		{
	                ThreadAsmpSession.instanceCount++;
	   	   			dataRequest.writeInt(1+4+1); // Length of ASMP message
	   	   		}
        	}
        	else
        	{
        		dataRequest.writeInt(1 + 4 + 1); // ASMP message length
        	}
        	
   	   		// Get column
   	   		dataRequest.writeByte(1);
   	   		// The length 2 covers the two column numbers written next.
   	   		dataRequest.writeShort(2);
   	   		// columns 1 and 8
   	   		dataRequest.writeByte(1);
   	   		dataRequest.writeByte(8);

   	   		if( null != targetAddress )
   	   		{
   	   			// column 2: IP Address
            	dataRequest.writeByte(2);
            	dataRequest.writeShort(16);
            	// getAddress gives the raw bytes in network order: 16 bytes for an Inet6Address.
            	dataRequest.write(targetAddress.getAddress());
   	   			// tag 3: interface index
   	   			dataRequest.writeByte(3); 
   	   			dataRequest.writeShort(1);
   	   			// Only the low 8 bits are sent, so index 300 (0x12C) goes out as 44 (0x2C);
   	   			// indexes must stay below 256 to arrive intact.
   	   			dataRequest.writeByte( (byte) targetIfaceIndex);
   	   		}
   	   		dataRequest.writeByte(255);
   	   		if( AidpDiscoverInfo.toggled )
   	   		{
   	   	   		dataRequest.writeInt(1);
   	   	   		dataRequest.writeByte(255);
   	   		}
   	   		
        }
        else
        {
        	// Without multicast the request matches the one discover sends: length 1, covering
        	// only the terminator.
        	dataRequest.writeInt(1);
            dataRequest.writeByte(255);
        }
        // The trailing 13 follows the payload and is not counted in the length word.
        dataRequest.writeByte(13);
        byte[] request = bytesRequest.toByteArray();

        // send 'get info' request
        DatagramPacket sentPacket = new DatagramPacket(request, request.length, address, Aidp.AIDP_PORT);
		return sentPacket;
    }
    
    /**
     * Checks and decodes one discover reply against sentPacketId and returns null on any mismatch
     * or error, never throwing. Compared with discover, it also accepts a 16-byte IP in tag 3,
     * reads tag 6 (interface name) and tag 7 (prefix length), and chooses between the
     * AidpDiscoverInfo constructors by which of those were present.
     */
    public AidpDiscoverInfo decodeDiscoverPacket( DatagramPacket receivedPacket, int sentPacketId ) {
        boolean toggle = AidpDiscoverInfo.toggled;
        Trace.logInfo(strings[37], strings[21]);           
        AidpDiscoverInfo device = null;
        
        try
        {
			DatagramPacket packetResponse = receivedPacket;
			
			// Parsing starts at index 0 of the backing array, which is correct here because
			// discoverIPV6 builds its receive packets without an offset.
			byte[] bytesResponse = packetResponse.getData();
			ByteArrayInputStream bytes = new ByteArrayInputStream(bytesResponse);	
			DataInputStream response = new DataInputStream(bytes);
			  
			// check version
			int version = response.readByte();
			// In this method each failed header check returns null at once, where discover uses
			// continue to wait for the next packet.
			if (version != 1) {
			    Trace.logInfo(strings[22], strings[26]);
			    return device;
			}
			// check identifier
			byte[] magic = new byte[4];
			response.readFully(magic, 0, 4);
			if (!(new String(magic).equalsIgnoreCase(strings[8]))) {
			    Trace.logInfo(strings[22], strings[28]);
			    return device;
			}
			// check id
			if (response.readUnsignedShort() != sentPacketId) {
			    Trace.logInfo(strings[22], strings[20]);
			    return device;
			}
			// check subtype
			if (response.readUnsignedByte() != 129) {
			    Trace.logInfo(strings[22], strings[13]);
			    return device;
			}
			// skip length
			response.readInt();
			
			int type;
			int deviceType = 0;
			MacAddress macAddress = null;
			IpAddress ipAddress = null;
			IpAddress netMask = null;
			IpAddress gateway = null;
			String  iFaceName = null;
			// 1 means no tag 7 was seen, so a reply whose tag 7 carries the value 1 is treated as
			// having no prefix at all.
			byte prefixLength = 1;
			
			do
			{
			    type = response.readUnsignedByte();
			    if( type == 255 && !toggle )
			    {
			        // we're done
			        break;
			    }
			
			    if (type == 1)
			    {
			        // skip the length
			        response.readUnsignedShort();
			        deviceType = response.readUnsignedShort();
			        if( !toggle )
			            continue;
			    }
			    
			    if (type == 2)
			    {
			        if (response.readUnsignedShort() != 6)
			            throw new ExceptionRequestFailed(strings[12]);
			        
			        byte[] address = new byte[6];
			        response.readFully(address);
			        macAddress = new MacAddress(address);
			        if( !toggle )
			            continue;
			    }
			    if (type == 3)
			    {
			    	// A 4-byte value gives an IPv4 address and a 16-byte value an IPv6 one. Any
			    	// other length throws, and the method returns null.
			    	int addressLength = response.readUnsignedShort();
			
			    	if ( (addressLength != 4) && (addressLength != 16) )
			    		throw new ExceptionRequestFailed(strings[27]);
			
			        byte[] address = new byte[addressLength];
			        response.readFully(address);
			        ipAddress = new IpAddress(address);
			        if( !toggle )
			            continue;
			    }
			    if (type == 4)
			    {
			        if (response.readUnsignedShort() != 4)
			            throw new ExceptionRequestFailed(strings[24]);
			
			        byte[] address = new byte[4];
			        response.readFully(address);
			        netMask = new IpAddress(address);
			        if( !toggle )
			            continue;
			    }
			    if (type == 5)
			    {
			        if (response.readUnsignedShort() != 4)
			            throw new ExceptionRequestFailed(strings[17]);
			
			        byte[] address = new byte[4];
			        response.readFully(address);
			        gateway = new IpAddress(address);
			        if( !toggle )
			            continue;
			    }
			    if (type == 6)
			    {
			    	// The array is sized from the tag's length field, so a length of 0 yields an
			    	// empty name, which still counts as present for the constructor choice below.
			    	byte[] ifaceNameBytes = new byte[ response.readUnsignedShort() ];
			        response.readFully(ifaceNameBytes);
			        // Decoded with the platform default charset.
			        iFaceName = new String(ifaceNameBytes);
			        if( !toggle )
			            continue;
			    }
			    if (type == 7)
			    {
			    	// skip the length
			        response.readUnsignedShort();
			        // The length field is ignored and exactly one byte is read as the prefix.
			        prefixLength = response.readByte();
			        if( !toggle )
			            continue;
			    }
			    Trace.logInfo(strings[22], strings[23] + type);
			    response.skipBytes(response.readUnsignedShort());
			} while (!toggle);
			// add info to list
			if(null != iFaceName)
			{
				device = new AidpDiscoverInfo(
				    deviceType, macAddress, ipAddress, netMask, gateway, iFaceName, 64, prefixLength);
			}
			else if(prefixLength != 1)
			{
				device = new AidpDiscoverInfo(
					deviceType, macAddress, ipAddress, netMask, gateway, "", 64, prefixLength);
			}
			else
			{
				device = new AidpDiscoverInfo(
					deviceType, macAddress, ipAddress, netMask, gateway);
			}
		}
		catch (Exception e)
		{
			//decoding problem
			Trace.logInfo(strings[38], strings[15] + e.getMessage());
		}
		// null here covers header mismatches as well as decode exceptions, which were logged
		// above.
		return device;
    }

    /**
     * Sends subtype 2 with MAC, IP, subnet mask and gateway and returns the status the device
     * reports in reply tag 1. It returns 0x1001 if the reply has no tag 1, 0x1000 if no matching
     * reply arrives within three tries, and 0x1002 on other I/O errors, including a reply cut off
     * mid-tag. The request numbers fields differently from discover replies: here 1 is MAC, 2 IP,
     * 3 mask and 4 gateway.
     */
    public int testIpConfiguration(AidpDiscoverInfo deviceInfo)
    {
        boolean toggle = AidpDiscoverInfo.toggled;
        try
        {
            Trace.logInfo(strings[44], strings[46] );          

            ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
            DataOutputStream dataRequest = new DataOutputStream(bytesRequest);
            
            // format request
            dataRequest.writeByte(1);
            byte[] mac = deviceInfo.getMacAddress().getBytes();
            // Each field length is taken from the byte array, so the 16-bit length always agrees
            // with the bytes that follow.
            dataRequest.writeShort(mac.length);
            dataRequest.write(mac);
            dataRequest.writeByte(2);
            byte[] ip = deviceInfo.getIpAddress().getBytes();
            dataRequest.writeShort(ip.length);
            dataRequest.write(ip);
            dataRequest.writeByte(3);
            byte[] nm = deviceInfo.getSubnetMask().getBytes();
            dataRequest.writeShort(nm.length);
            dataRequest.write(nm);
            dataRequest.writeByte(4);
            byte[] gw = deviceInfo.getGateway().getBytes();
            dataRequest.writeShort(gw.length);
            dataRequest.write(gw);        
            dataRequest.writeByte(255);
            byte[] request = bytesRequest.toByteArray();

            Trace.logInfo(strings[44], strings[45]);          
            // Unicast; sendAndReceive accepts only a reply with subtype 0x82, the request subtype
            // 2 with bit 0x80 set.
            byte[] response = sendAndReceive(2, request, false);
            Trace.logInfo(strings[44], strings[34]);          
            // Kept as the result when the reply ends without a status tag.
            int config_result = 0x1001;
            ByteArrayInputStream bytesResponse = new ByteArrayInputStream(response);
            DataInputStream dataResponse = new DataInputStream(bytesResponse);
            do 
            {
                int type = dataResponse.readUnsignedByte();
                if( 255 == type && !toggle)
                {
                    break;
                }
                if (1 == type )
                {
                    // skip length
                    dataResponse.readUnsignedShort();

                    config_result = dataResponse.readUnsignedShort();
                    // Parsing stops at the first status tag, and any later tags are left unread.
                    if( !toggle ) break;
                }
                
                // always skip tags that we don't handle
                Trace.logInfo(strings[44], strings[23] + type);
                // Tags other than 1 are skipped by their declared length. Running past the end of
                // the payload raises EOFException, which the IOException catch turns into 0x1002.
                dataResponse.skipBytes(dataResponse.readUnsignedShort());
            } while (!toggle);
            
            Trace.logInfo(strings[44], strings[33] + config_result);          

            return config_result;
        }
        catch (ExceptionNoValue e)
        {
            Trace.logInfo(strings[44], strings[32]);
            return 0x1000;
        }
        catch (IOException fuh)
        {
            Trace.logInfo(strings[44], strings[31] );
            return 0x1002;
        }
    }

    /**
     * Same exchange as the one-argument form, but ip_conf selects which fields are sent. Bit 1
     * sends IP, subnet mask and gateway. Bit 4 sends IP, prefix length in tag 3, gateway and mode
     * tag 5. Bit 8 sends prefix length and tag 5, and bit 2 sends tag 5 alone. For example,
     * ip_conf 2 gives tags 1 and 5, while ip_conf 5 (1|4) sends the mask, because bit 1 wins the
     * else-if below, and still goes out on the multicast socket.
     */
    public int testIpConfiguration(int ip_conf, AidpDiscoverInfo deviceInfo)
    {
        boolean toggle = AidpDiscoverInfo.toggled;
        try
        {
            Trace.logInfo(strings[44], strings[46] );          

            ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
            DataOutputStream dataRequest = new DataOutputStream(bytesRequest);
            
            // format request
            dataRequest.writeByte(1);
            byte[] mac = deviceInfo.getMacAddress().getBytes();
            dataRequest.writeShort(mac.length);
            dataRequest.write(mac);

            // The IP tag is sent only for bits 1 and 4, the modes that also carry a gateway.
            if ( (ip_conf & 1) == 1 ||
                 (ip_conf & 4) == 4)
            {
                dataRequest.writeByte(2);
                byte[] ip = deviceInfo.getIpAddress().getBytes();
                dataRequest.writeShort(ip.length);
                dataRequest.write(ip);
            }
        
            // Tag 3 carries either a full mask or a one-byte prefix. Bit 1 takes precedence, so
            // the prefix form is used only when bit 1 is clear.
            if ( (ip_conf & 1) == 1)
            {
                dataRequest.writeByte(3);
                byte[] nm = deviceInfo.getSubnetMask().getBytes();
                dataRequest.writeShort(nm.length);
                dataRequest.write(nm);
            }
            else if ( (ip_conf & 4) == 4 ||
                  (ip_conf & 8) == 8)
            {
                // network prefix length instead of a subnet mask
                dataRequest.writeByte(3);
                dataRequest.writeShort(1);
                dataRequest.writeByte((byte)deviceInfo.getNetworkPrefixLength());
            }

            if ( (ip_conf & 1) == 1 ||
                 (ip_conf & 4) == 4)
            {
                dataRequest.writeByte(4);
                byte[] gw = deviceInfo.getGateway().getBytes();
                dataRequest.writeShort(gw.length);
                dataRequest.write(gw);
            }
                    
            if ( (ip_conf & 2) == 2 ||
                  (ip_conf & 4) == 4 ||
                  (ip_conf & 8) == 8)
            {
                dataRequest.writeByte(5);
                dataRequest.writeShort(1);
                // The value is the low 8 bits of ip_conf, so the device sees every mode bit set in
                // the call.
                dataRequest.writeByte((byte)ip_conf);
            }
            dataRequest.writeByte(255);
            byte[] request = bytesRequest.toByteArray();

            Trace.logInfo(strings[44], strings[45]);        
            byte[] response = null;
            // Bits 4 and 8 send through a MulticastSocket bound to Aidp.AIDP_PORT, so replies sent
            // to that port are received. The destination is still this.address.
            if ( (ip_conf & 4) == 4 ||
                    (ip_conf & 8) == 8)
                response = sendAndReceive(2, request, true);
            else
                response = sendAndReceive(2, request, false);
            Trace.logInfo(strings[44], strings[34]);        
            int config_result = 0x1001;
            ByteArrayInputStream bytesResponse = new ByteArrayInputStream(response);
            DataInputStream dataResponse = new DataInputStream(bytesResponse);
            do 
            {
                int type = dataResponse.readUnsignedByte();
                if( 255 == type && !toggle)
                {
                    break;
                }
                if (1 == type )
                {
                    // skip length
                    dataResponse.readUnsignedShort();

                    config_result = dataResponse.readUnsignedShort();
                    if( !toggle ) break;
                }
                
                // always skip tags that we don't handle
                Trace.logInfo(strings[44], strings[23] + type);
                dataResponse.skipBytes(dataResponse.readUnsignedShort());
            } while (!toggle);
            
            Trace.logInfo(strings[44], strings[33] + config_result);          

            return config_result;
        }
        catch (ExceptionNoValue e)
        {
            Trace.logInfo(strings[44], strings[32]);
            return 0x1000;
        }
        catch (IOException fuh)
        {
            Trace.logInfo(strings[44], strings[31] );
            return 0x1002;
        }
    }

    /**
     * Same request layout and result codes as testIpConfiguration(AidpDiscoverInfo), but with
     * subtype 3, so the accepted reply subtype is 0x83.
     */
    public int setIpConfiguration(AidpDiscoverInfo deviceInfo)
    {
        boolean toggle = AidpDiscoverInfo.toggled;
        try
        {
            Trace.logInfo(strings[30], strings[35]);
            ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
            DataOutputStream dataRequest = new DataOutputStream(bytesRequest);
        
            // format request
            dataRequest.writeByte(1);
            byte[] mac = deviceInfo.getMacAddress().getBytes();
            dataRequest.writeShort(mac.length);
            dataRequest.write(mac);
            dataRequest.writeByte(2);
            byte[] ip = deviceInfo.getIpAddress().getBytes();
            dataRequest.writeShort(ip.length);
            dataRequest.write(ip);
            dataRequest.writeByte(3);
            byte[] nm = deviceInfo.getSubnetMask().getBytes();
            dataRequest.writeShort(nm.length);
            dataRequest.write(nm);
            dataRequest.writeByte(4);
            byte[] gw = deviceInfo.getGateway().getBytes();
            dataRequest.writeShort(gw.length);
            dataRequest.write(gw);        
            dataRequest.writeByte(255);
            byte[] request = bytesRequest.toByteArray();

            Trace.logInfo(strings[30], strings[36]);   
            // Unicast to this.address; only the subtype differs from the test exchange.
            byte[] response = sendAndReceive(3, request, false);
            Trace.logInfo(strings[30], strings[34]);        
    
            int config_result = 0x1001;
            ByteArrayInputStream bytesResponse = new ByteArrayInputStream(response);
            DataInputStream dataResponse = new DataInputStream(bytesResponse);
    
            do 
            {
                int type = dataResponse.readUnsignedByte();
                if( 255 == type && !toggle)
                {
                    break;
                }
                if (1 == type )
                {
                    // skip length
                    dataResponse.readUnsignedShort();
    
                    config_result = dataResponse.readUnsignedShort();
                    if( !toggle ) break;
                }
                
                // always skip tags that we don't handle
                Trace.logInfo(strings[30], strings[23] + type);
                dataResponse.skipBytes(dataResponse.readUnsignedShort());
            } while (!toggle);
            
            Trace.logInfo(strings[30], strings[33] + config_result);          
            return config_result;
        }
        catch (ExceptionNoValue e)
        {
            Trace.logInfo(strings[30], strings[32]);
            return 0x1000;
        }
        catch (IOException fuh)
        {
            Trace.logInfo(strings[30], strings[31] );
            return 0x1002;
        }
    }

    /**
     * Same field selection by ip_conf as the test variant with the same arguments, sent with
     * subtype 3. Bits 4 and 8 again switch to the multicast socket.
     */
    public int setIpConfiguration(int ip_conf, AidpDiscoverInfo deviceInfo)
    {
        boolean toggle = AidpDiscoverInfo.toggled;
        try
        {
            Trace.logInfo(strings[30], strings[35]);
            ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
            DataOutputStream dataRequest = new DataOutputStream(bytesRequest);
        
            // format request
            dataRequest.writeByte(1);
            byte[] mac = deviceInfo.getMacAddress().getBytes();
            dataRequest.writeShort(mac.length);
            dataRequest.write(mac);
            
            if ( (ip_conf & 1) == 1 ||
                  (ip_conf & 4) == 4)
            {
                dataRequest.writeByte(2);
                byte[] ip = deviceInfo.getIpAddress().getBytes();
                dataRequest.writeShort(ip.length);
                dataRequest.write(ip);
            }
        
            if ( (ip_conf & 1) == 1)
            {
                dataRequest.writeByte(3);
                byte[] nm = deviceInfo.getSubnetMask().getBytes();
                dataRequest.writeShort(nm.length);
                dataRequest.write(nm);
            }
            else if ( (ip_conf & 4) == 4 ||
                    (ip_conf & 8) == 8)
            {
                // network prefix length instead of a subnet mask
                dataRequest.writeByte(3);
                dataRequest.writeShort(1);
                dataRequest.writeByte((byte)deviceInfo.getNetworkPrefixLength());
            }
            
            if ( (ip_conf & 1) == 1 ||
                  (ip_conf & 4) == 4)
            {
                dataRequest.writeByte(4);
                byte[] gw = deviceInfo.getGateway().getBytes();
                dataRequest.writeShort(gw.length);
                dataRequest.write(gw);        
            }
            
            if ( (ip_conf & 2) == 2 ||
                 (ip_conf & 4) == 4 ||
                 (ip_conf & 8) == 8)
            {
                dataRequest.writeByte(5);
                dataRequest.writeShort(1);
                dataRequest.writeByte((byte)ip_conf);
            }
            dataRequest.writeByte(255);
            byte[] request = bytesRequest.toByteArray();

            Trace.logInfo(strings[30], strings[36]);   
            byte[] response = null;
            if ( (ip_conf & 4) == 4 ||
                    (ip_conf & 8) == 8)
                response = sendAndReceive(3, request, true);
            else
                response = sendAndReceive(3, request, false);
            Trace.logInfo(strings[30], strings[34]);        
    
            int config_result = 0x1001;
            ByteArrayInputStream bytesResponse = new ByteArrayInputStream(response);
            DataInputStream dataResponse = new DataInputStream(bytesResponse);
    
            do 
            {
                int type = dataResponse.readUnsignedByte();
                if( 255 == type && !toggle)
                {
                    break;
                }
                if (1 == type )
                {
                    // skip length
                    dataResponse.readUnsignedShort();
    
                    config_result = dataResponse.readUnsignedShort();
                    if( !toggle ) break;
                }
                
                // always skip tags that we don't handle
                Trace.logInfo(strings[30], strings[23] + type);
                dataResponse.skipBytes(dataResponse.readUnsignedShort());
            } while (!toggle);
            
            Trace.logInfo(strings[30], strings[33] + config_result);          
            return config_result;
        }
        catch (ExceptionNoValue e)
        {
            Trace.logInfo(strings[30], strings[32]);
            return 0x1000;
        }
        catch (IOException fuh)
        {
            Trace.logInfo(strings[30], strings[31] );
            return 0x1002;
        }
    }

    public boolean snmpGet(VarBind varBind)
    {
        // On success the returned value is copied into varBind, so the caller reads the result
        // from the object it passed in.
        return snmpExchange(varBind, AsnObject.SNMP_PDU_GET);
    }

    public boolean snmpGetNext(VarBind varBind)
    {
        // For GETNEXT the copied-back varbind is the one the device returned, so it may name a
        // different object than the request did.
        return snmpExchange(varBind, AsnObject.SNMP_PDU_GETNEXT);
    }

    public boolean snmpGet(VarBind[] inputVarBinds)
    {
        // All varbinds go in one request and are updated in place only if every step succeeds.
        return snmpExchange(inputVarBinds, AsnObject.SNMP_PDU_GET);
    }

    public boolean snmpGetNext(VarBind[] inputVarBinds)
    {
        return snmpExchange(inputVarBinds, AsnObject.SNMP_PDU_GETNEXT);
    }

    /**
     * Wraps one varbind in a list, runs snmpRequest, and treats a non-zero return, a non-zero
     * error status or a reply with other than exactly one varbind as failure. Any exception is
     * logged and reported as false, so callers see only true or false.
     */
    private boolean snmpExchange(VarBind vb, int request_type)
    {

        try
        {
            VarBindList vbl_list = new VarBindList();
            vbl_list.addVarBind(vb);
            // construct aidp request and send down wire
            SnmpRequest request = new SnmpRequest(vbl_list, null, "", request_type, 0, 0);

            // ret_val is 0 only when the reply carried status 0; the local codes 4096 to 4098 and
            // device statuses both fail here.
            int ret_val = snmpRequest(request);
            // check for errors
            if ( 0 != ret_val || (0 != request.getErrorStatus()) )
            {
                Trace.logError(strings[41], strings[42] + ret_val + strings[39]  + request.getErrorStatusMessage());
                return false;
            }
            // We have a return packet.....
            VarBindList vbl = request.getVarBindList();
            // there should be only one
            if (vbl.size() != 1)
            {
                Trace.logError(strings[41], strings[43]);
                return false;
            }
            
            // copy the return value into the input vb and return
            vb.copyFrom(vbl.varbindAt(0));
            return true;
        }
        catch (Exception e)
        {
            Trace.logError(strings[41], strings[40] , e);
            return false;
        }
    }

    /**
     * Same as the single form, but the reply must hold as many varbinds as were sent, and they are
     * copied back by position. The order of inputVarBinds must therefore match the order the
     * device answers in.
     */
    private boolean snmpExchange(VarBind[] inputVarBinds, int request_type)
    {
        boolean toggle = AidpDiscoverInfo.toggled;
        try
        {
            VarBindList vbl_list = new VarBindList();
            for (int i = 0; i < inputVarBinds.length;i++)
            {
                vbl_list.addVarBind(inputVarBinds[i]);
                if( toggle )
                    break;
            }
            // construct aidp request and send down wire
            SnmpRequest request = new SnmpRequest(vbl_list, null, "", request_type, 0, 0);
            int ret_val = snmpRequest(request);
            // check for errors
            if (0 != ret_val || (0 != request.getErrorStatus()))
            {
                Trace.logError(strings[41], strings[42] + ret_val + strings[39]  + request.getErrorStatusMessage());
                return false;
            }
        
            // We have a return packet.....
            VarBindList vbl = request.getVarBindList();
            // should be the same count in the return packet as in the request packet
            if (vbl_list.size() != vbl.size())
            {
                Trace.logError(strings[41], strings[43]);
                return false;
            }

            // copy the returned value to the input vb's and return
            for (int i = 0; i < vbl_list.size();i++)
            {
                // Index i of the reply is assumed to answer index i of the request; names are not
                // compared.
                inputVarBinds[i].copyFrom(vbl.varbindAt(i));
                if( toggle )
                    break;
            }
            return true;
        }
        catch (Exception e)
        {
            Trace.logError(strings[41], strings[40] , e);
            return false;
        }
    }

    /**
     * Sends the varbinds of snmpRequest as subtype 16 (GET) or 17 (GETNEXT) and stores the reply's
     * varbinds, error status and error index back into snmpRequest. It returns the device status,
     * 0 meaning success, or 4096 when no reply came, 4097 when the reply had no status tag or an
     * index error occurred, 4098 on I/O errors, and 5 for an unsupported request type or a varbind
     * that fails to decode. The status stored in snmpRequest is clamped to 0 to 5.
     */
    public int snmpRequest( SnmpRequest snmpRequest )
    {
        boolean toggle = AidpDiscoverInfo.toggled;
        try
        {
            Trace.logInfo(strings[67], strings[35]);
            ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();

            byte[] request = null;
            DataOutputStream dataRequest = new DataOutputStream(bytesRequest);
            // We have an aidp request so build the request body
            // Convert the candidate agent's request_varbind_list to an array of
            // encoded varbinds (custom aidp style )
            VarBindList vbl = snmpRequest.getVarBindList();
            for (int i = 0; i < vbl.size();i++)
            {
                // Each varbind goes out as tag 1 with its encoded bytes as the value. For example,
                // a 20-byte encoding becomes 01 00 14 followed by those 20 bytes.
                byte[] value = ThreadAsmpSession.encodeAsmpAidpVarBindField(vbl.varbindAt(i));
                dataRequest.writeByte(1);
                dataRequest.writeShort(value.length);
                dataRequest.write(value);
                if( toggle)
                    break;
            }
            
            // end of tags
            dataRequest.writeByte(255);
            request = bytesRequest.toByteArray();
            byte[] response = null;
            int SUBTYPE = 0;

            if (AsnObject.SNMP_PDU_GET == snmpRequest.getRequestType())
            SUBTYPE = 16;
            else if (AsnObject.SNMP_PDU_GETNEXT == snmpRequest.getRequestType())
                SUBTYPE = 17;
            else
            {
                // Other request types are refused before anything is sent, with status 5 stored
                // and returned.
                Trace.logError(strings[67], strings[66] + snmpRequest.getRequestId());
                snmpRequest.setErrorStatus(5);
                return 5;
            }
            Trace.logInfo(strings[67], strings[65] );          
            
            // get some results!
            response = sendAndReceive(SUBTYPE, request, false);
            Trace.logInfo(strings[67], strings[34]);          

            // parse response
            ByteArrayInputStream bytesResponse = new ByteArrayInputStream(response);
            DataInputStream dataResponse = new DataInputStream(bytesResponse);
            // Stays 4097 if the reply has no tag 1, and the final block then stores status 5 while
            // returning 4097.
            int error_status = 4097;
            int error_index = 0;
            VarBindList varbind_list = new VarBindList();
            int type;
            do 
            {
                type = dataResponse.readUnsignedByte();
                if( 255 == type && !toggle)
                {
                    break;
                }

                if (1 == type )
                {
                    // skip length
                    dataResponse.readUnsignedShort();
                    // The device's raw status is stored at once; values above 5 are clamped after
                    // the loop.
                    error_status = dataResponse.readUnsignedShort();
                    snmpRequest.setErrorStatus(error_status);
                    if( !toggle ) continue;
                }
                if (2 == type)
                {
                    // skip length
                    dataResponse.readUnsignedShort();
                    error_index = dataResponse.readUnsignedShort();
                    snmpRequest.setErrorIndex(error_index);
                    if( !toggle ) continue;
                }
                if (3 == type)
                {
                    // A tag 3 value is one encoded varbind, and the array is sized by its 16-bit
                    // length.
                    byte[] value = new byte[dataResponse.readUnsignedShort()];
                    dataResponse.readFully(value);
                    try
                    {
                        varbind_list.addVarBind(ThreadAsmpSession.decodeAsmpAidpVarBindField(value));
                        // The list is stored again after each varbind, so the request always holds
                        // every varbind decoded so far.
                        snmpRequest.setNewVarBindList(varbind_list);
                    }
                    catch (Exception bnd)
                    {
                        // One undecodable varbind abandons the rest of the reply.
                        snmpRequest.setErrorStatus(5);
                        return 5;
                    }
                    if( !toggle ) continue;
                }
                // always skip tags that we don't handle
                Trace.logInfo(strings[67], strings[23] + type);
                // Unknown tags are skipped by length, so new reply tags do not break parsing.
                dataResponse.skipBytes(dataResponse.readUnsignedShort());
            } while (!toggle);
            
            Trace.logInfo(strings[67], strings[69] + error_status);
            if ( 0 != error_status)
            {
                // setNewVarBindList() reset the error index that field 2 set
                snmpRequest.setErrorIndex(error_index);
                // Statuses 1 to 5 are kept and larger ones stored as 5, while the raw value is
                // still returned. For example, a device status 7 leaves 5 in snmpRequest and
                // returns 7.
                if (error_status <= 5)
                {
                    snmpRequest.setErrorStatus(error_status);
                    if(toggle)
                        snmpRequest.setErrorStatus(5);
                }
                else
                {
                    snmpRequest.setErrorStatus(5);
                }
            }
            return error_status;
        }
        catch (IOException e)
        {
            Trace.logInfo(strings[67], strings[31] );
            snmpRequest.setErrorStatus(5);
            return 4098;
        }
        catch (ExceptionInvalidIndex e)
        {
            Trace.logError(strings[67], strings[68]);
            snmpRequest.setErrorStatus(5);
            return 4097;
        }
        catch (ExceptionNoValue e)
        {
            Trace.logError(strings[67], strings[32]);
            snmpRequest.setErrorStatus(5);
            return 4096;
        }
    }

    /**
     * Shared by all sessions and synchronized, so concurrent calls get different ids. Ids run from
     * 1 to 65535 and never 0: when the counter is 65535 it is reset to 0 and then incremented, so
     * the call after 65535 returns 1. The range fits the 16-bit header field.
     */
    private synchronized static int nextRequestId()
    {
        if( requestCounter == 0xFFFF)
            requestCounter = 0;
        return ++requestCounter;
    }

    
    /**
     * Wraps data in the common header with a fresh request id and makes up to three send and
     * receive attempts, each waiting readTimeout milliseconds. A timeout, a socket error or a
     * reply with a bad header costs one attempt and causes a resend. It returns exactly the
     * payload bytes the reply declares; after three failed attempts it closes the socket and
     * throws ExceptionNoValue.
     */
    private byte[] sendAndReceive(int subtype, byte[] data, boolean broadcast) 
        throws IOException, ExceptionNoValue
    {
        boolean toggle = AidpDiscoverInfo.toggled;
                
        // create and setup UDP socket
        Trace.logInfo(AidpSession.strings[8], AidpSession.strings[19]);

        DatagramSocket socket = null;
        if( broadcast )
        {
            // Broadcast mode binds to Aidp.AIDP_PORT so that replies sent to that port arrive;
            // otherwise an ephemeral port is used, as in discover.
            socket = new MulticastSocket(Aidp.AIDP_PORT);
            ((MulticastSocket)socket).setTimeToLive(timeToLive);
            socket.setSoTimeout(readTimeout);
        }
        else
        {
            socket = new DatagramSocket();
            socket.setSoTimeout(readTimeout);
        }
        Trace.logInfo(AidpSession.strings[8], AidpSession.strings[29]);
        Trace.logInfo(AidpSession.strings[8], AidpSession.strings[63] + subtype);      
                
        int requestId;
        ByteArrayOutputStream bytesRequest = new ByteArrayOutputStream();
        DataOutputStream dataRequest = new DataOutputStream(bytesRequest);

        requestId = nextRequestId();
        
        // format request
        dataRequest.writeByte(1);
        dataRequest.writeBytes(AidpSession.strings[8]);
        dataRequest.writeShort(requestId);
        dataRequest.writeByte(subtype);
        
        // The length counts only data; the 13 written after it is not included.
        dataRequest.writeInt(data.length);
        dataRequest.write(data);
        
        dataRequest.writeByte(13);
        byte[] request = bytesRequest.toByteArray();

//DEBUG        
AsnOctetString cout = new AsnOctetString(data);
// Logs the outgoing payload as an octet string before anything is sent.
Trace.logInfo(AidpSession.strings[58], AidpSession.strings[54] + cout.getStringValue());
                    
        // send request
        DatagramPacket packet = new DatagramPacket(request, request.length, address, Aidp.AIDP_PORT);

        int retryCounter = 0;
        // One buffer is reused across attempts, and replies are limited to 8192 bytes.
        byte[] buffer = new byte[8192];
        
        // Worst case is three full timeouts: with readTimeout 5000 the caller waits about 15
        // seconds before ExceptionNoValue.
        while (retryCounter < 3)
        {
            DatagramPacket receivePacket;
			try {
	            if ((retryCounter > 0)) {
	                Trace.logInfo(AidpSession.strings[8], AidpSession.strings[53] + retryCounter + AidpSession.strings[61]);
                    if( toggle )
            	        Trace.logInfo(AidpSession.strings[8], AidpSession.strings[55]);                   
	            }
	            else
	                Trace.logInfo(AidpSession.strings[8], AidpSession.strings[55]);
                        
				// The counter is increased before the send, so every path that ends in continue,
				// header mismatches included, uses up an attempt.
				retryCounter++;
				Trace.logInfo(AidpSession.strings[8], AidpSession.strings[56] + subtype);
				socket.send(packet);
                Trace.logInfo(AidpSession.strings[8], AidpSession.strings[52] + subtype);	
	            Trace.logInfo(AidpSession.strings[8], AidpSession.strings[60] + readTimeout + AidpSession.strings[62]);

				receivePacket = new DatagramPacket(buffer, buffer.length, address, Aidp.AIDP_PORT);

				socket.receive(receivePacket);
				Trace.logInfo(AidpSession.strings[8], AidpSession.strings[21]);
			} catch (InterruptedIOException e) {
                //socket timeout - debug message
                Trace.logInfo(AidpSession.strings[8], AidpSession.strings[6]);
                // A timeout goes straight to the next attempt, which sends the same packet with
                // the same request id again.
                continue;
			} catch (IOException e) {
	               // something bad with the socket - debug message
				Trace.logError(AidpSession.strings[8], AidpSession.strings[0] + e.getMessage());
	                // Other socket errors are also retried rather than thrown, so a persistent
	                // failure shows up as ExceptionNoValue after three attempts.
	                continue;
			}


			byte[] response = receivePacket.getData();

			ByteArrayInputStream bytesResponse = new ByteArrayInputStream(response);
			DataInputStream dataResponse = new DataInputStream(bytesResponse);

			// check version
			int version = dataResponse.readByte();
			if (version != 1) {
			    Trace.logError(AidpSession.strings[8], AidpSession.strings[26]);
			    if( !toggle )
			        continue;
			}
			
			// check identifier
			byte[] magic = new byte[4];
			dataResponse.readFully(magic, 0, 4);
			if (!(new String(magic).equalsIgnoreCase(AidpSession.strings[8]))) {
			    Trace.logError(AidpSession.strings[8], AidpSession.strings[28]);
			    if( !toggle )
			        continue;
			}
			
			// check id
			if (dataResponse.readUnsignedShort() != requestId) {
			    Trace.logInfo(AidpSession.strings[8], AidpSession.strings[20]);
			    if( !toggle )
			        continue;
			}
			
			// check subtype
			int response_subtype = dataResponse.readUnsignedByte();
			// The reply subtype must be the request subtype with bit 0x80 set: 2 expects 130, 3
			// expects 131, and 16 expects 144.
			if (response_subtype != (subtype|0x80)) {
			    Trace.logError(AidpSession.strings[8], AidpSession.strings[59] + response_subtype);
			    if( !toggle )
			        continue;
			}
		
			// read length
			int length = dataResponse.readInt();
			// The length is checked against the 8192-byte buffer. A negative or larger value drops
			// the reply and retries, whatever the toggled flag is.
			if (length < 0 || length > response.length) {
			    Trace.logError(AidpSession.strings[8], AidpSession.strings[64]);
			    continue;
			}
			
			byte[] result = new byte[length];
			//read the ASMP payload
			dataResponse.readFully(result);
//DEBUG        
cout = new AsnOctetString(result);
Trace.logInfo(AidpSession.strings[57], AidpSession.strings[54] + cout.getStringValue());
			// finally, all good, return the results
			socket.close();

			// The socket is closed before returning, so each call opens and releases its own
			// socket.
			return result;
		}
		socket.close();

//DEBUG        
Trace.logInfo(AidpSession.strings[8], AidpSession.strings[64]);		
		throw new ExceptionNoValue();
	}

    /**
     * Values from 4000 to 40000 ms are kept; anything outside falls back to Aidp.READ_TIMEOUT
     * rather than being clamped. For example, 2000 gives the default, and 40000 is accepted. The
     * value affects discover and sendAndReceive, but not discoverIPV6.
     */
    public void setReadTimeout(int newReadTimeout)
    {
        // check for valid range
        if (newReadTimeout < 4000 || newReadTimeout > 40000)
        {
            this.readTimeout = Aidp.READ_TIMEOUT;
        }
        else
        {
            this.readTimeout = newReadTimeout;
        }
    }

    /**
     * Manual runner: opens a session on the host named by string entry 48, then runs a targeted
     * IPv6 discovery (entry 47, interface index 64) and a plain one. Results are not used and any
     * exception is ignored.
     */
    public static void main( String args[])
    {
        try
        {
            AidpSession blah = new AidpSession(InetAddress.getByName(strings[48]));
            InetAddress address = InetAddress.getByName(strings[47]);
            // The returned text is discarded.
            address.getHostAddress();
            blah.discoverIPV6( address, 64);
            blah.discoverIPV6();
            
        }
        catch( Exception e)
        {
            
        }
    }

    // string table decoding
    private static char[] toChars(String value)
    {
        // Only a one-character value is changed, by XOR with 0x28; longer and empty values pass
        // through as they are. Combined with decode's key 88 at index 0, a single character ends
        // up XOR-ed with 0x70.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x28;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 (88, 119, 14, 79,
     * 40), so the character at index 7 uses key 14. The result is interned, so equal entries share
     * one String instance.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The passed array itself is changed, and toChars supplies a new array for each entry.
        return new String(chars).intern();
    }
}
