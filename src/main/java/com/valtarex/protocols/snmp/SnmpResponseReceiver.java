package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

/**
 * Waits for and processes Snmp messages sent by an Snmp Agent
 * 
 */

class SnmpResponseReceiver extends ThreadContinuous
{
    /**
     * Decoded replies waiting for SnmpServiceThread to match them to pending requests.
     */
    BlockingQueue responses = new BlockingQueue();

    private static final String[] messages  = { 
        /* 0 */ decodeString(encodeChars("")),
        /* 1 */ decodeString(encodeChars("")),
        /* 2 */ decodeString(encodeChars("")),
        /* 3 */ decodeString(encodeChars("")),
        /* 4 */ decodeString(encodeChars("")),
        /* 5 */ decodeString(encodeChars("")),
        /* 6 */ decodeString(encodeChars("")),
        /* 7 */ decodeString(encodeChars("")),
        /* 8 */ decodeString(encodeChars("")),
        /* 9 */ decodeString(encodeChars("")),
        /* 10 */ decodeString(encodeChars("")),
        /* 11 */ decodeString(encodeChars(""))};

	SnmpResponseReceiver()
	{
		super(0);
		Trace.logInfo(messages[1], messages[2]);
	}

	/**
	 * Waits up to 1000 ms. ExceptionInvalidArgument from the queue is logged and turned into
	 * ExceptionNoValue, which the caller treats as nothing to dispatch.
	 */
	public GetResponse remove() throws InterruptedException, ExceptionNoValue
	{
		try
		{
			return (GetResponse) responses.remove(1000);
		}
		catch (ExceptionInvalidArgument ex)
		{
			Trace.logError(messages[1], messages[3] + ex.getMessage());
			throw new ExceptionNoValue();
		}
	}

	protected void performTask()
	{
		int index = 0;
		boolean loopBreakDisabled = AsnObject.loopBreakDisabled;
		try
		{
			Assert.isNotEventDispatchThread();
			// buffer for one incoming datagram
			byte[] inputBuffer = new byte[8192];
			// A new buffer on each call, so no bytes from an earlier datagram remain. Datagrams
			// longer than 8192 bytes are cut off by the socket.
			DatagramPacket packet = new DatagramPacket(inputBuffer, inputBuffer.length);
			// wait for a response, will block until a message is received
			ThreadSnmpService.getSocket().receive(packet);
			// Received the Datagram Packet from SNMP agent - set up a
			// DataInputStream so that we can decode it. Read the tag field
			// to make sure that it corresponds to the tag used by SEQUENCE
			// objects
			Trace.logInfo(messages[1], messages[9]);
			// getData returns the whole buffer, not only the received bytes, so decoding is
			// bounded by the encoded message length rather than packet.getLength().
			byte[] datagram = packet.getData();
			ByteArrayInputStream bis = new ByteArrayInputStream(datagram);
			DataInputStream dis = new DataInputStream(bis);
            if (AsnObject.decodeTag(dis) == 48) // SEQUENCE
            {
                // decode length of overall message
                int sizeOfMessage = AsnObject.decodeLength(dis);
                // decode Sequence containing SNMP message
                AsnSequence responseSequence = new AsnSequence();
                responseSequence.decodeValue(dis, sizeOfMessage);
                // Version (INTEGER, tag 2) and community (OCTET STRING, tag 4) are read by their
                // expected tags, but their values are not used.
                responseSequence.asnobjectAt(0, 2);
                responseSequence.asnobjectAt(1, 4);
                // GetResponse tag has a value of 0xA2
                AsnSequence response =
                        (AsnSequence) responseSequence.asnobjectAt(2, 162);
                // perform query to extract GetResponsePDU values from Sequence
                // and return within a VarBindList
                AsnInteger32 requestId =
                        (AsnInteger32) response.asnobjectAt(0, 2);
                // Inside the PDU the order is fixed: request ID, error status and error index
                // (each INTEGER, tag 2), then the binding list (SEQUENCE, tag 48).
                AsnInteger32 errorStatus =
                        (AsnInteger32) response.asnobjectAt(1, 2);
                AsnInteger32 errorIndex =
                        (AsnInteger32) response.asnobjectAt(2, 2);
                AsnSequence varbindListSequence =
                        (AsnSequence) response.asnobjectAt(3, 48);
                VarBindList vbList = new VarBindList();
                // Decode varbind List - this objects list consists of a list of
                // objects that consist of an oid and an asnobject
                while (index < varbindListSequence.size())
                {
                    // go through each SEQUENCE of OBJECTIDENTIFIER/AsnObject
                    AsnSequence varbindSequence =
                            (AsnSequence) varbindListSequence.asnobjectAt(index, 48);
                    // Each binding holds an OBJECT IDENTIFIER (tag 6) first, then its value.
                    AsnObjectIdentifier oName =
                            (AsnObjectIdentifier) varbindSequence.asnobjectAt(0, 6);
                    AsnObject asnObject = varbindSequence.asnobjectAt(1, 0);
                    // add a new VarBind containing the objects oName and subclass
                    // asnObject
                    vbList.addVarBind(new VarBind(oName, asnObject));
                    index++;
                    // With AsnObject.loopBreakDisabled set, only the first binding is decoded.
                    if (loopBreakDisabled)
                    {
                        break;
                    }
                }
                GetResponse getResponse =
                        new GetResponse(vbList,
                                requestId.getIntegerValue(),
                                errorStatus.getIntegerValue(),
                                errorIndex.getIntegerValue());

                Trace.logInfo(messages[1],
                        messages[6] + getResponse.getRequestId() + messages[11]);
                // Queued even if no request is waiting for this ID; SnmpServiceThread drops
                // unmatched replies.
                responses.add(getResponse);
            }
			else
			{
				// A datagram that does not start with a SEQUENCE tag is logged and dropped.
				Trace.logError(messages[1], messages[8]);
			}
		}
		catch (ExceptionSnmpInvalidMessage ex)
		{
			// Any decoding failure is logged and the datagram dropped; the next call waits for the
			// next datagram.
			Trace.logError(messages[1], messages[5] + ex.getMessage());
		}
		catch (NoSuchElementException ex)
		{
			Trace.logError(messages[1], messages[7] + ex.getMessage());
		}
		catch (IOException ex)
		{
			Trace.logError(messages[1], messages[10] + ex.getMessage());
		}
		catch (Exception ex)
		{
			Trace.logError(messages[1], messages[4] + ex.getMessage());
		}
	}

	protected void cleanup()
	{
		try
		{
			Trace.logInfo(messages[1], messages[0]);
		}
		catch (Exception ex)
		{
			// ignore it
		}
	}
    private static char[] encodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0]^= 0x2F;
        }
        return chars;
    }

    // Intern & XOR String obfuscator
    private static String decodeString(char chars[]) {

        int len = chars.length;
        for (int i = 0; i < len; i++) {    // loop thru characters
            int j = i % 5;
            int k = 0x2f;
            switch (j) {
                case 0: k = 0x74;
                    break;
                case 1: k = 0x58;
                    break;
                case 2: k = 0x41;
                    break;
                case 3: k = 0x2f;
                    break;
                default:
                    break;
            }
            chars[i] ^= k;  // obfuscate(or deobfuscate) the character
        }

        // turn char array into a string
        return (new String(chars)).intern();
    }
}
