/*
 * Routes log messages through level, filter and format settings to the console and a rolling log
 * file, with all state held in static fields. startLogging reads a Properties set, or a file when
 * none is given, and configures the shared destination, level, format and filter objects. It then
 * opens the writers and prints a status block, while stopLogging prints a closing line and turns
 * output off. logInfo, logFine and logError check the destination, the level and the filter before
 * calling write, which builds one line and starts a new file once the size limit is reached.
 * startLogging must run before messages can appear, because it creates the writers and date
 * formats that write uses.
 */
package com.valtarex.lib.debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Trace
{
   // *******************************************************************************
   // Class data
   // *******************************************************************************
   private static TraceDestination destination = new TraceDestination();
   private static TraceFormat format = new TraceFormat();
   private static TraceLevel level = new TraceLevel();
   private static TraceFilter filter = new TraceFilter();
   /**
    * Created by startLogging only when console output is on and no writer exists; stopLogging
    * drops the reference without closing it, so System.out stays open and the next start builds a
    * fresh autoflushing writer.
    */
   private static java.io.PrintWriter consoleWriter = null;
   /**
    * Non-null only while a log file is open; write skips file output when it is null, and
    * startLogging opens a new file only when it is null.
    */
   private static java.io.PrintWriter fileWriter = null;
   /**
    * Created once by the first startLogging and then reused; write formats with them whenever the
    * date or time stamp is enabled.
    */
   private static java.text.SimpleDateFormat dateFormat = null;
   private static java.text.SimpleDateFormat timeFormat = null;
   /**
    * Set only when the stream property is present and compiles; otherwise it keeps whatever an
    * earlier startLogging stored.
    */
   private static Pattern streamPattern = null;
   /**
    * Built by calling decode directly because static fields initialize in text order and the
    * messages table below is not yet filled at this point.
    */
   private static java.text.SimpleDateFormat fileNameFormat = new java.text.SimpleDateFormat( decode(toChars("")) );
   /**
    * Decimal megabytes, so a limit of 5 means 5,000,000 bytes.
    */
   private static int bytesPerMegabyte = 1000000;
   /**
    * Size limit in megabytes for the rolling log; zero turns rollover off entirely.
    */
   private static int maxFileSize = 0;
   private static int maxFileCount = 0;
   /**
    * Number of the file currently open; 0 means the unnumbered base file.
    */
   private static int fileIndex = 0;
   /**
    * Base name shared by the default log file and every rolled-over file.
    */
   private static String logFilePrefix = decode(toChars(""));
   /**
    * The file whose length write checks before each file write when a size limit is set.
    */
   private static java.io.File logFile = null;
   public static boolean loggingEnabled = false;
   public static boolean flag = false;
   public static boolean debugFlag = false;

   public static void startLogging( String logFileName, Properties configProps )
   {
      Properties props = configProps;
      
      try
      {
      	// Ends any earlier session first, so a repeated call leaves no stale file writer, and both
      	// outputs stay off until the settings below enable them again.
      	stopLogging();
      	
         if ( props == null )
         {
         	try
         	{
	            // Fallback configuration file; if it cannot be read, the method returns with
	            // output still disabled by the stopLogging call above.
	            File prop_file = new File( messages[ 54 ] );
	            FileInputStream fis = new FileInputStream( prop_file );
	            props = new Properties();
	         	props.load( fis );
	         	fis.close();
         	}
         	catch ( Exception e )
         	{
         		return;
         	}
         }

	      // new Boolean(String) is true only for a case-insensitive "true"; any other text yields
	      // false.
	      Boolean consoleFlag = new Boolean( props.getProperty( messages[ 46 ], messages[ 9 ] ).trim() );
	      destination.enableConsoleOutput( consoleFlag );
	      
	      Boolean fileFlag = new Boolean( props.getProperty( messages[ 22 ], messages[ 9 ] ).trim() );
	      
	      // Passed to the FileOutputStream below, where true reopens an existing log at its end
	      // and false truncates it.
	      Boolean appendToFile = new Boolean( props.getProperty( messages[ 43 ], messages[ 68 ] ).trim() );
	      
	      destination.enableFileOutput( fileFlag, appendToFile );
	      
	      Boolean infoFlag = new Boolean( props.getProperty( messages[ 47 ], messages[ 9 ] ).trim() );
	      level.enableInfo( infoFlag );
	      
	      Boolean fineFlag = new Boolean( props.getProperty( messages[ 56 ], messages[ 9 ] ).trim() );
	      level.enableFine( fineFlag );
	      
	      Boolean errorFlag = new Boolean( props.getProperty( messages[ 30 ], messages[ 9 ] ).trim() );
	      level.enableError( errorFlag );
	      
	      Boolean stackTraceFlag = new Boolean( props.getProperty( messages[ 64 ], messages[ 9 ] ).trim() );
	      level.enableStackTrace( stackTraceFlag );
	      
	      String maxFileSizeStr = props.getProperty( messages[ 18 ], "" ).trim();
	      if ( maxFileSizeStr == null || maxFileSizeStr.length() == 0 )
	      {
	      	maxFileSizeStr = "";
	      }
	      // A value that is not a decimal integer makes new Integer throw; the outer catch then
	      // ends the method, leaving every setting after this point unapplied.
	      maxFileSize = ( new Integer( maxFileSizeStr ) ).intValue();
	      
	      String maxFileCountStr = props.getProperty( messages[ 57 ], "" ).trim();
	      if ( maxFileCountStr == null || maxFileCountStr.length() == 0 )
	      {
	      	maxFileCountStr = "";
	      }
	      maxFileCount = ( new Integer( maxFileCountStr ) ).intValue();
	      
	      Boolean asserts = new Boolean( props.getProperty( messages[ 24 ], messages[ 9 ] ).trim() );
	      // Assert checks share this configuration: they report failures only while this flag is
	      // true.
	      Assert.setEnabled( asserts );
	
	      // set the format flags
	      String strFormatFlags = props.getProperty( messages[ 16 ], messages[ 37 ] ).trim();
	      String strContextWidth = props.getProperty( messages[ 36 ], "" ).trim();
	      
	      // A missing or non-numeric width throws here and is ignored, so the format keeps its
	      // previous context width.
	      try
	      {
	      	int width = Integer.parseInt( strContextWidth );
	      	format.setContextWidth( width );
	      }
	      catch ( Exception e1 )
	      {
	      	// something in props not parse-able
	      }
	
	      // Each of the four stamps is on when its marker occurs anywhere in the flags string; a
	      // nonzero Assert.loggingFlag forces all four off regardless.
	      if ( strFormatFlags.indexOf( messages[ 61 ] ) != -1 )
	      {
	      	format.enableDate( true );
	      	if(Assert.loggingFlag != 0)
	      	{
	      		format.enableDate( false );
	      	}
	      }
	      else
	      {
	      	format.enableDate( false );
	      }
	         	            	
	      if ( strFormatFlags.indexOf( messages[ 53 ] ) != -1 )
	      {
	      	format.enableTime( true );
	      	if(Assert.loggingFlag != 0)
	      	{
	      		format.enableTime( false );
	      	}
	      }
	      else
	      {
	      	format.enableTime( false );
	      }
	         	            	
	      if ( strFormatFlags.indexOf( messages[ 50 ] ) != -1 )
	      {
	      	format.enableThread( true );
	      	if(Assert.loggingFlag != 0)
	      	{
	      		format.enableThread( false );
	      	}
	      }
	      else
	      {
	      	format.enableThread( false );
	      }
	         	            	
	      if ( strFormatFlags.indexOf( messages[ 25 ] ) != -1 )
	      {
	      	format.enableContext( true );
	      	if(Assert.loggingFlag != 0)
	      	{
	      		format.enableContext( false );
	      	}
	      }
	      else
	      {
	      	format.enableContext( false );
	      }
	
	      // parse the filter style
	      boolean enableFilter = false;
	      boolean exclusive = false;
	      // A style equal, ignoring case, to messages[14] gives an inclusive filter, and one equal
	      // to messages[63] gives an exclusive one. The exclusive check applies only if the
	      // inclusive one did not match, unless Assert.loggingFlag is nonzero. Any other style
	      // leaves filtering off.
	      String strStyle = props.getProperty( messages[ 51 ], messages[ 58 ] ).trim();
	      if ( strStyle.equalsIgnoreCase( messages[ 14 ] ) == true )
	      {
	      	enableFilter = true;
	      	exclusive = false;
	      }
	      if ( ( enableFilter == false || Assert.loggingFlag != 0 ) && strStyle.equalsIgnoreCase( messages[ 63 ] ) == true )
	      {
	      	enableFilter = true;
	      	exclusive = true;
	      }
	    
	      filter.enableFilter( enableFilter, exclusive );
	      
	      String contextFilter = props.getProperty( messages[ 60 ], "" ).trim();
	      filter.setContextFilter( contextFilter );
	      
	      String messageFilter = props.getProperty( messages[ 28 ], "" ).trim();
	      filter.setMessageFilter( messageFilter );
	      
	      // prepare the pattern for debugging specific connection streams
	      String stream_pattern_string = props.getProperty( messages[ 32 ] );
			// An invalid pattern is reported through writeLine and leaves streamPattern as it was.
			try
			{
				if ( stream_pattern_string != null )
				{
					streamPattern = Pattern.compile( stream_pattern_string );
				}
			}
			catch( PatternSyntaxException e )
			{
				writeLine( messages[ 38 ] + e );
			}
	      
	      // Wraps System.out with autoflush so each println reaches the console at once.
	      if ( consoleFlag.booleanValue() == true && consoleWriter == null )
	      {
	      	java.io.OutputStreamWriter out = new java.io.OutputStreamWriter( System.out );
	         java.io.BufferedWriter bw = new java.io.BufferedWriter( out );
	         consoleWriter = new java.io.PrintWriter( bw, true );
	      }
	
	      // If the file cannot be opened, fileWriter stays null, so write skips the file while
	      // console output continues.
	      if ( fileFlag.booleanValue() == true && fileWriter == null )
	      {
	      	try
	      	{
	      		logFile = new java.io.File( logFileName );
	            java.io.FileOutputStream out = new java.io.FileOutputStream( logFile, appendToFile.booleanValue() );
	            java.io.BufferedOutputStream bw = new java.io.BufferedOutputStream( out );
	            // A fresh session starts at index 0, so the first rollover opens file number 1.
	            fileIndex = 0;
	            fileWriter = new java.io.PrintWriter( bw, true );
	      	}
	      	catch( Exception e )
	      	{
	      		fileWriter = null;
	      	}
	      }
	      
	      if ( dateFormat == null )
	      {
	         dateFormat = new java.text.SimpleDateFormat( messages[ 35 ], java.util.Locale.getDefault() );
	      }
	
	      if ( timeFormat == null )
	      {
	         timeFormat = new java.text.SimpleDateFormat( messages[ 41 ], java.util.Locale.getDefault() );
	      }
	      
	      // write a logging status block to console and file
	      writeLine( messages[ 45 ] );
	      Date d = new Date();
	      writeLine( messages[ 11 ] + dateFormat.format( d ) );
	      writeLine( messages[ 45 ] );
	      writeLine( messages[ 42 ] );
	      writeLine( messages[ 33 ] );
	      writeLine( messages[ 48 ] + System.getProperty( messages[ 23 ] ) );
	      writeLine( messages[ 65 ] + System.getProperty( messages[ 40 ] ) );
	      writeLine( messages[ 59 ] + System.getProperty( messages[ 55 ] ) );
	      writeLine( messages[ 39 ] + System.getProperty( messages[ 21 ] ) );
	      writeLine( messages[ 15 ] + System.getProperty( messages[ 7 ] ) );
	      writeLine( "" );
	      writeLine( messages[ 34 ] );
	      writeLine( messages[ 33 ] );
	      writeLine( messages[ 49 ] + consoleFlag.toString() );
	      writeLine( messages[ 26 ] + fileFlag.toString() );
	      writeLine( messages[ 8 ] + appendToFile.toString() );
	      writeLine( messages[ 52 ] + infoFlag.toString() );
	      writeLine( messages[ 44 ] + fineFlag.toString() );
	      writeLine( messages[ 29 ] + errorFlag.toString() );
	      writeLine( messages[ 10 ] + stackTraceFlag.toString() );
	      writeLine( messages[ 66 ] + maxFileSize );
	      writeLine( messages[ 17 ] + maxFileCount );
	      writeLine( messages[ 27 ] + filter.isEnabled() );
	      // Filter details are printed only when a filter style was recognized above.
	      if ( filter.isEnabled() == true )
	      {
	      	String strFilterType = ((filter.isFilterExclusive())?messages[ 13 ]:messages[ 31 ]);
	      	writeLine( messages[ 62 ] + strFilterType );
	      	writeLine( messages[ 19 ] + filter.getContextFilter() );
	      	writeLine( messages[ 67 ] + filter.getMessageFilter() );
	      }
	      writeLine( messages[ 12 ] + ((streamPattern==null)?"":streamPattern.pattern()) );
	      writeLine( messages[ 45 ] );
	      writeLine( messages[ 20 ] );
	      writeLine( messages[ 45 ] );
		}
		catch( Exception e )
		{
		}									
   }
   
	public static void startLogging( Properties configProps )
	{
		// Default file name is the prefix plus messages[6], the same name write returns to when
		// the rotation wraps.
		startLogging( logFilePrefix + messages[ 6 ], configProps );	
	}
	
   public static String getFullStreamName( String prefix, Object stream )
	{
		// Result is the stream description followed by a timestamp in fileNameFormat, so names
		// taken at different times differ.
		String format_date = fileNameFormat.format( new Date() );
		String description = describeStream( prefix, stream );
		return description + format_date;
   }
   
   private static String describeStream( String prefix, Object stream )
   {
		// A null stream is described by the prefix alone, so isStreamLogged then matches the
		// pattern against the bare prefix.
		if ( stream == null )
			return prefix;
		
		if ( stream instanceof java.net.Socket )
		{
			java.net.Socket sock = (java.net.Socket)stream;
			// Appends local host, local port, remote host and remote port in that order after the
			// prefix.
			return prefix + "" + sock.getLocalAddress().getHostAddress() + "" + sock.getLocalPort() + "" + sock.getInetAddress().getHostAddress() + "" + sock.getPort();
		}
		else
		{
			// Any other object contributes its toString text.
			return prefix + "" + stream;
		}
   }
   
   public static boolean isStreamLogged( String prefix, Object stream )
   {
   	// Needs info tracing on and the prefix to pass the filter as a context with an empty message;
   	// under an inclusive message filter the empty message never contains the filter text, so every
   	// stream is rejected.
   	if ( isTraceEnabled() == false || isFiltered( prefix, "" ) )
   	{
   		return false;
   	}
   	if ( streamPattern == null )
   	{
   		return false;
   	}
   	
		String description = describeStream( prefix, stream );
		Matcher matcher = streamPattern.matcher( description );
		// matches() requires the whole description to match, not a substring: for prefix "db" and
		// a null stream, pattern "db.*" matches but "d" does not.
		return matcher.matches();
   }
   
   public static void stopLogging()
   {
     	try
     	{
      	// write a logging status block to console and file
      	writeLine( messages[ 45 ] );
      	
      	Date d = new Date();
      	// Before the first startLogging, dateFormat is null, so this line throws and the catch
      	// below skips the rest of the block.
      	writeLine( messages[ 70 ] + dateFormat.format( d ) );
      	writeLine( messages[ 45 ] );
      	writeLine( "" );
      	// close the file and the console writers
      	if ( fileWriter != null )
      	{
         	// Closed and dropped so the next startLogging opens the file again.
         	fileWriter.close();
         	fileWriter = null;
      	}
      	if ( consoleWriter != null )
      	{
      		consoleWriter = null;
      	}
      	
      	destination.enableConsoleOutput( false );
      	destination.enableFileOutput( false, false );
     	}
     	catch ( Exception e )
     	{
     		// suppress errors
     	}
     	
     	// Repeated outside the try so both outputs end up disabled even when the block above
     	// throws part-way, as on the very first call.
     	destination.enableConsoleOutput( false );
     	destination.enableFileOutput( false, false );
   }
   
   private static void write( String context, String message, boolean error, Throwable t )
   {
      try
      {
      	// if tracing is globally disabled, just return
      	if ( destination.isEnabled() == false )
      	{
         	return;
      	}
      	// if every level is disabled, just return
      	if ( level.isInfoEnabled() == false && level.isFineEnabled() == false && level.isErrorEnabled() == false )
      	{
         	return;	
      	}
      	// if the context or message are null, just return
      	if ( context == null || message == null )
      	{
         	return;
      	}
      	
      	// get the current time and date
      	java.util.Date d = new java.util.Date();
      	
      	// build the common message parts
      	StringBuffer strbuf = new StringBuffer();
      	// optionally log the date stamp
      	if ( format.isDateEnabled() == true )
      	{
         	strbuf.append( dateFormat.format( d ) );
         	strbuf.append( " " );
      	}
      	// optionally log the time stamp
      	if ( format.isTimeEnabled() == true )
      	{
         	strbuf.append( timeFormat.format( d ) );
         	strbuf.append( " " );
      	}
      	// optionally log the thread name
      	if ( format.isThreadEnabled() == true )
      	{
         	strbuf.append( Thread.currentThread().getName() );
         	strbuf.append( " " );
      	}
      	// optionally log the context identifier, which can be fixed width
      	if ( format.isContextEnabled() == true )
      	{
         	// Widths of 5 or less leave the context at its own length; larger widths truncate or
         	// pad it to a fixed column.
         	int contextWidth = format.getContextWidth();
         	if ( contextWidth > 5 )
         	{
            	if ( context.length() > contextWidth )
            	{
               	// Keeps width minus two characters and adds the messages[3] marker: with width 10,
               	// "NetworkManager" keeps "NetworkM".
               	context = context.substring( 0, contextWidth - 2 ) + messages[ 3 ];
            	}
	            if ( context.length() < contextWidth )
	            {
	            	// Pads with spaces up to the width: "IO" at width 8 becomes "IO" plus six
	            	// spaces.
	            	while( context.length() < contextWidth )
	            	{
	            		context = context + " ";
	            	}
	            }
         	}
         	
	         strbuf.append( "" );
	         strbuf.append( context );
	         strbuf.append( messages[ 4 ] );
      	}
			
      	// handle errors differently than informational and fine messages
      	// turn errors into upper case and escape any non-printable characters
      	String stackTraceString = "";
      	if ( error )
      	{
         	// for errors, log a leading error indicator string
         	strbuf.append( messages[ 5 ] );
         	// convert to upper case and map special characters into hex
         	message = escapeNonPrintable( message.toUpperCase() );
         	
         	// log the message
         	strbuf.append( message );
         	strbuf.append( messages[ 2 ] );
         	if ( level.isStackTraceEnabled() == true )
         	{
            	// write a stack trace unconditionally if the level says to
            	java.io.StringWriter strWriter = new StringWriter();
            	java.io.PrintWriter pw = new PrintWriter( strWriter );
            	// With no throwable given, a new one is created here, so the printed trace shows
            	// the call path into write, including Trace's own frames.
            	if ( t == null )
            	{
            		t = new Throwable();
            	}
            	t.printStackTrace( pw );
            	stackTraceString = messages[ 5 ] + strWriter.toString() + messages[ 2 ];
         	}
      	}
      	else
      	{
         	// for informational and fine messages, simply log a leading string
         	strbuf.append( messages[ 1 ] );
         	// escape any non-printable characters
         	message = escapeNonPrintable( message );
         	// log the message
         	strbuf.append( message );
      	}
      	
      	// now log to the console and/or the file, as appropriate
      	if ( consoleWriter != null && destination.isConsoleOutputEnabled() == true )
      	{
            // The stack trace, when present, is printed as a separate println after the message
            // line, on the console first and then in the file.
            consoleWriter.println( strbuf.toString() );
            if ( stackTraceString.length() > 0 )
            {
            	consoleWriter.println( stackTraceString );
            }
      	}
      	if ( fileWriter != null && destination.isFileOutputEnabled() == true )
      	{
      		// Rollover is checked only when a size limit was configured.
      		if ( maxFileSize != 0 )
      		{
      			// Locks on the class so two threads crossing the limit together roll over only
      			// once; the second sees the new, short file.
      			synchronized( Trace.class )
      			{
      				// roll over to the next log file once the size limit is reached
      				if ( logFile.length() >= ( maxFileSize * bytesPerMegabyte - 100 ) )
      				{
      					close();
      					fileIndex ++;
      					try
      					{
      						// With maxFileCount 3, the files go base, 1, 2, then back to the base
      						// name at index 0; with maxFileCount 0 the index never equals it, so
      						// each rollover opens a new numbered file.
      						if ( fileIndex == maxFileCount )
      						{
      							logFile = new java.io.File( logFilePrefix + messages[ 6 ] );
      							fileIndex = 0;
      						}
      						else
      						{
      							logFile = new java.io.File( logFilePrefix + fileIndex + messages[ 6 ] );
      						}
      						new RandomAccessFile( logFile, messages[ 0 ]  );
      						// Opened without append, so a file reused by the rotation starts
      						// empty.
      						java.io.FileOutputStream out = new java.io.FileOutputStream( logFile, false );
		               	java.io.BufferedOutputStream bw = new java.io.BufferedOutputStream( out, 10 );
		               	fileWriter = new java.io.PrintWriter( bw, true );
      					}
      					catch (IOException e)
      					{
      						// After a failure, file output stops until the next startLogging,
      						// which reopens because fileWriter is null.
      						e.printStackTrace();
      						fileWriter = null;
      						return;
      					}
      				}
      			}
      		}
            fileWriter.println( strbuf.toString() );
            if ( stackTraceString.length() > 0 )
            {
               fileWriter.println( stackTraceString );
            }
      	}
      }
      catch ( Exception e )
      {
      	// suppress exceptions
      }
   }
   
   public static void close()
   {
   	// Requires fileWriter to be non-null; it leaves the field pointing at the closed writer, which
   	// write replaces right after calling this.
   	fileWriter.flush();
   	fileWriter.close();
   }
   
   // log an informational message if logging and the level are enabled
   public static void logInfo( String context, String message )
   {
   	// Each entry point checks destination, level and filter first, so disabled or filtered calls
   	// return before any string work in write.
   	if ( destination.isEnabled() == false )
   	{
   		return;
   	}
   	if ( level.isInfoEnabled() == false )
   	{
   		return;
   	}
   	if ( isFiltered( context, message ) == true )
   	{
   		return;
   	}
   	
   	write( context, message, false, null );
   }
   
   // log a FineTrace tracing message if enabled
   public static void logFine( String context, String message )
   {
   	if ( destination.isEnabled() == false )
   	{
   		return;
   	}
   	if ( level.isFineEnabled() == false )
   	{
   		return;
   	}
   	if ( isFiltered( context, message ) == true )
   	{
   		return;
   	}
   	
   	write( context, message, false, null );
   }
   
   // log an error message and optional stack trace
   public static void logError( String context, String message, Throwable t )
   {
   	if ( destination.isEnabled() == false )
   	{
   		return;
   	}
   	if ( level.isErrorEnabled() == false )
   	{
   		return;
   	}
   	if ( isFiltered( context, message ) == true )
   	{
   		return;
   	}
      
      write( context, message, true, t );
   }
   
   // same as the first method but with a null throwable, so a stack trace will be logged manually
   public static void logError( String context, String message )
   {
   	logError( context, message, null );
   }
   
   // this method writes a single line of data with an empty context through write(),
   // so it reaches the console and/or the file as configured
   private static void writeLine( String line )
   {
   	// Skips the per-level and filter checks of the public entry points; write still drops the line
   	// unless some level is enabled.
   	write( "", line, false, null );
   }
   
   // this method determines whether a given logging context/message pairing should be
   // blocked from the console and files
   private static boolean isFiltered( String context, String message )
   {
   	// filters are disabled, just return unless they are enabled
   	if ( filter.isEnabled() == false )
   	{
   		// With filtering off, no message is blocked.
   		return false;
   	}
   	
   	// get the filter strings from the current configuration
   	String contextFilter = filter.getContextFilter().trim().toUpperCase();
   	String messageFilter = filter.getMessageFilter().trim().toUpperCase();
   	boolean exclusive = filter.isFilterExclusive();
   	
   	// determine whether the context and/or message parameters,
   	// pass each respective filter
   	boolean contextPasses = false;
   	boolean messagePasses = false;
   	if ( contextFilter.length() > 0 )
   	{
   		String contextUpper = context.trim().toUpperCase();
   		if ( contextUpper.indexOf( contextFilter ) != -1 )
   		{
   			contextPasses = true;
   		}
   	}
   	   	
   	if ( messageFilter.length() > 0 )
   	{
   	   	String messageUpper = message.trim().toUpperCase();
   	   	if ( messageUpper.indexOf( messageFilter ) != -1 )
   	   	{
   			messagePasses = true;
   	   	}
   	}
   	
   	// Example of exclusive mode with context filter "NET": logError("Network", ...) is blocked,
   	// while logError("Disk", ...) is written.
   	if ( exclusive == true )
   	{
   		// an exclusive filter blocks the message when every specified filter matches
   		if ( contextFilter.length() > 0 && messageFilter.length() > 0 )
   		{
   			if ( context.trim().toUpperCase().indexOf( contextFilter ) != -1 &&
   				  message.trim().toUpperCase().indexOf( messageFilter ) != -1 )
   			{
   				return true;
   			}
   			else
   			{
   				return false;
   			}
   		}
   		else if ( contextFilter.length() > 0 )
   		{
   			if ( context.trim().toUpperCase().indexOf( contextFilter ) != -1 )
   			{
   				return true;
   			}
   			else
   			{
   				return false;
   			}
   		}
   		else if ( messageFilter.length() > 0 )
   		{
   			if ( message.trim().toUpperCase().indexOf( messageFilter ) != -1 )
   			{
   				return true;
   			}
   			else
   			{
   				return false;
   			}
   		}
   		else
   		{
   			return false;
   		}
   	}
   	else
   	{
   		// an inclusive filter blocks the message unless every specified filter matches
   		if ( contextFilter.length() > 0 && messageFilter.length() > 0 )
   		{
   			// Example of inclusive mode with context "NET" and message "TIMEOUT": ("Network",
   			// "read timeout") passes, but ("Network", "connected") is blocked.
   			if ( context.trim().toUpperCase().indexOf( contextFilter ) != -1 &&
   				  message.trim().toUpperCase().indexOf( messageFilter ) != -1 )
   			{
   				return false;
   			}
   			else
   			{
   				return true;
   			}
   		}
   		else if ( contextFilter.length() > 0 )
   		{
   			if ( context.trim().toUpperCase().indexOf( contextFilter ) != -1 )
   			{
   				return false;
   			}
   			else
   			{
   				return true;
   			}
   		}
   		else if ( messageFilter.length() > 0 )
   		{
   			if ( message.trim().toUpperCase().indexOf( messageFilter ) != -1 )
   			{
   				return false;
   			}
   			else
   			{
   				return true;
   			}
   		}
   		else
   		{
   			// With no filter strings set, neither mode blocks anything.
   			return false;
   		}
   	}      	
   }
   
   // this method converts a passed string into a string of printable characters
   private static String escapeNonPrintable( String buffer )
   {
      // internally, just append the translated string to a string buffer
      StringBuffer sb = new StringBuffer();
      for ( int i = 0; i < buffer.length(); i++ )
      {
      	// Only the low byte is tested: '\n' (10) is escaped as hex "A", and U+010A, whose low byte
      	// is also 0x0A, is escaped the same way, while U+0141 has low byte 0x41 and passes through
      	// unchanged.
      	int val = buffer.charAt( i ) & 0xff; 
         // if the character is within the ascii printable range, just pass it on
         if ( val >= 32 && val < 127 )
         {
            sb.append( buffer.charAt( i ) );
         }
         
         // for all characters outside the printable range, just write a hex escape sequence
         else
         {
         	String hex = Integer.toHexString( val );
         	if ( hex.length() == 1 )
         	{
         		hex = "" + hex;
         	}
         	
         	// The uppercase hex digits follow the messages[69] marker.
         	sb.append( messages[ 69 ] );
         	sb.append( hex.toUpperCase() );
         	sb.append( "" );
         }
      }
      // convert the string buffer back into a simple string
      return sb.toString();
   }
   
   // this accessor returns true if tracing is globally enabled and the info level
   // is enabled. filtering can/will still block you, but this is a reasonable first
   // test of whether you will get anything
   public static boolean isTraceEnabled()
   {
   	return destination.isEnabled() && level.isInfoEnabled();
   }
        
   /**
    * XORs each character with one of five key characters chosen by its index mod 5, which makes
    * the transform its own inverse, then interns the result.
    */
   private static String decode(char[] ac)
   {
       for(int i = 0; i < ac.length; i++)
           ac[i] ^= ((char)(i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\013' : 'D' : 'I' : '^' : '('));

       return (new String(ac)).intern();
   }

   /**
    * A one-character input gets an extra XOR with '\013' before decode applies its own index-0
    * key.
    */
   private static char[] toChars(String s)
   {
       char[] ac = s.toCharArray();
       if(ac.length == 1)
           ac[0] = (char)(ac[0] ^ '\013');
       return ac;
   }

   /**
    * Indexed throughout the class; it is filled at the end of static initialization, before any
    * method can run.
    */
   private static final String messages[] = {
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
       decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
   };
}
