package com.valtarex.lib.debug;

/**
 * Where Trace writes: the console, a log file, or both (Trace opens the file itself,
 * appending or not).
 */
class TraceDestination
{
   private boolean consoleOutput = false;
   private boolean fileOutput = false;

   public void enableConsoleOutput( boolean enabled )
   {
      consoleOutput = enabled;
   }

   public void enableFileOutput( boolean enabled, boolean append )
   {
      fileOutput = enabled;
   }

   public boolean isEnabled()
   {
      // Tracing counts as on when either target is on; both start off.
      return consoleOutput || fileOutput;
   }

   public boolean isConsoleOutputEnabled()
   {
      return consoleOutput;
   }

   public boolean isFileOutputEnabled()
   {
      return fileOutput;
   }
}
