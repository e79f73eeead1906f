package com.valtarex.lib.debug;

/**
 * Filter of Trace messages by context and message text; exclusive filters drop the matches,
 * inclusive ones keep only the matches.
 */
class TraceFilter
{
   private boolean enabled = false;
   private boolean exclusive = false;
   private String contextFilter = "";
   private String messageFilter = "";

   public void enableFilter( boolean enabled, boolean exclusive )
   {
      this.enabled = enabled;
      // The exclusive flag is kept even while the filter is disabled.
      this.exclusive = exclusive;
   }

   public void setContextFilter( String filter )
   {
      // A null filter is stored as the empty string, so the getters never return null.
      contextFilter = ( filter == null ) ? "" : filter;
   }

   public void setMessageFilter( String filter )
   {
      messageFilter = ( filter == null ) ? "" : filter;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public boolean isFilterExclusive()
   {
      return exclusive;
   }

   public String getContextFilter()
   {
      return contextFilter;
   }

   public String getMessageFilter()
   {
      return messageFilter;
   }
}
