package com.valtarex.lib.util;

/**
 * A user name with its password; both are empty until set.
 */
public class UsernamePassword
{
    private String username = "";

    private String password = "";

    /**
     * Sets the user name, then the password. Neither setter checks for null, so the getters can
     * return null despite the empty defaults.
     */
    public void setUsernamePassword(String username, String password)
    {
        setUsername(username);
        setPassword(password);
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
