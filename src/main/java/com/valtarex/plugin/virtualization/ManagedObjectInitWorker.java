/*
 * Runs on its own thread, started from NmmManagementImpl.start, to tell the VSI portal which
 * virtualization servers to initialize. run queries the DSView repository for units of five types,
 * keeps center and VMM units plus stand-alone servers that have no parent server, builds a query
 * object for each and submits them all in one VsiPortal.initSystem call. Any repository or portal
 * failure is logged and ends the run with nothing retried.
 */
package com.valtarex.plugin.virtualization;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.utils.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManagedObjectInitWorker implements Runnable
{
    /**
     * Read once from the plugin at construction and reused for all five repository queries.
     */
    private DSViewInterface m_DSView;
    private VirtualPlugin m_Nmm;
    
    public ManagedObjectInitWorker(VirtualPlugin nmm)
    {
        m_Nmm = nmm;
        m_DSView    = m_Nmm.getDSViewInterface();
    }
    @Override
    public void run()
    {
        Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","Starting collection of known managed references.");
        // The PS utilities are set up before any repository query is made.
        PSUtils psUtils = new PSUtils();
        psUtils.setPSComponents();
        // queryMap holds filterMap by reference, so each later put on AvctType changes the filter
        // for the next getElements call without rebuilding queryMap.
        Map filterMap = new HashMap();  
        filterMap.put("AvctType","virtualCenter");
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctUnit");
        queryMap.put("AvctQueryAttributes", filterMap);  
        try
        {
            List results = m_DSView.getRepositoryService().getElements(queryMap);
            // vcCount is a running total used to log each type's count; for example 2 centers
            // followed by a total of 5 logs 3 VMM servers.
            int vcCount = results.size();
            Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","DB reported "+vcCount+ " Virtual Centers");  
            filterMap.put("AvctType", "virtualVmm");
            // The first result list is extended in place, so all five types end up in one list, in
            // query order.
            results.addAll(m_DSView.getRepositoryService().getElements(queryMap));
            Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","DB reported "+(results.size()-vcCount)+ " VMM Servers");  
            vcCount = results.size();
            filterMap.put("AvctType", "virtualEsx");
            results.addAll(m_DSView.getRepositoryService().getElements(queryMap));
            Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","DB reported "+(results.size()-vcCount)+ " ESX Servers");  
            vcCount = results.size();
            filterMap.put("AvctType", "virtualXen");
            results.addAll(m_DSView.getRepositoryService().getElements(queryMap));
            Trace.logInfo("ManagedObjectInitWorker::run()"," DB reported "+(results.size()-vcCount)+ " Xen Servers");
            vcCount = results.size();
            filterMap.put("AvctType", "virtualHyperV");
            results.addAll(m_DSView.getRepositoryService().getElements(queryMap));
            Trace.logInfo("ManagedObjectInitWorker::run()"," DB reported "+(results.size()-vcCount)+ " Hyper-V Servers");
            ArrayList<QueryObject> qObjs = new ArrayList<QueryObject>();
            Iterator connIter = results.listIterator();
            while(connIter.hasNext())
            {
                Map unitMap = (Map)connIter.next();
                if (unitMap != null)
                {   //This section of the code filters out the servers that have a parent server.
                    // Center and VMM units are always added, with no parent check.
                    if (unitMap.get("AvctType").equals("virtualCenter") || unitMap.get("AvctType").equals("virtualVmm"))
                    {//VMM and VC are automatically included in the managed list. 
                        qObjs.add(VirtualizationUtils.getQueryObject(m_Nmm, unitMap, unitMap, false));
                    }
                    else
                    {
                        Object  extPropMap =  unitMap.get("AvctExtendedProperties");
                        // A server is added only when it has extended properties and no
                        // AvctParentServer; one without extended properties takes the log branch
                        // and is left out as well.
                        if (extPropMap !=null && ((Map)extPropMap).get("AvctParentServer") == null)
                        {//No parent for this entity. so its a stand alone ESX/Xen etc,.
                            qObjs.add(VirtualizationUtils.getQueryObject(m_Nmm, unitMap, unitMap, false));
                        }
                        else
                        {
                            Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","found server " + unitMap.get("AvctName") + ": "+
                                    unitMap.get("AvctAddress") + " with parent server: " + (extPropMap ==null? "" : ((Map)extPropMap).get("AvctParentServer")) +
                            ".NO adding to initialization request.");   
                        }
                    }
                }
            }         
            // With no eligible units the portal is not called at all.
            if (qObjs.size() > 0)
            {//Send a request to the portal to initialize managed references.
                QueryObject[] managedList = new QueryObject[qObjs.size()];
                for(int i=0;i < qObjs.size();i++)
                {
                    Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","Adding <<<" + qObjs.get(i).getAddress() + ":" + qObjs.get(i).getObjectId()  + ">>> managed Query Object reference."); 
                    managedList[i] = qObjs.get(i); 
                }
                // All collected references go to the portal in a single call.
                VsiPortal.initSystem(managedList);
                Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","Submitted request to instanciate " + managedList.length + "managed references.");
            }
        } catch(DSViewException dve)
        {
            // A failure on any of the five repository queries stops the run before anything is
            // submitted.
            Trace.logError("Virtualization.ManagedObjectInitWorker::run()","Failed to retrieved managed objects from DSView.Error: "+dve.getMessage());  
        }  catch(VsiException vsie)
        {
            Trace.logError("Virtualization.ManagedObjectInitWorker::run()","Failed to submit managed objects request to VSI portal.Error: "+vsie.getMessage());  
        }
        Trace.logInfo("Virtualization.ManagedObjectInitWorker::run()","Ended collection of known managed references.");
        
        
    }
}
