package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.UserGroupHelper;
import com.valtarex.plugin.virtualization.util.VirtualAuthRolesHelper;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.authorization.PrivilegeDescription;
import com.valtarex.vsi.authorization.Role;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Card controller for the Authorization Roles deck which defines the mapping of
 * virtualization roles to DSView user groups.
 * 
 */
public class VirtualAuthRolesDeckController extends VirtualDeckController
{
    private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualAuthRolesDeckController::";
    private UserGroupHelper m_UserGroupHelper = new UserGroupHelper();
    /**
     * Maps each role id (the options key, prefixed for system roles) to the oid list of the DSView
     * groups chosen for it. Save reads it for each table row, delete removes the entry along with
     * the row, and remapping a role replaces its entry.
     */
    private HashMap m_MappedUserGroupOids = new HashMap();
    /**
     * Stays null until the first successful loadAuthorizationRoles; after that the same roles
     * serve every card of this controller.
     */
    private AuthorizationRoles m_AuthorizationRoles = null;
    private String m_sUnitType = null;
    private int m_iUnitType = 0;

    /**
     * This is used to keep track of all role names for all mapped roles
     */
    private HashMap m_MappedRoleNames = new HashMap();
    
    @Override
    public void initialize()
    {
        super.initialize();
    }

    /**
     * Returning false keeps this instance, with its cached roles and mapping maps, alive across
     * the cards of the deck.
     */
    public boolean isStateless()
    {
        return false;
    }

    public void populateCard()
    {
        // Routes by the current card id; any card id other than the three checked below populates
        // nothing.
        Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");
        ControllerData cd = getControllerData();
        FormData formData = cd.getDeckForm();
        String cardID = cd.getCardId();
        // Nothing is populated while errors are pending so the error page built earlier stays
        // visible.
        if (cd.getErrorCount() == 0)
        {
            if (cardID.equals(VirtualizationConstants.CardEnum.AUTH_CREDENTIALS
                    .getCardId()))
            {
                // A parent server reuses its own query object, so there is nothing to ask the user
                // and the credentials card is skipped by switching the card id before populating.
                if (isParentServer())
                {
                    // Acting as a parent server no credentials are needed,
                    // so switch straight to the auth roles card.
                    cd.setCardId(VirtualizationConstants.CardEnum.AUTH_ROLES.getCardId());
                    populateAuthRoles(formData);
                }
                else
                {
                    populateAuthRoleCredentialsCard(formData);
                }
            }
            else if (cardID.equals(VirtualizationConstants.CardEnum.AUTH_ROLES
                    .getCardId()))
            {
                populateAuthRoles(formData);
            }
            else if (cardID
                    .equals(VirtualizationConstants.CardEnum.ROLE_PRIVILEGES
                            .getCardId()))
            {
                populateAuthRolePrivileges(formData);
            }
        }
    }

    /**
     * Populate the Roles drop-down with a list of roles (using the DSView
     * equivalents), that aren't already represented by DSView usergroups.
     * 
     * @param deckFd
     *            the form data reference
     */
    public void populateAuthRoles(FormData deckFd)
    {
        Trace
                .logInfo(TRACE_CONTEXT + "populateAuthRoles",
                        " populateAuthRoles called ");
        ControllerData cd = getControllerData();
        try
        {
            // load the roles
            loadAuthorizationRoles(deckFd);

            // The helper is reloaded with the current DSView user groups every time the roles card
            // is populated. executeMapOnCardAuthRoles takes group names and oids from this helper
            // without reloading it, so mapping depends on the state set here.
            m_UserGroupHelper.initialize(VirtualAuthRolesHelper
                    .getDSViewUserGroups(m_dsview));
            // The key is the roles options key and the value is its display label. For example, a
            // system role "Admin" is stored under "usergroups.virtual.built-in.Admin" and a
            // user-defined role "Ops" under "Ops". A role name seen twice keeps only the later
            // label.
            Map<String, String> roleMap = new HashMap<String, String>();
            ArrayList<Role> roleList = m_AuthorizationRoles.getRoles();
            for (int i = 0; i < roleList.size(); i++)
            {
                Role role = roleList.get(i);
                String szRoleName = role.getName();
                String szKey = szRoleName;

                // System roles get the built-in prefix so their key can be looked up as a resource
                // and shown with a localized label; user-defined roles keep their plain name as
                // both key and fallback label.
                if (true == role.isSystem())
                {
                    // add the prefix for system roles
                    szKey = "usergroups.virtual.built-in." + szRoleName;
                }

                Trace.logInfo(TRACE_CONTEXT + "populateAuthRoles", " Adding virtualization role: " + szRoleName);

                // The value is the display label: the resource for the key if there is one,
                // otherwise the raw role name.
                roleMap.put(szKey, VirtualizationUtils.getResourceValue(szKey, szRoleName));
            }

            // Maps group keys to names, taken from the helper. The same map filters the roles
            // below and is then used, unchanged, as the DSView groups options.
            Map<String, String> ugMap = m_UserGroupHelper.getKeyNameMap();
            boolean bUserNotice = false;
            // The keys are copied to an array first because entries are removed from roleMap
            // inside the loop; iterating the key set directly while removing would throw
            // ConcurrentModificationException.
            Object[] roleIds = roleMap.keySet().toArray();
            for (int x = 0; x < roleIds.length; x++)
            {
                String szKey = roleIds[x].toString();
                // A role is dropped when its key matches a user-group key, a user-group name, or
                // the role's localized label among the names, so a role already represented by a
                // DSView group is never offered again.
                if (ugMap.containsKey(szKey) || ugMap.containsValue(szKey) || ugMap.containsValue(VirtualizationUtils.getResourceValue(szKey, szKey)))
                {
                    Trace.logInfo(TRACE_CONTEXT + "populateAuthRoles", " Removing role: " + szKey + " from lists");
                    roleMap.remove(szKey);
                    bUserNotice = true;
                    continue;
                }

                // Second pass: the helper looks the key up by its own rules; any hit means the
                // role already has a mapping and is removed from the choices.
                String ugKey = m_UserGroupHelper.getKey(szKey);
                if (ugKey != null)
                {
                    // the role already has a mapping
                    Trace.logInfo(TRACE_CONTEXT + "populateAuthRoles", " Removing role: " + szKey + " and " + ugKey + " from lists");
                    roleMap.remove(szKey);
                    bUserNotice = true;
                }
                else
                {
                    // Only system roles carry the built-in prefix; stripping it lets a prefixed
                    // key still match a user-group key stored under the bare role name. For
                    // user-defined roles this leaves the key unchanged.
                    String szKeyNoPfx  = szKey.replaceAll("usergroups.virtual.built-in.", "");
                    Trace.logInfo(TRACE_CONTEXT + "populateAuthRoles", " Removing role: " + szKey + " and " + szKeyNoPfx + " from lists");
                    if (ugMap.containsKey(szKeyNoPfx) )
                    {
                        roleMap.remove(szKey);
                        bUserNotice = true;
                    }
                    
                }
            }

            // set the display label for this action.
            String szInfo = "";
            // The notice is shown only when at least one role was filtered out; otherwise the info
            // property is set to an empty string so an earlier notice does not linger.
            if (bUserNotice)
            {
                szInfo = VirtualizationUtils.getResourceValue("virtual.plugin.authRoles.info.notice");
            }
            deckFd.setPropertyValue(
                    VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_ROLE_INFO
                            .getId(), szInfo);
            
            // populate the roles maps
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_ROLES.getId()).putAll(roleMap);

            // populate the dsview maps
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_DSVIEW_GROUPS.getId()).putAll(ugMap);

            // Each key and its label are the same string, running from "1" up to the level count.
            Map<String,String> preemptMap = new HashMap<String,String>();
            int iPreemptLevels;
            try 
            {
                // Parsing the literal "4" always succeeds, so the catch below never runs; the
                // preemption choices are always "1" through "4", each used as both key and label.
                iPreemptLevels = new Integer("4");
            } 
            catch(NumberFormatException nfe) 
            {
                Trace.logError(TRACE_CONTEXT + "populateAuthRoles()", "Invalid integer value: 4. Setting preemption levels to 4 ");
                iPreemptLevels = 4;
            }
            for (int i = 1; i <= iPreemptLevels; i++)
            {
                String peLevel = new Integer(i).toString();
                preemptMap.put(peLevel, peLevel);
            }

            // populate the preemption levels
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_PREEMPTION_LEVEL.getId()).putAll(preemptMap);
        }
        catch (VsiException vsiEx)
        {
            // The error code selects the message resource, e.g. code 12 gives
            // "virtual.vsi.error.12". The exception text is passed along as the detail.
            int errorCode = vsiEx.getErrorCode();
            String cardId;
            // On failure the user is sent back to the card where the connection details come from:
            // the roles card for a parent server, the credentials card otherwise.
            if (isParentServer())
            {
                cardId = VirtualizationConstants.CardEnum.AUTH_ROLES.getCardId();
            }
            else
            {
                cardId = VirtualizationConstants.CardEnum.AUTH_CREDENTIALS.getCardId();
            }
            
            Trace.logError(TRACE_CONTEXT + "populateAuthRoles()", 
                    VirtualizationUtils.getErrorMessage(vsiEx));

            if (!VirtualizationUtils.isStringEmpty(cardId))
            {
                cd.setCardId(cardId);
            }
            // The page is created after the card id is switched, so it is attached to the card the
            // user is sent back to.
            VirtualDiscoverHelper.createErrorPage(cd, null,
                    "virtual.vsi.error." + errorCode, cd.getCardId(),
                    vsiEx.getMessage());
        }
    }

    /**
     * 
     * Populate the authentication credentails card
     * 
     * @param deckFd 
     *            the newly created form data
     */
    public void populateAuthRoleCredentialsCard(FormData deckFd)
    {
        Trace.logInfo(TRACE_CONTEXT + "populateAuthRoleCredentialsCard",
                "populateAuthRoleCredentialsCard called");

        // update the form on the card
        String szResourceValue = VirtualizationUtils
                .getResourceValue("virtual.form.authCredentialNote.notice.label");

        // getParentServer returns an empty string when there is no parent, so the note is still
        // formatted with a blank in that case.
        String[] valuesToReplace = { getParentServer() };
        String szMessage = VirtualizationUtils.getFormattedMessage(
                szResourceValue, valuesToReplace);

        // The note goes on the card form, while the protocol and port defaults go on the deck
        // form, which the connect and load steps read. Every population overwrites protocol and
        // port with https and 443, so earlier entries are replaced when this card is shown again.
        getControllerData().getCardForm().setPropertyValue(
                VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_AUTH_CREDENTIAL_NOTE
                        .getId(), szMessage);

        // Set the defaults to 'https' and '443'
        deckFd.setPropertyValue("AvctUnitProtocol", "https");
        deckFd.setPropertyValue("AvctPort", String
                .valueOf(443));
    }

    /**
     * Populate the Channel Privilege field so the access by the user can be
     * viewed later on.
     * 
     * @param deckFd
     *            the newly created form data
     */
    public void populateAuthRolePrivileges(FormData deckFd)
    {
        Trace
                .logInfo(TRACE_CONTEXT + "populateAuthRolePrivileges",
                        "populateAuthRolePrivileges called");
        // Maps each privilege id to a three-item row: 0 label, 1 group, 2 summary. Only privileges
        // that have a description in the unit's privilege map end up here.
        Map<String, List> privTblMap = new HashMap<String, List>();
        String szPrivilegeNotice = "";
        try
        {
            String szRoleId = deckFd.getPropertyValue(VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_ROLES.getId());
            // The options key may carry the built-in prefix; the role lookup needs the bare name.
            String szRoleName = szRoleId.replaceAll("usergroups.virtual.built-in.", "");

            Trace.logInfo(TRACE_CONTEXT + "populateAuthRolePrivileges", "RoleId: " + szRoleId);
            // load the roles
            loadAuthorizationRoles(deckFd);
            HashMap<String, PrivilegeDescription> hPrivMap = m_AuthorizationRoles.getPrivilegeMap();
            // This is null when the unit has no role of this name. With a non-empty privilege map,
            // the table is then left empty and no imported role name is set.
            Role role = m_AuthorizationRoles.getRoleByName(szRoleName);
            // An empty privilege map from the unit means no descriptions are available, so a
            // notice is shown instead of a table; the role's privileges are then not listed even
            // if the role exists.
            if (hPrivMap.isEmpty())
            {
                // We do not have any privilege list from the unit,
                // let the GUI show that privilege mapping
                // is 'not available'.
                szPrivilegeNotice = VirtualizationUtils
                        .getResourceValue("virtual.plugin.privilegeDescription.na.label");
                deckFd
                        .setPropertyValue(
                                VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_AUTH_PRIVILEGE_NOTICE
                                        .getId(), szPrivilegeNotice);
            }
            else if (role != null)
            {
                ArrayList<String> rolePrivList = role.getPrivileges();
                // The name is set before the loop, so it appears even when none of the role's
                // privileges has a description.
                deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.PROP_IMPORTED_ROLE_NAME.getId(), szRoleName);
                for (int i = 0; i < rolePrivList.size(); i++)
                {
                    String privId = rolePrivList.get(i);
                    // A privilege id with no description in the privilege map is not listed.
                    if (hPrivMap.get(privId) == null)
                    {
                        continue;
                    }
                    List pList = new ArrayList();
                    pList.add(VirtualizationUtils.getRolePrivilegeLabel(privId, hPrivMap.get(privId).getName()));
                    pList.add(hPrivMap.get(privId).getGroup());
                    pList.add(VirtualizationUtils.getRolePrivilegeSummary(privId, hPrivMap.get(privId).getSummary()));
                    privTblMap.put(privId, pList);
                }
            }
        }
        catch (VsiException vsiEx)
        {
            // Here the card id is kept as it is, so the error page is shown on the privileges card
            // itself.
            ControllerData cd = getControllerData();
            String cardId = cd.getCardId();
            int errorCode = vsiEx.getErrorCode();
            
            Trace.logError(TRACE_CONTEXT + "populateAuthRolePrivileges()", 
                    VirtualizationUtils.getErrorMessage(vsiEx));
    	
            if (!VirtualizationUtils.isStringEmpty(cardId))
            {
                cd.setCardId(cardId);
            }
            VirtualDiscoverHelper.createErrorPage(cd, null,
                    "virtual.vsi.error." + errorCode, cd.getCardId(),
                    vsiEx.getMessage());
        }

        // The list is cleared before refilling so privileges of a previously viewed role do not
        // remain; after a VSI error it is left empty.
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_PRIVILEGE_LIST.getId()).clear();
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_PRIVILEGE_LIST.getId()).putAll(privTblMap);
    }

    /**
     * Called on a connect event. For https the host certificate is fetched
     * and saved before moving on to the auth roles card.
     */
    public void executeConnectOnCardAuthCredentials()
    {
        Trace.logInfo(TRACE_CONTEXT + "executeConnectOnAuthRoles", 
                " executeConnectOnAuthRoles called ");
        ControllerData cd = getControllerData();

        // perform basic field validation
        cd.performDefaultCardValidation();
        // Connect proceeds only when default card validation found no errors; otherwise nothing is
        // fetched and the card stays.
        if (cd.getErrorCount() == 0)
        {
            // Protocol and port come from the deck form, where the credentials card puts https and
            // 443 by default.
            String unitProtocol = cd.getDeckForm().getPropertyValue(
                    "AvctUnitProtocol");

            FormData deckFd = cd.getDeckForm();

            // Only https needs the host certificate; for any other protocol the flow goes straight
            // to the roles card.
            if ("https".equals(unitProtocol))
            {

                // The host comes from the target entity, not the form; only the port is taken from
                // user input here.
                String szHost = (String) cd.getTargetEntityMap().get("AvctAddress");
                
                String szPort = deckFd.getPropertyValue("AvctPort");

                // get the X509 certificate using HTTPs
                String szCert = getCertificate(szHost, szPort);

                // An empty string means no certificate could be fetched or encoded from host and
                // port; the user stays on this card with an error and nothing is saved.
                if (VirtualizationUtils.isStringEmpty(szCert))
                {
                    VirtualDiscoverHelper.createErrorPage(cd, null,
                            "virtual.plugin.certificate.invalidAddress.error",
                            cd.getCardId(),
                            VirtualizationUtils.getResourceValue("virtual.plugin.certificate.invalidAddress.error"));
                    
                    return;
                }
                // Save the X509 certificate
                saveCertificate(szHost, szCert);
            }

            // pick up to the next card
            cd.setCardId(VirtualizationConstants.CardEnum.AUTH_ROLES.getCardId());
        }
    }

    /**
     * Called on a privileges event. This will provide the selected role to
     * retrieve the corresponding privileges.
     */
    public void executePrivilegesOnCardAuthRoles()
    {
        Trace.logInfo(TRACE_CONTEXT + "executePrivilegesOnAuthRoles",
                " executePrivilegesOnAuthRoles called ");
        ControllerData cd = getControllerData();

        // perform basic field validation
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            // populateAuthRolePrivileges later reads the selected role from the deck form, so only
            // the card id changes here.
            cd
                    .setCardId(VirtualizationConstants.CardEnum.ROLE_PRIVILEGES.getCardId());
        }
    }

    /**
     * Called on a Map event. This will map the roles for the unit being
     * discovered. It is in effect a selection of the roles from the unit's
     * list.
     */
    public void executeMapOnCardAuthRoles()
    {
        Trace.logInfo(TRACE_CONTEXT + "executeMapOnAuthRoles",
                " executeMapOnAuthRoles called ");
        ControllerData cd = getControllerData();

        // perform basic field validation
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            FormData deckFd = cd.getDeckForm();

            // get the role and DS-View user groups first
            String szRoleId = deckFd.getPropertyValue(VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_ROLES.getId());
            // Several groups may be selected. An empty list means the role's existing row is to be
            // removed.
            List ugList = deckFd.getPropertyValues(VirtualizationConstants.FormPropEnum.PROP_DSVIEW_GROUPS.getId());
            String szPreempt = deckFd.getPropertyValue(VirtualizationConstants.FormPropEnum.PROP_PREEMPTION_LEVEL.getId());

            // get existing elements
            Map<String, List> rolesTblMap = deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_ROLES_LIST.getId());

            // no user groups selected
            if (ugList.isEmpty())
            {
                // it's not in the list, and the list is empty, 
                // error out.
                if (!rolesTblMap.containsKey(szRoleId))
                {
                    VirtualDiscoverHelper.createErrorPage(cd, null,
                            "virtual.plugin.error.dsview.usergroup",
                            cd.getCardId(),
                            VirtualizationUtils.getResourceValue("virtual.plugin.error.dsview.usergroup"));
                    return;
                }

                // allow removal
                rolesTblMap.remove(szRoleId);
            }
            else
            {
                try
                {
                    // load the roles
                    loadAuthorizationRoles(deckFd);

                    // the key prefix needs to be removed before we do our check
                    // NOTE THAT ONLY SYSTEM ROLES ARE PRIFIXED!
                    String szRoleName = szRoleId.replaceAll("usergroups.virtual.built-in.", "");

                    // A role id the unit does not know adds no row and shows no error; only a
                    // trace entry is written.
                    if (m_AuthorizationRoles.existsByName(szRoleName))
                    {
                        Role role = m_AuthorizationRoles.getRoleByName(szRoleName);

                        String szType;
                        if (role.isSystem())
                            szType = VirtualizationUtils.getResourceValue("virtual.vsi.authroles.type.built-in.label");
                        else
                            szType = VirtualizationUtils.getResourceValue("virtual.vsi.authroles.type.user-defined.label");

                        // add the map along with the mapped roles to DS-View
                        List tblRow = new ArrayList();
                        // Row layout is fixed: 0 label, 1 type, 2 preemption level, 3 group names.
                        // Save reads index 2 and parses it as an integer, so the order must not
                        // change.
                        tblRow.add(0, VirtualizationUtils.getResourceValue(szRoleId, szRoleName));
                        tblRow.add(1, szType);
                        tblRow.add(2, szPreempt);
                        // Group names are stored as the string form of the name list for display.
                        // Save sends the oids kept in m_MappedUserGroupOids instead.
                        tblRow.add(3, m_UserGroupHelper.getNameList(ugList).toString());
                        // Mapping the same role again replaces its row, its oids and its names.
                        rolesTblMap.put(szRoleId, tblRow);

                        // remember the oids of the mapped user groups
                        m_MappedUserGroupOids.put(szRoleId, m_UserGroupHelper.getOidList(ugList));

                        // add the mapped role names to the list
                        m_MappedRoleNames.put(szRoleId, m_UserGroupHelper
                                .getNameList(ugList));
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "executeMapOnAuthRoles"," Authorization Role " + szRoleId + " not found");
                    }
                }
                catch (VsiException vsiEx)
                {
                    String cardId = cd.getCardId();
                    int errorCode = vsiEx.getErrorCode();

                    Trace.logError(TRACE_CONTEXT + "executeMapOnAuthRoles()", 
                            VirtualizationUtils.getErrorMessage(vsiEx));

                    if (!VirtualizationUtils.isStringEmpty(cardId))
                    {
                        cd.setCardId(cardId);
                    }
                    VirtualDiscoverHelper.createErrorPage(cd, null,
                            "virtual.vsi.error." + errorCode, cd
                                    .getCardId(), vsiEx.getMessage());
                }
            }
            // update the table
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_ROLES_LIST.getId()).putAll(rolesTblMap);
        }
    }

    /**
     * This method will save the role mapping to the database.
     */
    public void executeSaveOnCardAuthRoles()
    {
        Trace.logInfo(TRACE_CONTEXT + "executeSaveOnAuthRoles",
                " executeSaveOnAuthRoles called ");
        ControllerData cd = getControllerData();

        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            FormData deckFd = cd.getDeckForm();

            // get the table mappings
            Map<String, List> rolesTblMap = deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_ROLES_LIST.getId());
            List<Map> elements = new ArrayList<Map>();
            try
            {
                Iterator it = rolesTblMap.keySet().iterator();
                while (it.hasNext())
                {
                    String szRoleId = ((String) it.next());
                    List tblRow = rolesTblMap.get(szRoleId);
                    
                    // One element is built per table row, and all of them are sent to the
                    // repository in a single batch below.
                    Map elementMap = new HashMap();
                    elementMap.put("AvctClassification", 
                            "avctUserGroupService");
                    
                    // The element name is the localized role label, falling back to the role id
                    // itself.
                    elementMap.put("AvctName", VirtualizationUtils.getResourceValue(szRoleId, szRoleId));
                    // Index 2 holds the preemption level chosen from "1".."4"; a non-numeric value
                    // would throw NumberFormatException, which is not caught here.
                    elementMap.put("AvctPreemptLevel", new Integer((String) tblRow.get(2)));
                    
                    // The oids recorded when this row was mapped become the element's group rights
                    // mapping.
                    List<Long> lOids = (List) m_MappedUserGroupOids.get(szRoleId);
                    elementMap.put("AvctUserGroupsRightsMapping", lOids);
                    
                    // write the mapping
                    List<String> roleNames = (List) m_MappedRoleNames.get(szRoleId);
                    Trace.logInfo(TRACE_CONTEXT, "Adding mapped role names....");
                    // The names of the mapped groups travel with the element under this key.
                    elementMap.put("virtual.roles.created",roleNames);
                    
                    elements.add(elementMap);
                }
                
                // Nothing is written and the card does not change when the table is empty.
                if (elements.size() > 0)
                {
                    // All rows are written in one call. If it throws DSViewException, neither
                    // options map is cleared and the card stays, so the user can retry with the
                    // same table.
                    m_dsview.getRepositoryService().updateElements(elements);

                    // we've updated the DS-View user-groups so the mapped
                    // roles can be removed for the unit now. This causes
                    // them to disappear from the Results table.
                    deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_VIRTUAL_ROLES.getId()).clear();
                    deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_ROLES_LIST.getId()).clear();

                    // pick up to the next card
                    cd.setCardId(VirtualizationConstants.CardEnum.AUTH_ROLES.getCardId());
                }
            }
            catch (DSViewException dse)
            {
                Trace.logError(TRACE_CONTEXT + "executeSaveOnAuthRoles",
                        "Unable to save role mappings. Error Message="
                                + dse.getMessage());
                VirtualDiscoverHelper.createErrorPage(cd, null,
                        "virtual.plugin.authRoles.save.error",
                        cd.getCardId(), dse.getMessage());
            }
        }
    }

    /**
     * This method is used to go back to Roles card.
     */
    public void executeBackOnCardRolePrivileges()
    {
        ControllerData cd = getControllerData();

        // No validation is run, so going back never stops on form errors.
        cd.setCardId(VirtualizationConstants.CardEnum.AUTH_ROLES.getCardId());
    }

    /**
     * This method will remove the mapped role(s) from the list.
     */
    public void executeDeleteOnCardAuthRoles()
    {
        ControllerData cd = getControllerData();

        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            FormData deckFd = cd.getDeckForm();

            // get the table mappings
            Map<String, List> rolesTblMap = deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_ROLES_LIST.getId());

            // the selected rows (these are role identifiers)
            List deleteList = deckFd.getPropertyValues(VirtualizationConstants.FormPropEnum.PROP_ROLES_LIST.getId());
            // Deleting clears the table row and stored oids; role names stay in m_MappedRoleNames
            // but are not saved because the row is gone.
            for (int i = 0; i < deleteList.size(); i++)
            {
                // The values are role ids, the same keys used by the table rows and by the oid
                // map.
                String szRoleId = (String) deleteList.get(i);

                // remove from the table
                rolesTblMap.remove(szRoleId);

                // remove from the user group map
                if (m_MappedUserGroupOids.containsKey(szRoleId))
                {
                    m_MappedUserGroupOids.remove(szRoleId);
                }
            }
        }
    }

    /**
     * The child query targets the unit being discovered, with the user-entered credentials,
     * protocol and port, and copies the parent's object type into both reference and object type.
     */
    private QueryObject getChildQueryObject(QueryObject qoParent,
            FormData deckFd)
    {
        Trace.logInfo(TRACE_CONTEXT + "getChildQueryObject",
                " getChildQueryObject called ");
        QueryObject qo = new QueryObject();
        Map targetMap = getControllerData().getTargetEntityMap();
        
        Trace.logInfo(TRACE_CONTEXT + "getChildQueryObject"," target map unit = " + targetMap.get("AvctName"));
        String ipAddress = (String) targetMap.get("AvctAddress");
        Trace.logInfo(TRACE_CONTEXT + "getChildQueryObject", "Child IP Address: " + ipAddress);
        qo.setAddress(ipAddress);
        // User name and password are taken from the credentials card fields on the deck form.
        qo.setUserName(deckFd.getPropertyValue("AvctUserName"));
        qo.setPassword(deckFd.getPropertyValue("AvctPassword"));
        String protocol = deckFd.getPropertyValue("AvctUnitProtocol");
        Trace.logInfo(TRACE_CONTEXT + "getChildQueryObject","Child Protocol: " + protocol);
        qo.setProtocolType(VirtualizationUtils.getIntProtocol(protocol));
        String port = deckFd.getPropertyValue("AvctPort");
        Trace.logInfo(TRACE_CONTEXT + "getChildQueryObject"," Child port = " + port);
        // The port is set only when present; a non-numeric port throws NumberFormatException.
        if (port != null)
        {
            qo.setPort(new Integer(port));
        }
        qo.setUnitName((String) targetMap.get("AvctName"));
        qo.setReferenceType(qoParent.getObjectType());
        qo.setObjectType(qoParent.getObjectType());
        return qo;
    }

    /**
     * This method will load the AuthorizationRoles object from the unit.
     * If it is already loaded, it is kept.
     * 
     * @throws VsiException
     */
    private void loadAuthorizationRoles(FormData deckFd)
            throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loadAuthorizationRoles",
                " loadAuthorizationRoles called ");
        // qoTarget stays null when the roles are already loaded; no query object is built in that
        // case.
        QueryObject qoTarget = null;
        try
        {
            // Roles are fetched from the unit once per controller instance and reused; the
            // controller is stateful, so later cards see the same roles. A failed load leaves the
            // field null so the next call retries.
            if (m_AuthorizationRoles == null)
            {
                if (!isParentServer())
                {
                    Trace.logInfo(TRACE_CONTEXT + "loadAuthorizationRoles",
                            " Building a child query object.");
                    // Because the loaded roles are cached for the life of this controller, the
                    // credentials, protocol and port read here are used only on the first
                    // successful load. Values entered on the credentials card afterwards do not
                    // change which unit is queried.
                    qoTarget = getChildQueryObject(m_queryObject, deckFd);
                }
                else
                {
                    Trace.logInfo(TRACE_CONTEXT + "loadAuthorizationRoles",
                            " Use parent query object");
                    qoTarget = m_queryObject;
                }

                m_AuthorizationRoles = VirtualAuthRolesHelper
                        .getAuthorizationRoles(qoTarget);
            }
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "loadAuthorizationRoles",
                    "Exception loading authorization roles. " + vsie.toString());
            // The exception is rethrown after logging so each caller can show its own error page.
            throw vsie;
        }
    }

    /**
     * Save a certificate given as a base64 string to the property table
     * 
     * @param szHost
     *            the host's IP address, etc
     * @param szCertString
     *            the X509 certificate as a base64 string
     */
    private void saveCertificate(String szHost, String szCertString)
    {
        Trace.logInfo(TRACE_CONTEXT + "saveCertificate",
                " saveCertificate called ");

        ControllerData cd = getControllerData();

        X509Certificate x509Cert = null;

        try
        {
            // decode the string certificate to byte[]
            byte[] byteCert = m_dsview.getUtilityService()
                    .decodeBase64(szCertString);

            // get the byte[] certificate object
            if (byteCert != null)
            {
                x509Cert = m_dsview.getUtilityService().getAX509Certificate(
                        byteCert);
            }

            if (x509Cert != null)
            {

                // Put the certificate to property table
                VirtualDiscoverHelper.setCertificateToPropertyTable(x509Cert,
                        szHost, m_dsview);
            }
        } catch (DSViewException dse)
        {
            Trace.logError(TRACE_CONTEXT + "saveCertificate()", "CardId: " + cd.getCardId()
                            + " Error Message: " + dse.getMessage());

            // The error is tied to the "AvctVirtualCert" property and carries an empty detail
            // text.
            VirtualDiscoverHelper.createErrorPage(
                    cd,
                    "AvctVirtualCert",
                    "virtual.plugin.form.addUserCertificateSaveToDatabaseFailed.label",
                    cd.getCardId(), "");
        }
    }

    /**
     * Get the certificate from this host
     * 
     * @param szHost
     *            the targeted IP address
     * @param szPort
     *            the targeted port
     * @return the X509 certificate as a base64 string
     */
    private String getCertificate(String szHost, String szPort)
    {
        // Do our own out of band get here
        X509Certificate cert = VirtualDiscoverHelper.getAHttpsCert(szHost, szPort, TRACE_CONTEXT);

        /**
         * Now get a string (base64) representation of a X509Certificate
         */
        String szCert = VirtualDiscoverHelper.encodeBase64X509CertificateToString(
                        cert, m_dsview, TRACE_CONTEXT);
        // The fetched certificate goes straight to the encoder. The caller treats an empty result
        // as failure to reach the host.
        return szCert;

    }

    /**
     * Get the parent server address
     * 
     * @return the parent server ip address
     */
    private String getParentServer()
    {
        Map targetExtMap = (Map) getControllerData().getTargetEntityMap().get(
                "AvctExtendedProperties");
        // Returns an empty string rather than null when there are no extended properties or no
        // parent entry, so callers can format it directly.
        if (!VirtualizationUtils.isMapEmpty(targetExtMap)
                && targetExtMap.containsKey("AvctParentServer"))
        {
            return (String) targetExtMap.get("AvctParentServer");
        }
        else
        {
            return "";
        }
    }

    /**
     * Determine if we are acting as a parent server or not
     * 
     * @return true if we are, false otherwise.
     */
    private boolean isParentServer()
    {
        boolean retVal = false;

        // Acting as a parent server is indicated by the query object's reference type equalling
        // its object type, which is also what getChildQueryObject sets up for a child query.
        if (m_queryObject.getReferenceType() == m_queryObject.getObjectType())
        {
            retVal = true;
        }
        return retVal;

    }
}
