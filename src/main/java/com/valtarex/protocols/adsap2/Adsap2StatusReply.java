/*
 * Represents a reply that carries a single short status value in field 1, for command ids 129 to
 * 132. The two factories accept only status 0, 256 or 260, and they build replies with id 129 (set
 * certificates) or id 130 (clear certificates). getStatus reads the status field back.
 * isReplyValid logs and returns false for every argument, so a status reply accepts no reply of
 * its own.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

public class Adsap2StatusReply extends Adsap2Message
{
	protected Adsap2StatusReply(int commandId, Vector<MessageField> fields) 
	{
		super(commandId, fields);
	}

	public int getStatus() throws ExceptionRequestFailed
	{
		int status = -1;
		// Ids 129 to 132 read field 1. When breakAfterFirst is set, the case falls through to
		// default, so these ids throw too, as all other ids do.
		switch (this.getCommandId())
		{
			case 129:
			case 130:
			case 131:
			case 132:
				if (!Adsap2Message.breakAfterFirst)
				{
					status = getFieldDataShort(1);
					break;
				}
			default:
				Trace.logError(strings[1], strings[4] + this.getCommandId() + "");
				throw new ExceptionRequestFailed();
		}
		
		return status;
	}

	@Override
	public boolean isReplyValid(Adsap2Message adsap2Message) 
	{
		if( adsap2Message == null )
		{
			Trace.logError(strings[1], strings[2]);
			return false;
		}

		Trace.logError(strings[1], strings[3] + adsap2Message.getCommandId() + "");
		return false;
	}
	
	public static Adsap2StatusReply createSetCertificatesReply(int status) throws ExceptionRequestFailed 
	{
		// For example, 256 passes, while 1 is logged and throws before any field is built.
		if ( (status != 0) && (status != 256) && (status != 260) ) 
		{
			Trace.logError(strings[1], strings[0] + status + "");
			throw new ExceptionRequestFailed();
		}

		Vector<MessageField> messageFields = new Vector<MessageField>();
		messageFields.add(MessageField.createMessageFieldShort(1, status));
		
		// 129 is the id that Adsap2SetCertificatesRequest.isReplyValid expects.
		return new Adsap2StatusReply(129, messageFields);
	}
	
	public static Adsap2StatusReply createClearCertificatesReply(int status) throws ExceptionRequestFailed 
	{
		
		// Accepts the same values as createSetCertificatesReply; only the command id 130 differs.
		if ( (status != 0) && (status != 256) && (status != 260) )
		{
			Trace.logError(strings[1], strings[5] + status + "");
			throw new ExceptionRequestFailed();
		}
		
		Vector<MessageField> fields = new Vector<MessageField>();
		fields.add(MessageField.createMessageFieldShort(1, status));
		
		return new Adsap2StatusReply(130, fields);
	}

	private static char[] xorToChars(String s) 
	{
		char aChars[] = s.toCharArray();
		if( aChars.length == 1 )
			aChars[0] = (char)( aChars[0] ^ 66 );
		return aChars;
	}
	
	/**
	 * XORs the log-text chars with a key that repeats every five positions, in place, and returns
	 * an interned string.
	 */
	private static String xorDecode(char[] chars)
	{
		int xorKey = 0;
		for (int i=0, n=chars.length; i<n; i++) 
		{
			switch (i % 5) 
			{
			 	case 0:		xorKey = '\20'; 	break;
			 	case 1:		xorKey = 'R'; 		break;			
			 	case 2:		xorKey = '-'; 		break;
			 	case 3:		xorKey = '~'; 		break;
			 	case 4:		xorKey = 'B'; 		break;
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
