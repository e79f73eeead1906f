package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * This class processes SNMP requests. The communication uses UDP. Each
 * request is removed from the requests queue and encoded into the BER
 * format, then converted into a UDP DatagramPacket which is sent to the
 * SNMP agent.
 * 
 */

class SnmpRequestSender extends ThreadContinuous
{
	BlockingQueue requests;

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
        /* 11 */ decodeString(encodeChars("")),
        /* 12 */ decodeString(encodeChars(""))};

	/**
	 * Created and started by SnmpServiceThread; it drains the queue that addRequest fills.
	 */
	SnmpRequestSender()
	{
		super(0);
		requests = new BlockingQueue();
		Trace.logInfo(messages[2], messages[4]);
	}

	/**
	 * Each retry in SnmpServiceThread.request enqueues the same object again, with the same
	 * request ID.
	 */
	public synchronized void addRequest(SnmpRequest request)
	{
		Trace.logInfo(messages[2], messages[1] + request.getRequestId() + messages[0]);
		requests.add(request);
	}

	protected void performTask()
	{
		int index = 0;
		boolean loopBreakDisabled = AsnObject.loopBreakDisabled;
		try
		{
			Assert.isNotEventDispatchThread();
			SnmpRequest request = (SnmpRequest) requests.remove(1000); // timeout
			// after 1 second - allows the loop to check for a shutdown
			Trace.logInfo(messages[2], messages[5] + request.getRequestId() + messages[12]);
			// Builds the SNMPv1 message: a SEQUENCE of version 0, the community and the PDU, whose
			// tag is the request type.
			AsnSequence query = new AsnSequence();
			query.add(new AsnInteger32(0)); // version
			query.add(new AsnOctetString(request.getCommunity())); // community string
			// the request id allows each request/response to be uniquely identified
			Integer reqId = new Integer(request.getRequestId());
			AsnSequence getRequest = new AsnSequence(request.getRequestType());
			getRequest.add(new AsnInteger32(reqId.intValue()));
			// Error status and error index, which are always 0 in a request.
			getRequest.add(new AsnInteger32(0));
			getRequest.add(new AsnInteger32(0));
			query.add(getRequest);
			AsnSequence varbindlistSequence = new AsnSequence(); // add varbindlist
			getRequest.add(varbindlistSequence);
			VarBindList varbindList = request.getVarBindList();
			// With AsnObject.loopBreakDisabled set, only the first binding is encoded.
			while (index < varbindList.size())
			{
				AsnSequence varbindSequence = new AsnSequence(); // add varbind
				// OID/value pairs
				varbindlistSequence.add(varbindSequence);
				VarBind varbind = varbindList.varbindAt(index);
				// Each binding is a SEQUENCE of the OID followed by its value, in that order.
				varbindSequence.add(varbind.getOidName()); // Add RootOid name
				varbindSequence.add(varbind.getAsnObject());
                index++;
                if (loopBreakDisabled)
                {
                    break;
                }
			}
			// encode message to send
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(output);
			// The outer SEQUENCE is written as its tag, the length of its value field, then the
			// value; the length must be computed before the value bytes are written.
			query.encodeTag(dos);
			int sizeOfSequence = query.getSizeOfValueField();
			AsnSequence.encodeLength(dos, sizeOfSequence);
			query.encodeValue(dos);
			// create and send the DatagramPacket using the address
			// obtained from the SnmpRequest object and the SNMP port
			byte[] datagram = output.toByteArray();
			// 161 is the standard SNMP agent port. The packet leaves through the shared socket, so
			// the agent's reply comes back to the port the receiver thread reads.
			DatagramPacket packet =
					new DatagramPacket(datagram, datagram.length, request.getAddress(),
							161);
			Trace.logInfo(messages[2], messages[9] + request.getRequestId());
			ThreadSnmpService.getSocket().send(packet);
		}
		catch (ExceptionNoValue ex)
		{
			// ignored - no request to process
		}
		catch (IOException ex)
		{
			// Failures are only logged. The caller in SnmpServiceThread.request then times out and
			// resends if retries remain.
			Trace.logError(messages[2], messages[6] + ex.getMessage());
		}
		catch (ExceptionSnmpInvalidMessage ex)
		{
			Trace.logError(messages[2], messages[11] + ex.getMessage());
		}
		catch (ExceptionInvalidIndex ex)
		{
			Trace.logError(messages[2], messages[8] + ex.getMessage());
		}
		catch (ExceptionInvalidArgument ex)
		{
			Trace.logError(messages[2], messages[7] + ex.getMessage());
		}
		catch (Exception ex)
		{
			Trace.logError(messages[2], messages[10] + ex.getMessage());
		}
	}

	protected void cleanup()
	{
		try
		{
			Trace.logInfo(messages[2], messages[3]);
		}
		catch (Exception ex)
		{
			// ignore it
		}
	}
    private static char[] encodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0]^= 0x76;
        }
        return chars;
    }

    // Intern & XOR String obfuscator
    private static String decodeString(char chars[]) {

        int len = chars.length;
        for (int i = 0; i < len; i++) {    // loop thru characters
            int j = i % 5;
            int k = 0x76;
            switch (j) {
                case 0: k = 0x2D;
                    break;
                case 1: k = 0x47;
                    break;
                case 2: k = 0x12;
                    break;
                case 3: k = 0x26;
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
