package com.valtarex.plugin.virtualization.util;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.authorization.Role;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps server authorization roles onto user groups for a table, then writes them back. The
 * instance fields carry state from createRolesMap into saveRolesMap, so both calls must use the
 * same instance.
 */
public class VirtualAuthRolesHelper 
{

	private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualAuthRolesHelper::";

	/**
	 * Replaced at the start of each createRolesMap call. This initial empty set is seen only
	 * before the first call.
	 */
	private AuthorizationRoles m_AuthorizationRoles = new AuthorizationRoles();
	private UserGroupHelper m_UserGroupHelper = new UserGroupHelper();
	/**
	 * Maps role id to a user group oid list. createRolesMap fills it and nothing clears it, so
	 * entries from earlier calls remain and saveRolesMap can still find them.
	 */
	private HashMap m_MappedUserGroupOids = new HashMap();
	
	/**
	 * Each roleList entry is a map read by "AvctRoleId", "AvctRolePreemptLevel" and
	 * "AvctRoleUserGroupList". The result maps role id to a table row, and it is empty when the
	 * user groups cannot be loaded.
	 */
	public Map<String, List> createRolesMap(QueryObject qo, DSViewInterface dsview, ArrayList<Map> roleList) 
		throws VsiException 
	{
		Map<String, List> rolesTblMap = new HashMap<String, List>();
		
		try 
		{
			// the AuthorizationRoles of the server
			m_AuthorizationRoles = getAuthorizationRoles(qo);
			
			// initialize from the user groups known to dsview
			List dsviewUserGroups;
			try
			{
				dsviewUserGroups = queryDSViewUserGroups(dsview);
			}
			catch (DSViewException dse)
			{
				Trace.logInfo(TRACE_CONTEXT + "createRolesMap", "Unable to load user groups, no roles mapped. Error Message=" + dse.getMessage());
				// By this point m_AuthorizationRoles has already been replaced, while
				// m_UserGroupHelper keeps whatever it was initialized with before.
				return rolesTblMap;
			}
			// Must run before the key-name, name-list and oid-list lookups in the loop below.
			m_UserGroupHelper.initialize(dsviewUserGroups);
							
			for (int i = 0; i < roleList.size(); i++) 
			{
				Map map = roleList.get(i);
				// A null role id throws NullPointerException here, and that exception is not
				// caught by this method.
				String szRoleId = (String) map.get("AvctRoleId");
				// The level is kept as a string. saveRolesMap parses it with new Integer, so a
				// null or non-numeric level fails there with NumberFormatException, which that
				// method does not catch.
				String szPreempt = (String) map.get("AvctRolePreemptLevel");
				List ugList = (List) map.get("AvctRoleUserGroupList");

				// The role id carries a built-in prefix; stripping it gives the name the server
				// knows the role by. Ids without the prefix are used unchanged.
				String szRoleName = szRoleId.replaceAll("usergroups.virtual.built-in.","");

				// only map roles that exist on the server
				if (m_AuthorizationRoles.existsByName(szRoleName)) 
				{
					// get a handle by the name
					Role role = m_AuthorizationRoles.getRoleByName(szRoleName);
					
					// skip roles whose id, name or localized name already exists as a user group
					if ((m_UserGroupHelper.getKeyNameMap().containsKey(szRoleId) == false) && 
					    (m_UserGroupHelper.getKeyNameMap().containsKey(szRoleName) == false) &&
					    (m_UserGroupHelper.getKeyNameMap().containsKey(VirtualizationUtils.getResourceValue(szRoleId, szRoleName)) == false))
					{
						
						// Each row is indexed by position: 0 display name, 1 type label, 2 preempt
						// level, 3 user group names. saveRolesMap relies on index 2 holding the
						// preempt level.
						String szType;
						
						// determine if it is built-in or user-defined
						if (role.isSystem())
						{
							szType = VirtualizationUtils.getResourceValue("virtual.vsi.authroles.type.built-in.label");
						}
						else
						{
							szType = VirtualizationUtils.getResourceValue("virtual.vsi.authroles.type.user-defined.label");
						}
						
						// create a row in the table
						List tblRow = new ArrayList();

						// put a user friendly string in the element name place
						tblRow.add(0, VirtualizationUtils.getResourceValue(szRoleId, szRoleName));
						tblRow.add(1, szType);
						tblRow.add(2, szPreempt);
						tblRow.add(3, m_UserGroupHelper.getNameList(ugList).toString());

						// put the data in the hashmap
						rolesTblMap.put(szRoleId, tblRow);
						
						// saveRolesMap reads these oids by role id; a role missing here would be
						// saved with a null user group mapping.
						m_MappedUserGroupOids.put(szRoleId, m_UserGroupHelper.getOidList(ugList));
					}
					else
					{
						Trace.logInfo(TRACE_CONTEXT + "createRolesMap", " UserGroup " + szRoleName + " already exists. Not mapped to virtual role");
					}
				}
				else
				{
					Trace.logInfo(TRACE_CONTEXT + "createRolesMap", " Authorization Role " + szRoleId + " not found");
				}

			}
		}
		catch (VsiException vsie) 
		{
			Trace.logInfo(TRACE_CONTEXT + "createRolesMap", "VSI Exception: " + vsie.getMessage());
			// Rethrown after logging so the caller sees the failure; roles already added to the
			// map are discarded.
			throw vsie;
		}
		return rolesTblMap;
	}

	/**
	 * saveRolesMap saves the hashmap passed in into dsview. 
	 * 
	 * @param rolesTblMap the hashmap with the roles information
	 * @param dsview DSViewInterface
	 * @return true if roles successfully saved, false if not.
	 */
	public boolean saveRolesMap(Map rolesTblMap, DSViewInterface dsview) 
	{
		Trace.logInfo(TRACE_CONTEXT + "saveRolesMap", " saveRolesMap ");
		boolean retVal = true;
        // All roles are collected first and then sent in one updateElements call.
        List<Map> elements = new ArrayList<Map>();
        
		try 
		{

			// use an iterator to step through the entire map
			Iterator it = rolesTblMap.keySet().iterator();

			while (it.hasNext()) 
			{
				// Keys are expected to be role ids from createRolesMap, because both the oid
				// lookup and the resource name use the key.
				String key = (String) it.next();

				// get the table row from the hashmap
				List tblRow = (List) rolesTblMap.get(key);
				
		        // create a map to represent an element
		        Map elementMap = new HashMap();
		        elementMap.put("AvctClassification", "avctUserGroupService");
		        
				// get the role name
				elementMap.put("AvctName",VirtualizationUtils.getResourceValue(key, key));
		        
				// set the preempt level
				elementMap.put("AvctPreemptLevel", new Integer((String) tblRow.get(2)));


				// get the user group oids from the hashmap
				List<Long> lOids = (List<Long>) m_MappedUserGroupOids.get(key);

				
				// now we need to update the usergroups for the role
				elementMap.put("AvctUserGroupsRightsMapping", lOids);
		        
		        elements.add(elementMap);
  			}
			
			// An empty map sends no request and still returns true.
			if (elements.size() > 0)
			{
				// send the request to dsview to update the elements
				dsview.getRepositoryService().updateElements(elements);
			}

        }
		catch (DSViewException dse) 
		{
			// Any repository failure is reported as false instead of thrown.
			Trace.logInfo(TRACE_CONTEXT + "saveRolesMap", "Unable to find unit map for \nError Message=" + dse.getMessage());
			retVal = false;
		}

		return retVal;
	}
	
	/**
	 * returns the authorization roles loaded from the VSI portal
	 * @param qo the query object
	 * @return the loaded authorization roles
	 * @throws VsiException
	 */
	public static AuthorizationRoles getAuthorizationRoles(QueryObject qo) 
		throws VsiException 
	{

		// qo must be non-null, since toString() is called before the portal lookup.
		Trace.logInfo(TRACE_CONTEXT + "getAuthorizationRoles", " Getting authorization roles for " + qo.toString());
		
		// start out with an empty role list.
		AuthorizationRoles authRoles = new AuthorizationRoles();
	
		try 
		{	
			// get the authorization roles from the VSI portal.
			authRoles = VsiPortal.getAuthorizationRoles(qo);

			// get the actual roles list reference
			ArrayList<Role> roleList = authRoles.getRoles();
			
			for (int i = 0; i < roleList.size(); i++) 
			{
				Trace.logInfo(TRACE_CONTEXT + "getAuthorizationRoles", " Getting role " + roleList.get(i).getName());
			}
		}
		catch (VsiException vsie) 
		{
			// The trace context says "loadAuthorizationRoles", not this method's name.
			Trace.logError(TRACE_CONTEXT + "loadAuthorizationRoles",	"Exception loading authorization roles. " + vsie.toString());
			throw vsie;
		}
		
		return authRoles;
	}
	
	/**
	 * createRolesMap calls queryDSViewUserGroups directly so that a failure stops the mapping.
	 * This wrapper instead turns the failure into an empty list.
	 */
	public static List getDSViewUserGroups(DSViewInterface m_dsview)
	{	
		Trace.logInfo(TRACE_CONTEXT + "getDSViewUserGroups", " getDSViewUserGroups() called ");
		
		try
		{
			return queryDSViewUserGroups(m_dsview);
		}
		catch (DSViewException dse)
		{
			Trace.logInfo(TRACE_CONTEXT + "getAllConnections","Unable to find unit map for \nError Message="+ dse.getMessage());
			
			// On failure an empty list is returned, so no role is skipped as an existing user
			// group.
			return new ArrayList();
		}
	}

	private static List queryDSViewUserGroups(DSViewInterface m_dsview) throws DSViewException
	{
		// create a filter to grab everything in my active zone
		Map<String, Object> filterMap = new HashMap<String, Object>();
		
		// Only groups in the user's active zone are returned, so the duplicate-name check in
		// createRolesMap covers only that zone.
		filterMap.put("AvctDomain", new Long(VirtualizationUtils.getUserActiveZone()));

		Map queryMap = new HashMap();
		// Queries user group service elements, restricted to the attributes in filterMap.
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctUserGroupService");
		queryMap.put("AvctQueryAttributes",filterMap);
		
		return m_dsview.getRepositoryService().getElements(queryMap);
	}
}
