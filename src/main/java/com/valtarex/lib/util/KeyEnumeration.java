/*
 * Enumerates the keys of a CompositeResourceBundle by chaining each position's own key enumeration
 * in order, loading bundles as it reaches them. A key present in several bundles is returned once
 * per bundle.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

class KeyEnumeration implements Enumeration
{
    private int index;
    private Enumeration current;

    final CompositeResourceBundle owner;

    KeyEnumeration(CompositeResourceBundle loader)
    {
        this.owner = loader;
        index = 0;
        current = null;
    }

    public boolean hasMoreElements()
    {
        // Steps past positions that loaded nothing or whose keys are used up until one has a key
        // or all count positions are consumed.
        while (index < CompositeResourceBundle.bundleCount(owner) && (current == null || !current.hasMoreElements())) {
            ResourceBundle rb = CompositeResourceBundle.bundleAt(owner, index++);
            if (rb == null) {
                current = null;
            }
            else {
                current = rb.getKeys();
            }
        }
        if (current == null)
            return false;

        return current.hasMoreElements();
    }

    public Object nextElement()
    {
        // Calling hasMoreElements first leaves current on an enumeration that still has an
        // element.
        if (hasMoreElements())
            return current.nextElement();

        throw new NoSuchElementException();
    }
}
