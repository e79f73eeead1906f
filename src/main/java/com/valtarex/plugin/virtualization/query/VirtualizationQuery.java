package com.valtarex.plugin.virtualization.query;

import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a means to generically query specific VSI instances.
 *
 */

public class VirtualizationQuery implements IQuery {

    /**
     * The query container which we will use to harvest the callback method values.
     */
    private QueryObject m_queryObject;

    /**
     * The topics for which the query will look for.
     */
    private List<VSIConstantsInterface.CollectionTopicsEnum> m_topics;

    /**
     * Constructor for a group (topics) of query data.
     *
     * @param pQueryObject The QueryObject
     */
    VirtualizationQuery(QueryObject pQueryObject)
    {
        m_queryObject = pQueryObject;
        m_topics = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
    }

    /**
     * Performs the query and adds it to the query container.
     *
     * @throws QueryException if VSI fails.
     */

    @Override
    public Map<String, Object> find() throws QueryException {

        QueryObject result = null;

        // Without a query object, no collection is attempted and an empty map is returned rather
        // than an error.
        if ( null != m_queryObject ) {
            try {
                // VsiPortal.collectData receives a fresh copy of the topic list, so whatever it
                // does to its list argument leaves m_topics unchanged.
                ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics = new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>();
                topics.addAll( m_topics );
                result = VsiPortal.collectData( m_queryObject, topics );

            } catch ( VsiException ex ) {
                throw new QueryException(ex);
            }
        }

        // A null result from collectData produces an empty map, so callers cannot tell "no data"
        // apart from "no query object".
        return buildMap(result);

    }

    /**
     * Adds a topic to the query.
     *
     * @param topic The topic to add to the query.
     */
    @Override
    public void addTopic(Enum topic)
    {
        // Only CollectionTopicsEnum values are stored; null or any other enum throws, so m_topics
        // never holds nulls.
        if ( ( topic == null ) || ( !( topic instanceof VSIConstantsInterface.CollectionTopicsEnum ) ) ) {
            throw new IllegalArgumentException(
                "Topic must be of type " + VSIConstantsInterface.CollectionTopicsEnum.class.getName() );
        }

        m_topics.add(( VSIConstantsInterface.CollectionTopicsEnum ) topic );
    }

    private Map<String, Object> buildMap(QueryObject pObject)
    {
        // Each property of the result is copied into a new map, so later changes to the
        // QueryObject do not show up in the returned map.
        Map<String, Object> map = new HashMap();

        if ( null != pObject ) {
            final Set<String> keys = pObject.getPropertyMap().getKeys();
            final Iterator<String> iterator = keys.iterator();

            while ( iterator.hasNext() ) {

                String key = iterator.next();
                Object obj = pObject.getPropertyMap().getProperty(key);
                map.put(key, obj);
            }
        }
        return map;
    }

    /**
     * Gets the number of topics that this query is configured for.
     *
     * @return The number of topic.
     */
    protected int getNumberOfTopics() {
        return m_topics.size();
    }
}
