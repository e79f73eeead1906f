package com.valtarex.lib.debug;

/**
 * Which fields Trace puts in front of each message, and how wide the context column is.
 */
class TraceFormat
{
   /**
    * Every field starts off, so a new format adds nothing in front of the message.
    */
   private boolean date = false;
   private boolean time = false;
   private boolean thread = false;
   private boolean context = false;
   private int contextWidth = 0;

   public void enableDate( boolean enabled )
   {
      date = enabled;
   }

   public void enableTime( boolean enabled )
   {
      time = enabled;
   }

   public void enableThread( boolean enabled )
   {
      thread = enabled;
   }

   public void enableContext( boolean enabled )
   {
      context = enabled;
   }

   /**
    * The width is stored as given, with no range check on zero or negative values.
    */
   public void setContextWidth( int width )
   {
      contextWidth = width;
   }

   public boolean isDateEnabled()
   {
      return date;
   }

   public boolean isTimeEnabled()
   {
      return time;
   }

   public boolean isThreadEnabled()
   {
      return thread;
   }

   public boolean isContextEnabled()
   {
      return context;
   }

   public int getContextWidth()
   {
      return contextWidth;
   }
}
