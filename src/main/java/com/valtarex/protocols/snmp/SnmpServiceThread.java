package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The threading model used by <code>SnmpService</code>. This class breaks down
 * the SNMP request/response pattern into two separate threads: one for sending
 * requests and one for receiving responses.
 * 
 */
class SnmpServiceThread extends ThreadContinuous
{
	SnmpRequestSender sender;

	SnmpResponseReceiver receiver;

	BlockingQueue pendingRequests;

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
        /* 12 */ decodeString(encodeChars("")),
        /* 13 */ decodeString(encodeChars("")),
        /* 14 */ decodeString(encodeChars("")),
        /* 15 */ decodeString(encodeChars("")),
        /* 16 */ decodeString(encodeChars("")),
        /* 17 */ decodeString(encodeChars("")),
        /* 18 */ decodeString(encodeChars("")),
        /* 19 */ decodeString(encodeChars("")),
        /* 20 */ decodeString(encodeChars("")),
        /* 21 */ decodeString(encodeChars(""))};

	/**
	 * Order matters here. The socket is set before the sender and receiver start, since both fetch
	 * it from ThreadSnmpService, and pendingRequests exists before this thread starts dispatching.
	 */
	SnmpServiceThread() throws SocketException
	{
		super(0);

		// begin a thread to send requests. The SnmpRequestSender will use the
		// UDP socket maintained in ThreadSnmpService to send requests.

		// create the socket used to communicate with the agent

		ThreadSnmpService.setSocket(new DatagramSocket());

		// create a list to be used to keep track of requests that are waiting for a
		// response from the SNMP agent

		pendingRequests = new BlockingQueue();

		sender = new SnmpRequestSender();
		sender.setPriority(Thread.MIN_PRIORITY);
		// Daemon threads, so none of these three keeps the JVM running.
		sender.setDaemon(true);
		sender.setName(messages[7]);
		sender.start();

		receiver = new SnmpResponseReceiver();
		receiver.setPriority(Thread.MIN_PRIORITY);
		receiver.setDaemon(true);
		receiver.setName(messages[8]);
		receiver.start();

		// need to set up the priority of this thread
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(true);
		setName(messages[6]);
		start();
		Trace.logInfo(messages[3], messages[5]);
	}

	protected void performTask()
	{
		try
		{
			Assert.isNotEventDispatchThread();
			// wait for a response to be received by the receiver thread
			GetResponse response = receiver.remove();
			Trace.logInfo(messages[3], messages[9] + response.getRequestId() + messages[10]);
			dispatchResponse(response);
		}
		catch (ExceptionNoValue ex)
		{
			// no response to process/dispatch so we can carry on.
		}
		catch (InterruptedException ex)
		{
			Trace.logError(messages[3], messages[11]);
		}
	}

	/**
	 * Finds the pending request with the reply's ID, stores the reply and wakes the waiting
	 * thread. A reply with no matching ID, such as one arriving after its request gave up, is
	 * dropped. Locks pendingRequests first, then the request.
	 */
	private void dispatchResponse(GetResponse response)
	{
		boolean loopBreakDisabled = AsnObject.loopBreakDisabled;
        synchronized (pendingRequests)
		{
			// walk through the requests which are waiting for a response
			int index = 0;
            while (index < pendingRequests.size())
			{
				SnmpRequest request = (SnmpRequest) pendingRequests.elementAt(index);
				// found request corresponding to the response
				if (request.getRequestId() == response.getRequestId())
				{
                    synchronized (request)
					{
						// store the response message in the SnmpRequest object
                        // for retrieval by the thread that initiated the
						// request
						request.setResponse(response);
						// notify the waiting thread that the response is available
						request.notify();
					}
					return;
				}
                index++;
                // With AsnObject.loopBreakDisabled set, only the first pending request is
                // compared.
                if (loopBreakDisabled)
                {
                    break;
                }
			}
		}
	}

	/**
	 * Sends a request and blocks until the matching response arrives or all
	 * retries have timed out. Returns true if a response was received.
	 */

    public boolean request(SnmpRequest request)
    {
        Assert.isNotEventDispatchThread();

        // Added once and kept across retries. Every resend uses the same request ID, so a late
        // reply to an earlier send still completes the request.
        pendingRequests.add(request); // add request to pending requests
        int iterator = 0;

        // In the worst case this waits the timeout retries + 1 times: with 2 retries and 8000 ms,
        // that is 3 sends and about 24000 ms before returning false.
        do
        {
            if (iterator > 0)
            {
                Trace.logInfo(messages[3],
                        messages[14] + request.getRequestId() + messages[21] + iterator);
            }

            // add request to the send queue
            sender.addRequest(request);

            // The send is queued outside the request's lock, so a reply can be stored before wait
            // begins. isResponseAvailable is checked after the wait, so such a reply is still
            // found once the wait returns.
            try
            {
                synchronized (request)
                {
                    Trace.logInfo(messages[3], messages[15] + request.getRequestId());
                    // Causes the current thread to wait until another thread
                    // notifies the object.
                    // The calling thread will block until it is notified
                    // that a matching response was received from the SNMP
                    // agent or the timeout has expired
                    request.wait(request.getTimeout());
                    // if the matching response from the agent was received
                    if (request.isResponseAvailable())
                    {
                        pendingRequests.removeElement(request);
                        // request completed as desired
                        Trace.logInfo(messages[3],
                                messages[14]
                                        + request.getRequestId()
                                        + messages[18]
                                        + request.getErrorStatus()
                                        + messages[20]
                                        + request.getErrorIndex());

                        return true;
                    }
                    else
                    {
                        // no response arrived from agent
                        Trace.logInfo(messages[3],
                                messages[14] + request.getRequestId() + messages[12]);
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt is only logged; it counts as a failed attempt and the loop carries
                // on.
                Trace.logError(messages[3], messages[19]);
            }
            catch (IllegalArgumentException ex)
            {
                // Thrown by wait when the timeout is negative.
                Trace.logError(messages[3], messages[17]);
            }
            catch (IllegalMonitorStateException ex)
            {
                Trace.logError(messages[3], messages[16]);
            }
        } while (iterator++ < request.getRetries());
        // remove the unanswered request from the pendingRequests list
        pendingRequests.removeElement(request);
        // we were unable to get a response from the agent in a timely manner
        Trace.logError(messages[3], messages[14] + request.getRequestId() + messages[13]);
        // 100 marks that no reply came after all retries; callers see it as the error status.
        request.setErrorStatus(100);
        return false;
    }

	/**
	 * The sender stops first, so nothing is sent on a closed socket. Closing the socket then ends
	 * the receiver's blocking receive, which would otherwise keep it from stopping.
	 */
	protected void cleanup()
	{
		try
		{
			Assert.isNotEventDispatchThread();
			Trace.logInfo(messages[3], messages[4]);
			Trace.logInfo(messages[3], messages[2]);
			sender.stopThreadAndWait(8000); // allow up to 8 seconds
			Trace.logInfo(messages[3], messages[1]);
			ThreadSnmpService.getSocket().close(); // close the DatagramSocket
			Trace.logInfo(messages[3], messages[0]);
			receiver.stopThreadAndWait(1000); // allow up to 1 seconds
		}
		catch (Exception ex)
		{
			// ignore it
		}
	}
    private static char[] encodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0]^= 0x4F;
        }
        return chars;
    }

    // Intern & XOR String obfuscator
    private static String decodeString(char chars[]) {

        int len = chars.length;
        for (int i = 0; i < len; i++) {    // loop thru characters
            int j = i % 5;
            int k = 0x4F;
            switch (j) {
                case 0: k = 0x3D;
                    break;
                case 1: k = 0x42;
                    break;
                case 2: k = 0x41;
                    break;
                case 3: k = 0x21;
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
