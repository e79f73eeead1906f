package com.valtarex.plugin.virtualization.query;

import java.util.Map;

/**
 * Wrapper or adapter for {@QueryObject} obviously, aiming to allow for arbitrary and expanded
 * lookup methods.
 *
 */
public interface IQuery {

    /**
     * Performs the query and returns the results in a map of Key/Value pairs.   Failed
     * queries result in a QueryException.
     *
     * @return The Map of Script Key/Values
     */
    public Map find() throws QueryException;

    /**
     * Adds a topic to the query.
     *
     * @param topic The topic enumeration to add.  Takes a generic enumeration but must be of type of
     * {@CollectionTopicsEnum}
     */
    public void addTopic(Enum topic);

}
