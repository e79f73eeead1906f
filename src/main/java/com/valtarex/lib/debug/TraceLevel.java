package com.valtarex.lib.debug;

/**
 * Which kinds of Trace messages are written.
 */
class TraceLevel
{
   /**
    * Every kind starts disabled, so nothing is written until a level is enabled.
    */
   private boolean info = false;
   private boolean fine = false;
   private boolean error = false;
   /**
    * Stack traces have their own flag, separate from error.
    */
   private boolean stackTrace = false;

   public void enableInfo( boolean enabled )
   {
      info = enabled;
   }

   public void enableFine( boolean enabled )
   {
      fine = enabled;
   }

   public void enableError( boolean enabled )
   {
      error = enabled;
   }

   public void enableStackTrace( boolean enabled )
   {
      stackTrace = enabled;
   }

   public boolean isInfoEnabled()
   {
      return info;
   }

   public boolean isFineEnabled()
   {
      return fine;
   }

   public boolean isErrorEnabled()
   {
      return error;
   }

   public boolean isStackTraceEnabled()
   {
      return stackTrace;
   }
}
