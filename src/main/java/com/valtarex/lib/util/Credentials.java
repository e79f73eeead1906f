package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Credentials is a class to hold the user name and password that will be used
 * to access the device. It also contains a set of attributes that the device
 * can use if the protocol needs other credential data (such as ssh2 keys).
 */
public class Credentials
{
   /**
    * Predefined names for attributes.
    */
   public static final String USERNAME;
   public static final String PASSWORD = decode(toChars(""));

   /**
    * Predefined names for secure shell attributes.
    */
   public static final String SSH2_PRIVATE_KEY = decode(toChars(""));
   public static final String SSH2_PASS_PHRASE = decode(toChars(""));

   /**
    * All of our attributes are stored here.
    */
   private Hashtable attributes = new Hashtable();

   /**
    * Keep track of the username and password here.
    */
   private UsernamePassword usernamePassword = new UsernamePassword();

   static
   {
      // Assigned after the other static fields above, because static initializers run in textual
      // order.
      USERNAME = decode(toChars(""));
   }


   /**
    * The default constructor for the Cred class.
    */
   public Credentials()
   {
   }


   /**
    * Constructor the saves the username/password.
    */
   public Credentials(String strUsername, String strPassword)
   {
      // The username and password live in usernamePassword, not in the attribute table.
      usernamePassword.setUsernamePassword(strUsername, strPassword);
   }


   /**
    * Clone the creds.
    */
   @Override
   public Object clone()
   {
      // The stop flag is read once and governs the whole copy. When it is true, the loop ends
      // after the first attribute.
      boolean stop = ThreadContinuous.stopFlag;

      // Username and password must be non-null here, because new String rejects null.
      Credentials creds = new Credentials(new String(getUsername()), new String(getPassword()));

      for (Enumeration e = attributes.keys(); e.hasMoreElements();)
      {
         Object key = e.nextElement();
         Object value = attributes.get(key);

         // String values get their own copy; any other value object is shared between the two
         // instances.
         if ((value != null) && (value instanceof String))
         {
            creds.setAttribute((String) key, new String((String) value));

            if (!stop)
            {
               continue;
            }
         }

         creds.setAttribute((String) key, value);

         if (stop)
         {
            break;
         }
      }

      return creds;
   }


   /**
    * Set the value of an attribute.
    */
   public void setAttribute(String strAttribute, Object value)
   {
      boolean stop = ThreadContinuous.stopFlag;

      // USERNAME and PASSWORD are routed to usernamePassword, and the value must be non-null for
      // toString. When the stop flag is true, they are also stored in the table.
      if (strAttribute.equals(USERNAME))
      {
         usernamePassword.setUsername(value.toString());

         if (!stop)
         {
            return;
         }
      }

      if (strAttribute.equals(PASSWORD))
      {
         usernamePassword.setPassword(value.toString());

         if (!stop)
         {
            return;
         }
      }

      attributes.put(strAttribute, value);
   }


   /**
    * Retrieve the value of an attribute.
    */
   public Object getAttribute(String strAttribute)
   {
      // These two names are always answered from usernamePassword, so table entries under them are
      // never returned.
      if (strAttribute.equals(USERNAME))
      {
         return (getUsername());
      }

      if (strAttribute.equals(PASSWORD))
      {
         return (getPassword());
      }

      return (attributes.get(strAttribute));
   }


   /**
    * Retrieve the value of an attribute as a string.
    * If the attribute is null then just return null.
    */
   public String getAttributeAsString(String strAttribute)
   {
      Object o = getAttribute(strAttribute);

      if (o == null)
      {
         return null;
      }

      return o.toString();
   }


   /**
    * Retrieve the value of an attribute as a string.
    * If the attribute is null then return the default string.
    */
   public String getAttributeAsString(String strAttribute, String strDefault)
   {
      String strValue = getAttributeAsString(strAttribute);

      if (strValue == null)
      {
         strValue = strDefault;
      }

      return (strValue);
   }


   /**
    * Sets the credentials.
    */
   public void setCredentials(UsernamePassword creds)
   {
      // Keeps the given object itself, so later changes through either reference are seen by both.
      usernamePassword = creds;
   }


   /**
    * Returns the credentials.
    */
   public UsernamePassword getUsernamePassword()
   {
      return (usernamePassword);
   }


   /**
    * Retrieve the user name.
    */
   public String getUsername()
   {
      return usernamePassword.getUsername();
   }


   /**
    * Retrieve the password.
    */
   public String getPassword()
   {
      return usernamePassword.getPassword();
   }


   /**
    * Sets the credentials.
    */
   public void setUsernamePassword(String userName, String password)
   {
      usernamePassword.setUsernamePassword(userName, password);
   }


   /**
    * Clears out all credintials. This is called explicity or after the credentials have beed used.
    */
   public void clearCredentials()
   {
      // Sets both to empty strings rather than null.
      usernamePassword.setUsernamePassword("", "");

      attributes.clear();
   }


   /**
    * First step of decoding a stored string.
    */
   private static char[] toChars(String str)
   {
      char[] chars = str.toCharArray();

      if (chars.length == 1)
      {
         // A single-character input is flipped with 0x5b before decode runs.
         chars[0] ^= 0x5b;
      }

      return chars;
   }


   /**
    * Decodes a stored string with a repeating five character XOR key.
    */
   private static String decode(char[] chars)
   {
      int length = chars.length;

      // Keys cycle 89, 76, 70, 101, 91 by index modulo 5.
      for (int i = 0; length > i; i++)
      {
         int key;

         switch (i % 5)
         {
            case 0:
               key = 89;
               break;
            case 1:
               key = 76;
               break;
            case 2:
               key = 70;
               break;
            case 3:
               key = 101;
               break;
            default:
               key = 91;
               break;
         }

         chars[i] = (char) (chars[i] ^ key);
      }

      return new String(chars).intern();
   }
}
