package com.valtarex.plugin.virtualization.query;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.query.keys.BaseKey;
import com.valtarex.plugin.virtualization.query.keys.ESXKey;
import com.valtarex.plugin.virtualization.query.keys.HYPERVKey;
import com.valtarex.plugin.virtualization.query.keys.Key;
import com.valtarex.plugin.virtualization.query.keys.VCKey;
import com.valtarex.plugin.virtualization.query.keys.VMKey;
import com.valtarex.plugin.virtualization.query.keys.VMMKey;
import com.valtarex.plugin.virtualization.query.keys.XENKey;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a mechanically generic query object for executing against the Virtualization API.  A {@link Map} of the
 * Controller properties and a Target {@link Map} are provided to the factory to generate the specific query.
 * In addition, the specific Interface description and corresponding interface topics of the master map is needed.
 * Thus, if, for example, LastWriteTime is needed, the topic specific VirtualMachine.CollectionTopics.Configuration would
 * be sought.<p>
 *
 * A lookup map of Commands to their model-specific topics allows for the query generation to masquerade as script
 * dispatched to the device instead of being a purely programmatic panel that inputs interface descriptions and topics.
 *
 * Note, QueryFactory is a Singleton.
 *
 */
public class QueryFactory {

    /**
     * The instance of the singleton for the scope of the current runtime.
     */

    private static QueryFactory mInstance = null;


    private static final String TRACE_CONTEXT = "VirtualPlugin.QueryFactory::";

    /**
     * The constructor populates every key family's static maps before any lookup, so
     * getDefinitionKey and lookupTopic only find entries once the first getInstance call has run
     * this.
     */
    private QueryFactory() {

        Trace.logInfo(TRACE_CONTEXT + "QueryFactory()", "Entering QueryFactory constructor.");

        //Currently static loading of keys during construction.
        ESXKey.map();
        VCKey.map();
        VMKey.map();
        XENKey.map();
        HYPERVKey.map();
        VMMKey.map();

        // The singleton is published here rather than in getInstance; getInstance hands back the
        // object built by new, which is this same instance.
        mInstance = this;

          Trace.logInfo(TRACE_CONTEXT + "QueryFactory()", "Exiting QueryFactory constructor.");

    }

    /**
     * Returns the QueryFactory singleton instance.
     *
     * @return The instance of this factory.
     */

    public static QueryFactory getInstance() {

        Trace.logInfo(TRACE_CONTEXT + "getInstance()", "Entering getInstance method.");

        // The null check and construction are not synchronized, so two threads calling at once can
        // each build a factory and rerun every map() call.
        if (  null == mInstance ) {

            Trace.logInfo(TRACE_CONTEXT + "getInstance()", "Creating new  QueryFactory instance.");

            return new QueryFactory();

        } else {
            Trace.logInfo(TRACE_CONTEXT + "getInstance()", "returning QueryFactory instance:"+mInstance );
            return mInstance;
        }
    }

    /**
     *
     * Creates the query based on table-driven logic that determines the supporting topic and callback.
     * For example, LastWriteTime needs VirutalMachine.CollectionTopics.Configuration topic with getLastWriteTime
     * supported by the controller.
     *
     *
     * @param controllerMap The property map that was harvested from the VSI query function.  For example, the managed device IP
     * address as well as other descriptive information about the controller itself is critical for determining how it's
     * treated.
     *
     * @param targetMap The target map that was harvested from the VSI query function.  The map has info on a particular
     * VM that can be used for report methods requiring a more targeted queries.
     *
     * @param szDefinition The Interface Definition name or core command.  For example, VsiConnCommands.CPU_CORES
     * @return The query object being maintained for the scope of the lookup and any further needed information parsing.
     *
     */

    public IQuery createQuery(Map controllerMap, Map targetMap, String szDefinition) throws QueryException {

        Trace.logInfo(TRACE_CONTEXT + "createQuery()", "Entering createQuery method:");

        // Extract the unit type of the target.
        String szUnitType = (String) targetMap.get("AvctType");
        Trace.logInfo(TRACE_CONTEXT + "createQuery()", "szUnitType = " + szUnitType);
        
        // An unsupported unit type throws QueryException here, before any topic lookup or VSI
        // work. A null AvctType, or a null targetMap, fails earlier with a NullPointerException.
        Key definitionKey = getDefinitionKey(szUnitType,
                szDefinition);

        //Now, we need to find the topic that is supported by the callback.
        VSIConstantsInterface.CollectionTopicsEnum topic = lookupTopic(definitionKey);
        Trace.logInfo(TRACE_CONTEXT + "createQuery()", "CollectionTopicsEnum topic = " + topic);
        //Get the actual query object into our custody, throwing a QueryException on error.
        QueryObject qo = null;
        try {
            // A DSViewException is logged and rethrown as QueryException, so callers only have to
            // handle the one checked exception type.
            qo = VirtualizationUtils.getQueryObject(VirtualPlugin.getInstance(), controllerMap, targetMap, false);
        } catch (DSViewException ex) {
            Logger.getLogger(QueryFactory.class.getName()).log(Level.SEVERE, null, ex);
            throw new QueryException(ex);
        }
        IQuery query = new VirtualizationQuery(qo);
        query.addTopic(topic);
        Trace.logInfo(TRACE_CONTEXT + "createQuery()",
                           "exiting method while returning: " + query);

        return query;
    }

    private VSIConstantsInterface.CollectionTopicsEnum lookupTopic(Key definitionKey) {

        Trace.logInfo(TRACE_CONTEXT + "createQuery()", "Entering lookupTopic method:");

        // A null key, or a key with no topic mapping, returns null, because HashMap allows null
        // lookups.
        return BaseKey.TOPICS.get(definitionKey);

    }

    /**
     * Retrieves the 'DefinitionKey', a generic name for the command that is consistently applied across
     * Interface definitions.  So for example, the Linux getLastWriteTime model is WRITE_TIME.
     * This command is the source of camouflage whereby it masquerades as the requested command.
     * <p>
     * So, a map look is applied including to unit type whereby an ESX unit issues requests upon
     * ".Config".  (Note, Base definition listing comes into play here).
     * </p>
     *
     * @param szUnitType The controller's unit type, for example, ESX unit type is "virtualEsx".
     * @param szDefinition The definition name, for example, getLastWriteTime has an interface definition name
     * of "getLastWriteTime"
     * @return The interface definition key
     */

    public Key getDefinitionKey(String szUnitType, String szDefinition) throws QueryException {

        Trace.logInfo(TRACE_CONTEXT + "createQuery()", "Entering getDefinitionKey method:");
        Trace.logInfo(TRACE_CONTEXT + "createQuery()", "szUnitType = " + szUnitType + " szDefinition = " + szDefinition);

        //UnitType names take the form of their legacy names, typically:ESX_UNIT_TYPE = "virtualEsx";
        if (szUnitType.endsWith("virtualEsx")) {
            return ESXKey.get(szDefinition);
        } else if (szUnitType.endsWith("virtualCenter")) {
            return VCKey.get(szDefinition);
        } else if (szUnitType.endsWith("virtualXen")) {
            return XENKey.get(szDefinition);
        } else if (szUnitType.endsWith("virtualHyperV")) {
            return HYPERVKey.get(szDefinition);
        } else if (szUnitType.endsWith("virtualVmm")) {
            return VMMKey.get(szDefinition);
        } else if (szUnitType.endsWith("virtualMachine")) {
            return VMKey.get(szDefinition);
        } else {

            String errMsg = "Can not create Definition Key for unit type:"+
                    szUnitType + ". Unsupported Unit Type";
            Trace.logError(QueryFactory.class.getName(), errMsg);
            throw new QueryException(errMsg);
        }
    }
}
