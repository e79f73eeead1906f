package com.valtarex.lib.debug;

import javax.swing.SwingUtilities;

/**
 * Assertion failures go through Trace.logError, so Trace's destination, level and filter settings
 * decide whether anything is actually written.
 */
public class Assert
{
   protected static boolean m_bIsEnabled = false;
   public static int loggingFlag;
   public static int mode;
   public static final String TRACE_CONTEXT = decode(toChars(""));

    // This class provides a testing method similar in function and name to
    // the assert() macro in C and C++. This method is called with a single
    // boolean argument. If the passed argument is false, then the assertion()
    // method logs an error message together with the current stack trace.
    // The checks are controlled by the static member variable m_bIsEnabled,
    // so they can be disabled merely by calling setEnabled( false ).

   private static void reportFailure( Object o )
   {
      // A fresh Throwable records the caller's stack. Whether that stack is printed depends on
      // Trace's stack trace level.
      Throwable t = new Throwable();
      Trace.logError( TRACE_CONTEXT, String.valueOf( o ), t );
   }
   
   public static void assertion( boolean bIsTrue )
   {
   	if ( m_bIsEnabled == true ) 
   	{
	      if ( bIsTrue == false )
	      {
	         // A null message reaches Trace as the text "null", via String.valueOf.
	         reportFailure( null );
	      }
   	}	      
   }
   
   public static void assertion( boolean bIsTrue, Object o )
   {
   	if ( m_bIsEnabled == true ) 
   	{
	      if ( bIsTrue == false )
	      {
	         reportFailure( o );
	      }
   	}	      
   }
   
   /**
    * Reports a failure when called on the event dispatch thread. isEventDispatchThread below is
    * the reverse check.
    */
   public static void isNotEventDispatchThread()
   {
   	if ( m_bIsEnabled == true ) 
   	{
	      if ( SwingUtilities.isEventDispatchThread() == true )
	      {
	         reportFailure( messages[0] );
	      }
   	}
   }
   
   public static void isEventDispatchThread()
   {
   	if ( m_bIsEnabled == true ) 
   	{
	      if ( SwingUtilities.isEventDispatchThread() == false )
	      {
	         reportFailure( messages[1] );
	      }
   	}
   }
   
   /**
    * Trace.startLogging also sets this from its configuration on every restart.
    */
   public static void setEnabled( boolean bIsEnabled )
   {
   	m_bIsEnabled = bIsEnabled;
   }
   
   /**
    * XORs each character in place with a key chosen by its position modulo 5, then interns the
    * result.
    */
   private static String decode(char[] ac)
   {
       for(int i = 0; i < ac.length; i++)
           ac[i] ^= ((char)(i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'a' : '\037' : '+' : ' ' : '\021'));

       return (new String(ac)).intern();
   }

   private static char[] toChars(String s)
   {
       char[] ac = s.toCharArray();
       // Single-character strings get an extra XOR before decode.
       if(ac.length == 1)
           ac[0] = (char)(ac[0] ^ 'a');
       return ac;
   }

   private static final String messages[] = {
       decode(toChars("")), decode(toChars(""))
   };   
}
