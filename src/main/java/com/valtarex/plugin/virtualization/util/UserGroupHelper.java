/*
 * Indexes a list of user or group records by a short key derived from each record's assigned name,
 * keeping key-to-name and key-to-oid maps plus a list of all names, and answers lookups in either
 * direction. initialize() must run before the lookups return anything.
 */
package com.valtarex.plugin.virtualization.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserGroupHelper {

    private HashMap m_ugKeyName= new HashMap();
    private HashMap m_ugKeyOid= new HashMap();
    private List m_NameList= new ArrayList();


    public void initialize(List ugList) {

       for (int i=0; i< ugList.size(); i++) {
           Map ugMap= (Map)ugList.get(i);
           Long lOid= (Long)ugMap.get("AvctOid");
           String szName= (String)ugMap.get("AvctName");
           String szKey= (String)ugMap.get("AvctAssignedName");
           // AvctAssignedName must be non-null. An empty one falls back to AvctName; otherwise
           // only its last space-separated word is kept, so "Domain Admins" becomes the key
           // "Admins".
           if (szKey.equals("")) {
               szKey= szName;
           } else {
               // keep only the part after the last space
               if (szKey.lastIndexOf(' ') != -1) {
                   szKey= szKey.substring(szKey.lastIndexOf(' ')+1);
               }
           }
           // A repeated key overwrites the entry in both maps, but every name is still appended to
           // m_NameList.
           m_ugKeyName.put(szKey, szName);
           m_ugKeyOid.put(szKey, lOid);
           m_NameList.add(szName);

       }

    }

    public String getKey(String roleName) {

        String retVal= null;
        String key;
        // If several keys map to roleName, the one returned is whichever HashMap iteration visits
        // last; if none match, null is returned.
        for (Iterator it=m_ugKeyName.keySet().iterator(); it.hasNext();) {
            key= (String)it.next();
            if (roleName.equals(m_ugKeyName.get(key))){
                retVal= key;
            }
        }
        return retVal;

    }

    public Map getKeyNameMap() {

        return m_ugKeyName;

    }

    public Map getKeyOidMap() {

        return m_ugKeyOid;

    }

    public List getOidList(List keys) {

        List retVal= new ArrayList();
        Long lOid;
        for (int i=0; i< keys.size(); i++) {

            lOid= getOid((String)keys.get(i));
            if (lOid.longValue()!=-999) {
                retVal.add(lOid);
            }

        }
        return retVal;

    }

    public List getNameList(List keys) {

        List retVal= new ArrayList();
        String szName;
        for (int i=0; i< keys.size(); i++) {

            szName= getName((String)keys.get(i));
            if (!szName.equals("")) {
                retVal.add(szName);
            }

        }
        return retVal;

    }


    public Long getOid(String key) {

        // -999 marks a missing key, and getOidList drops those entries.
        Long retVal= Long.valueOf(-999);
        if (m_ugKeyOid.containsKey(key)) {
            retVal=(Long) m_ugKeyOid.get(key);
        }
        return retVal;

    }

    public String getName(String key) {

        String retVal= "";
        if (m_ugKeyName.containsKey(key)) {
            retVal=(String) m_ugKeyName.get(key);
        }
        return retVal;

    }

    public boolean nameExists(String szName) {

        return m_NameList.contains(szName);

    }



}
