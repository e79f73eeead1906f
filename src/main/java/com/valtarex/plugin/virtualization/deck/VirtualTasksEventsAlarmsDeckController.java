/*
 * Drives a deck of cards that list virtual-environment events, tasks, triggered alarms and alarm
 * definitions, plus a date-filter card that is reached from the events and tasks cards. The
 * execute methods only move the controller data between card ids. populateCard then reads the
 * current card id, requests one topic through the inherited getPropertyMap, and copies each
 * returned record into the card's list options as a row keyed by its index. getDateFilter parses
 * and checks the filter from the deck form; both the apply actions and populateCard call it, and
 * on populate its result is placed on the inherited m_queryObject for events or tasks.
 * populateDateFilter pre-fills the filter fields with the current time, in the same month/day/year
 * and hour:minute text that getDateFilter parses.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Declares no instance fields of its own; each request works on the objects returned by the
 * inherited getControllerData and on the inherited m_queryObject.
 */
public class VirtualTasksEventsAlarmsDeckController extends VirtualDeckController {
    /**
     * Prefix for trace contexts. Method names are appended with no separator, giving for example
     * VirtualTasksEventsAlarmsDeckControllerpopulateCard.
     */
    private static final String TRACE_CONTEXT = "VirtualTasksEventsAlarmsDeckController";

    @Override
    public boolean isStateless() {
        // Answers false, so the controller is reported as not stateless.
        return false;
    }

    /**
     * executeDateFilterEvents - executes the date filter on Events Card.
     */
    public void executeDateFilterEvents() {
        Trace.logInfo(TRACE_CONTEXT + "executeDateFilter", " executeDateFilter called ");
        ControllerData cd = getControllerData();
        // The switch to the filter card happens only from the events or tasks card; on any other
        // card the call has no effect. Both cards lead to the same filter card id, so the cancel
        // and apply handlers decide which card to return to.
        if (cd.getCardId().equals(VirtualizationConstants.CardEnum.VIRTUAL_EVENTS.getCardId())
                || cd.getCardId().equals(VirtualizationConstants.CardEnum.VIRTUAL_TASKS.getCardId())) {
            cd.setCardId(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId());
        }
    }

    /**
     * executeDateFilterTasks - executes the date filter on Tasks Card.
     */
    public void executeDateFilterTasks() {
        // The events handler already accepts either card, so the tasks action reuses it, and its
        // trace line names executeDateFilter for both.
        executeDateFilterEvents();
    }

    /**
     * executeCancelFilterEvents - takes back to events card without applying filter
     */
    public void executeCancelFilterEvents() {
        Trace.logInfo(TRACE_CONTEXT + "executeCancelFilterEvents", " executeCancelFilterEvents called ");
        ControllerData cd = getControllerData();
        // Returns to the events card only when the filter card is current. No filter values are
        // read, and populateCard skips loading when the control id is a cancel button.
        if (cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
            cd.setCardId(VirtualizationConstants.CardEnum.VIRTUAL_EVENTS.getCardId());
        }
    }

    /**
     * executeCancelFilterTasks - takes back to tasks card without applying filter
     */
    public void executeCancelFilterTasks() {
        Trace.logInfo(TRACE_CONTEXT + "executeCancelFilterTasks", " executeCancelFilterTasks called ");
        ControllerData cd = getControllerData();
        // Same check as executeCancelFilterEvents, but it lands on the tasks card.
        if (cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
            cd.setCardId(VirtualizationConstants.CardEnum.VIRTUAL_TASKS.getCardId());
        }
    }

    /**
     * executeApplyFilterEvents - applies the date filter on Events Card.
     */
    public void executeApplyFilterEvents() {
        Trace.logInfo(TRACE_CONTEXT + "executeApplyFilterOnDateFilter", " executeApplyFilterOnDateFilter called ");
        ControllerData cd = getControllerData();
        // The returned card form is not used here.
        cd.getCardForm();
        // Default validation runs first and getDateFilter second. The card changes only if
        // getErrorCount reports zero after both steps.
        cd.performDefaultCardValidation();
        if (cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
            // The result is discarded: the call is made for its checks, which call createErrorPage
            // on bad input. populateCard parses the same fields again when the card is rebuilt.
            getDateFilter();
        }
        // When errors were recorded, the deck stays on the filter card so the input can be
        // corrected.
        if ((cd.getErrorCount() == 0)
                && cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
            cd.setCardId(VirtualizationConstants.CardEnum.VIRTUAL_EVENTS.getCardId());
        }
    }

    /**
     * executeApplyFilterTasks - applies the date filter on Tasks Card.
     */
    public void executeApplyFilterTasks() {
        // Same sequence as executeApplyFilterEvents, including the trace context
        // executeApplyFilterOnDateFilter, but on success it returns to the tasks card.
        Trace.logInfo(TRACE_CONTEXT + "executeApplyFilterOnDateFilter", " executeApplyFilterOnDateFilter called ");
        ControllerData cd = getControllerData();
        cd.getCardForm();
        cd.performDefaultCardValidation();
        if (cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
            getDateFilter();
        }
        if ((cd.getErrorCount() == 0)
                && cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
            cd.setCardId(VirtualizationConstants.CardEnum.VIRTUAL_TASKS.getCardId());
        }
    }

    /**
     * getDateFilter - creates the date filter from the date filter card.
     * 
     * @return the date filter
     */
    private Calendar getDateFilter() {
        Trace.logInfo(TRACE_CONTEXT + "getDateFilter", " getDateFilter called ");
        // Returned as null on the empty-field path and on each failed check. Callers cannot tell
        // those two cases apart from the return value alone.
        Calendar dateFilter = null;
        try {
            FormData fd = getControllerData().getDeckForm();

            // Reads from the deck form, not the card form. It expects month/day/year in one field
            // and hour:minute in the other, which are the formats populateDateFilter writes.
            String dateField = fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DATE_FIELD.getId());
            String timeField = fd.getPropertyValue(VirtualizationConstants.FormPropEnum.TIME_FIELD.getId());

            // An empty date or time field means no filter at all, so null is returned without an
            // error page.
            if (VirtualizationUtils.isStringEmpty(dateField) || VirtualizationUtils.isStringEmpty(timeField)) {
                return null;
            }

            // Tokens are taken in month, day, year order, and extra tokens are ignored. Too few
            // tokens throw NoSuchElementException, which the generic catch handles. A non-numeric
            // token throws NumberFormatException, a subclass of IllegalArgumentException, which
            // the first catch handles.
            StringTokenizer st = new StringTokenizer(dateField, "/");
            int month = Integer.parseInt(st.nextToken());
            int day = Integer.parseInt(st.nextToken());
            int year = Integer.parseInt(st.nextToken());

            st = new StringTokenizer(timeField, ":");
            // The hour is read as a 24-hour value. For example, 14:5 gives hh 14 and mm 5, and the
            // value goes into HOUR_OF_DAY below.
            int hh = Integer.parseInt(st.nextToken());
            int mm = Integer.parseInt(st.nextToken());

            // must set lenient to false, otherwise Calendar assumes
            // Sept 31, is a valid date and moves to Oct 1
            dateFilter = Calendar.getInstance();
            dateFilter.setLenient(false);

            // months on Calendar start at 0
            month -= 1;
            // Only date, month, year, hour and minute are set. Seconds and milliseconds keep the
            // values from getInstance, so the filter carries the current seconds.
            dateFilter.set(Calendar.DATE, day);
            dateFilter.set(Calendar.MONTH, month);
            dateFilter.set(Calendar.YEAR, year);
            dateFilter.set(Calendar.HOUR_OF_DAY, hh);
            dateFilter.set(Calendar.MINUTE, mm);

            // With leniency off, an impossible combination makes this first get throw
            // IllegalArgumentException, which the first catch turns into the error page. An
            // example is day 31 with month 9, which is MONTH 8 after the decrement.
            if ((dateFilter.get(Calendar.DATE) != day) || (dateFilter.get(Calendar.MONTH) != month)) {
                // the date is bogus
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                        getControllerData().getCardId(), "");
                return null;
            }

            // Only year, month and day of month are compared with today below.
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(new Date());
            // Year, month and day are compared with today, so only a date later than today is
            // rejected.
            int filterYear = dateFilter.get(Calendar.YEAR);
            int currentYear = currentDate.get(Calendar.YEAR);
            // This branch rejects any later year, or a later month in the current year. An earlier
            // year passes whatever its month and day.
            if ((filterYear > currentYear) || ((filterYear == currentYear)
                    && (dateFilter.get(Calendar.MONTH) > currentDate.get(Calendar.MONTH)))) {
                // invalid date
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                        getControllerData().getCardId(), "");
                return null;
            }
            else if ((filterYear == currentYear) && (dateFilter.get(Calendar.DATE) > currentDate.get(Calendar.DATE))
                    && (dateFilter.get(Calendar.MONTH) >= currentDate.get(Calendar.MONTH))) {
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                        getControllerData().getCardId(), "");
                return null;
            }
        }
        catch (IllegalArgumentException iae) {
            // in case the user enters an invalid month/day
            Trace.logError(TRACE_CONTEXT + "getDateFilter().1", iae.getMessage());
            // Bad numbers and impossible dates end on the same invalid-date error key as the
            // explicit checks.
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                    getControllerData().getCardId(), "");
        }
        catch (Exception ex) {
            // Any other failure, such as a missing token, also ends on the invalid-date page after
            // logging.
            Trace.logError(TRACE_CONTEXT + "getDateFilter().2", ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                    getControllerData().getCardId(), "");
        }
        return dateFilter;
    }

    /**
     * Parses the filter from six separate fields (month, day, year, hour, minutes and an AM/PM
     * choice) rather than the two text fields getDateFilter reads. It uses the same lenient-off
     * check, but compares only month and day with today, not the year.
     */
    private Calendar getDateFilterOld() {
        Trace.logInfo(TRACE_CONTEXT + "getDateFilter", " getDateFilter called ");
        String szValue = null;
        Calendar dateFilter = null;
        try {
            FormData fd = getControllerData().getDeckForm();

            int month = 0, day = 0, year = 0, hh = 0, mm = 0;

            // Only the month field is tested for emptiness. An empty day, year, hour or minute
            // field makes parseInt throw NumberFormatException, which the first catch handles.
            if (VirtualizationUtils.isStringEmpty(fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DF_MONTH.getId()))) {
                return dateFilter;
            }
            month = Integer.parseInt(fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DF_MONTH.getId()));
            day = Integer.parseInt(fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DF_DAY.getId()));
            year = Integer.parseInt(fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DF_YEAR.getId()));
            hh = Integer.parseInt(fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DF_HOUR.getId()));
            mm = Integer.parseInt(fd.getPropertyValue(VirtualizationConstants.FormPropEnum.DF_MINUTES.getId()));
            // Takes the first selected value of the AM/PM property and compares it
            // case-insensitively with PM.
            szValue = (String) fd.getPropertyValues(VirtualizationConstants.FormPropEnum.DF_AM_PM.getId()).get(0);
            if (szValue.equalsIgnoreCase("PM")) {
                hh += 11;
            }

            // must set lenient to false, otherwise Calendar assumes
            // Sept 31, is a valid date and moves to Oct 1
            dateFilter = Calendar.getInstance();
            dateFilter.setLenient(false);

            // months on Calendar start at 0
            month -= 1;
            dateFilter.set(Calendar.DATE, day);
            dateFilter.set(Calendar.MONTH, month);
            dateFilter.set(Calendar.YEAR, year);
            dateFilter.set(Calendar.HOUR_OF_DAY, hh);
            dateFilter.set(Calendar.MINUTE, mm);

            // Same lenient-off handling as in getDateFilter: an impossible day for the month
            // throws on this first get.
            if ((dateFilter.get(Calendar.DATE) != day) || (dateFilter.get(Calendar.MONTH) != month)) {
                // the date is bogus
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                        getControllerData().getCardId(), "");
                return null;
            }

            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(new Date());
            // The year is not part of this check, so a month later than today's month is rejected
            // in any year. A later day is rejected only within a month not earlier than today's.
            if (dateFilter.get(Calendar.MONTH) > currentDate.get(Calendar.MONTH)) {
                // invalid date
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                        getControllerData().getCardId(), "");
                return null;
            }
            else if ((dateFilter.get(Calendar.DATE) > currentDate.get(Calendar.DATE))
                    && (dateFilter.get(Calendar.MONTH) >= currentDate.get(Calendar.MONTH))) {
                VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                        getControllerData().getCardId(), "");
                return null;
            }
        }
        catch (IllegalArgumentException iae) {
            // in case the user enters an invalid month/day
            Trace.logError(TRACE_CONTEXT + "getDateFilter().1", iae.getMessage());
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                    getControllerData().getCardId(), "");
        }
        catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT + "getDateFilter().2", ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(getControllerData(), null, "virtual.plugin.dateFilter.invalidDate.error",
                    getControllerData().getCardId(), "");
        }
        return dateFilter;
    }

    /**
     * populateCard - populates the cards with relevent information
     */
    public void populateCard() {
        Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");
        ControllerData cd = getControllerData();
        // The card form receives the rows, while getDateFilter reads the filter from the deck
        // form.
        FormData fd = cd.getCardForm();
        PropertyMap propMap = null;
        String controlId = cd.getControlId();
        String cardId = null;
        Calendar dateFilter = null;

        // set the date filter calendar variable; a cancelled filter leaves the card unpopulated
        if (!VirtualizationUtils.isStringEmpty(controlId)) {
            if (controlId.equalsIgnoreCase(VirtualizationConstants.FormPropEnum.CANCEL_FILTER_TASKS.getId())
                    || controlId.equalsIgnoreCase(VirtualizationConstants.FormPropEnum.CANCEL_FILTER_EVENTS.getId())) {
                dateFilter = null;
                return;
            }
            else {
                // Any other control re-parses the filter fields, including on the alarm cards,
                // which ignore the result. Empty fields yield null and an unfiltered load.
                dateFilter = getDateFilter();
            }
        }
        // determine the current card ID and populate the card forms based on Card ID
        cardId = cd.getCardId();
        try {
            // Card ids are matched case-insensitively, and each branch requests exactly one topic.
            if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.VIRTUAL_EVENTS.getCardId())) {
                ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
                propTopic.add(CollectionTopicsEnum.TOPIC_EVENTS);
                // The filter map holds only the event time key. It replaces the query object's
                // property map just before getPropertyMap runs. With no filter, m_queryObject is
                // not touched here.
                if (dateFilter != null) {
                    PropertyMap filterMap = new PropertyMap();
                    filterMap.setProperty(KeyNamesEnum.EVENT_TIME.getKey(), dateFilter);
                    m_queryObject.setPropertyMap(filterMap);
                }
                propMap = getPropertyMap(propTopic);
                // An empty result skips populateEvents, so its list options are not cleared and
                // keep their earlier rows.
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateEvents(fd, propMap);
                }
            }
            else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.VIRTUAL_TASKS.getCardId())) {
                ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
                propTopic.add(CollectionTopicsEnum.TOPIC_TASKS);
                if (dateFilter != null) {
                    PropertyMap filterMap = new PropertyMap();
                    // Tasks are filtered on queue time rather than on start or end time.
                    filterMap.setProperty(KeyNamesEnum.TASK_QUEUE_TIME.getKey(), dateFilter);
                    m_queryObject.setPropertyMap(filterMap);
                }
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateTasks(fd, propMap);
                }
            }
            else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.TRIGGERED_ALARMS.getCardId())) {
                ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
                propTopic.add(CollectionTopicsEnum.TOPIC_ALARMS_TRIGGERED);
                // Alarm cards take no date filter, so a parsed dateFilter has no effect on this
                // request.
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateTriggeredAlarms(fd, propMap);
                }
            }
            else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.DEFINITIONS_ALARMS.getCardId())) {
                ArrayList<CollectionTopicsEnum> propTopic = new ArrayList<CollectionTopicsEnum>();
                propTopic.add(CollectionTopicsEnum.TOPIC_ALARMS_DEFINITION);
                propMap = getPropertyMap(propTopic);
                if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                    populateDefinitionsAlarms(fd, propMap);
                }
            }
            else if (cd.getCardId().equals(VirtualizationConstants.CardEnum.DATE_FILTER.getCardId())) {
                populateDateFilter(fd);
            }
            // The rows hold the extracted values in new lists, so the fetched map can be emptied
            // after population.
            if (!VirtualizationUtils.isPropertyMapEmpty(propMap)) {
                propMap.emptyPropertyMap();
            }
        }
        catch (Exception ex) {
            // Any failure is logged with the card id and turned into the general error page
            // carrying the exception message. This includes a null card id or a failed cast in the
            // populate methods.
            Trace.logError(TRACE_CONTEXT + "populateCard()", "CardId: " + cardId + " Error Message: " + ex.getMessage());
            VirtualDiscoverHelper.createErrorPage(cd, null, "virtual.plugin.error.general.label", cardId, ex.getMessage());
        }
    }

    /**
     * populateEvents - populates the events card
     * 
     * @param deckFd
     * @param propMap
     */
    private void populateEvents(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateEvents", " populateEvents called ");
        String szValue = null;
        ArrayList tempList;

        // The EVENTS key is a literal string, not a KeyNamesEnum entry. Its value is cast to an
        // ArrayList whose elements are cast to PropertyMap records.
        if (propMap.containsKey("EVENTS")) {
            tempList = (ArrayList) propMap.getProperty("EVENTS");
            PropertyMap tempMap;
            Map eventsMap = new HashMap();
            // Each row's key is its record's position, so a skipped empty record leaves a gap. For
            // example, records 0 and 2 with record 1 empty give the keys "0" and "2".
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    // Columns in order: description, type converted by getEventType, formatted
                    // event time, task name, task target and user.
                    List eventsList = new ArrayList();

                    // event description
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.EVENT_DESCRIPTION.getKey());
                    eventsList.add(szValue);

                    // event type
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.EVENT_TYPE.getKey());
                    eventsList.add(VirtualizationUtils.getEventType(szValue));

                    // event time
                    Calendar dateTime = (Calendar) tempMap.getProperty(KeyNamesEnum.EVENT_TIME.getKey());
                    // The time is formatted with the client locales, which are looked up from the
                    // add-on context again for every row.
                    eventsList.add(VirtualizationUtils.getDateTime(dateTime, NmmAddonContextFactory.getNmmAddonContextFactory()
                            .getNmmAddonContext().getClientInfo().getLocales()));

                    // task name
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.TASK_NAME.getKey());
                    eventsList.add(szValue);

                    // task target
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.TASK_TARGET.getKey());
                    eventsList.add(szValue);

                    // event user
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.EVENT_USER.getKey());
                    eventsList.add(szValue);
                    eventsMap.put(iCount + "", eventsList);
                    // Emptying the record after its row is built clears the maps held in the
                    // fetched list, so that data cannot be read again after this call.
                    tempMap.emptyPropertyMap();
                }
            }
            // The list is emptied, then given the rows when at least one entry produced a row.
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.VIRTUAL_EVENTS_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(eventsMap)) {
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.VIRTUAL_EVENTS_LIST.getId()).putAll(eventsMap);
            }
        }
        else {
            // When the key is absent the list options are not cleared, so rows from an earlier
            // population remain.
            Trace.logError(TRACE_CONTEXT + "populateEvents", "Events key not found in property map.");
        }
    }

    /**
     * populateTasks - populates the tasks card.
     * 
     * @param deckFd
     * @param propMap
     */
    private void populateTasks(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateTasks", " populateTasks called ");
        String szValue = null;
        ArrayList tempList;

        // Uses the literal TASKS key with the same record-to-row scheme as populateEvents.
        if (propMap.containsKey("TASKS")) {
            tempList = (ArrayList) propMap.getProperty("TASKS");
            PropertyMap tempMap;
            Map eventsMap = new HashMap();
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    // Rows have seven columns: name, target, status and initiator, then the queue,
                    // start and end times, each formatted with the client locales.
                    List eventsList = new ArrayList();

                    // task name
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.TASK_NAME.getKey());
                    eventsList.add(szValue);

                    // task target
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.TASK_TARGET.getKey());
                    eventsList.add(szValue);

                    // task status
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.TASK_STATUS.getKey());
                    eventsList.add(szValue);

                    // task initiator
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.TASK_INITIATOR.getKey());
                    eventsList.add(szValue);

                    // task queue time
                    Calendar dateTime = (Calendar) tempMap.getProperty(KeyNamesEnum.TASK_QUEUE_TIME.getKey());
                    eventsList.add(VirtualizationUtils.getDateTime(dateTime, NmmAddonContextFactory.getNmmAddonContextFactory()
                            .getNmmAddonContext().getClientInfo().getLocales()));

                    // task start time
                    dateTime = (Calendar) tempMap.getProperty(KeyNamesEnum.TASK_START_TIME.getKey());
                    eventsList.add(VirtualizationUtils.getDateTime(dateTime, NmmAddonContextFactory.getNmmAddonContextFactory()
                            .getNmmAddonContext().getClientInfo().getLocales()));

                    // task end time
                    dateTime = (Calendar) tempMap.getProperty(KeyNamesEnum.TASK_END_TIME.getKey());
                    eventsList.add(VirtualizationUtils.getDateTime(dateTime, NmmAddonContextFactory.getNmmAddonContextFactory()
                            .getNmmAddonContext().getClientInfo().getLocales()));

                    // The key is the record index as text, so skipped empty records leave gaps in
                    // the keys.
                    eventsMap.put(iCount + "", eventsList);
                    tempMap.emptyPropertyMap();
                }
            }
            // The list is cleared even when no record yields a row, so an all-empty result leaves
            // the list empty.
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.TASKS_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(eventsMap)) {
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.TASKS_LIST.getId()).putAll(eventsMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateTasks", "Tasks key not found in property map.");
        }
    }

    /**
     * populateTriggeredAlarms - populates the card with triggered alarms
     * 
     * @param deckFd
     * @param propMap
     */
    private void populateTriggeredAlarms(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateTriggeredAlarms", " populateTriggeredAlarms called ");

        String szValue = null;
        ArrayList tempList;

        // The key contains a space and must match the result key exactly.
        if (propMap.containsKey("ALARMS TRIGGERED")) {
            tempList = (ArrayList) propMap.getProperty("ALARMS TRIGGERED");
            PropertyMap tempMap;
            Map alarmMap = new HashMap();
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    // Rows have four columns: triggered object, status, alarm name and formatted
                    // triggered time.
                    List alarmList = new ArrayList();

                    // alarm triggered object
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.ALARM_TRIGGERED_OBJECT.getKey());
                    alarmList.add(szValue);

                    // alarm status
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.ALARM_STATUS.getKey());
                    alarmList.add(szValue);

                    // alarm name
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.ALARM_NAME.getKey());
                    alarmList.add(szValue);

                    // alarm time
                    Calendar dateTime = (Calendar) tempMap.getProperty(KeyNamesEnum.ALARM_TRIGGERED_TIME.getKey());
                    alarmList.add(VirtualizationUtils.getDateTime(dateTime, NmmAddonContextFactory.getNmmAddonContextFactory()
                            .getNmmAddonContext().getClientInfo().getLocales()));

                    alarmMap.put(iCount + "", alarmList);
                    tempMap.emptyPropertyMap();
                }
            }
            // Same clear-then-fill step as the other lists, so stale rows are dropped before the
            // new ones are added.
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.TRIGGERED_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(alarmMap)) {
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.TRIGGERED_LIST.getId()).putAll(alarmMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateTriggeredAlarms", "Triggered alarms key not found in property map.");
        }
    }

    /**
     * populateDefinitionsAlarms - populates the card witth alarms definitions
     * 
     * @param deckFd
     * @param propMap
     */
    private void populateDefinitionsAlarms(FormData deckFd, PropertyMap propMap) {
        Trace.logInfo(TRACE_CONTEXT + "populateDefinitionsAlarms", " populateDefinitionsAlarms called ");
        String szValue = null;
        ArrayList tempList;

        // The key contains a space, as with the triggered alarms topic.
        if (propMap.containsKey("ALARMS DEFINITION")) {
            tempList = (ArrayList) propMap.getProperty("ALARMS DEFINITION");
            PropertyMap tempMap;
            Map alarmMap = new HashMap();
            for (int iCount = 0; iCount < tempList.size(); iCount++) {
                tempMap = (PropertyMap) tempList.get(iCount);
                if (!VirtualizationUtils.isPropertyMapEmpty(tempMap)) {
                    // Rows have three text columns and no time: name, where the alarm is defined,
                    // and description.
                    List alarmList = new ArrayList();

                    // alarm name
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.ALARM_NAME.getKey());
                    alarmList.add(szValue);

                    // alarm defined in
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.ALARM_DEFINED_IN.getKey());
                    alarmList.add(szValue);

                    // alarm description
                    szValue = (String) tempMap.getProperty(KeyNamesEnum.ALARM_DESCRIPTION.getKey());
                    alarmList.add(szValue);
                    alarmMap.put(iCount + "", alarmList);
                    tempMap.emptyPropertyMap();
                }
            }
            // Cleared before filling, so only rows from this fetch remain.
            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DEFINITIONS_LIST.getId()).clear();
            if (!VirtualizationUtils.isMapEmpty(alarmMap)) {
                deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DEFINITIONS_LIST.getId()).putAll(alarmMap);
            }
        }
        else {
            Trace.logError(TRACE_CONTEXT + "populateDefinitionsAlarms", "Definitions alarms key not found in property map.");
        }
    }

    /**
     * populateDateFilter - pre-loads the date filter with the current date and time.
     * 
     * @param deckFd
     */
    private void populateDateFilter(FormData deckFd) {
        Trace.logInfo(TRACE_CONTEXT + "populateDateFilter", " populateDateFilter called ");
        Date current = new Date();
        Calendar cd = Calendar.getInstance();
        cd.setTime(current);
        String dateField = "";
        // The month is converted from zero-based, and no part is zero-padded. The result is
        // month/day/year, the token order getDateFilter expects.
        dateField = (cd.get(Calendar.MONTH) + 1) + "/" + cd.get(Calendar.DATE) + "/" + cd.get(Calendar.YEAR);
        String timeField = "";
        // HOUR is the 12-hour value 0 to 11, and adding 12 in the afternoon gives the 0 to 23 hour
        // that getDateFilter puts in HOUR_OF_DAY. For example, 2:05 in the afternoon gives
        // timeField "14:5", which parses back to 14 and 5.
        int hour = cd.get(Calendar.HOUR);
        if (cd.get(Calendar.AM_PM) == Calendar.PM) {
            hour = hour + 12;
        }
        timeField = hour + ":" + cd.get(Calendar.MINUTE);
        // Written to the deck form, where getDateFilter reads them back.
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DATE_FIELD.getId(), dateField);
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.TIME_FIELD.getId(), timeField);
    }

    /**
     * Fills option lists for the six-field form that getDateFilterOld reads, then selects the
     * current time in them.
     */
    private void populateDateFilterOld(FormData deckFd) {
        Trace.logInfo(TRACE_CONTEXT + "populateDateFilter", " populateDateFilter called ");
        Date current = new Date();
        Calendar cd = Calendar.getInstance();
        cd.setTime(current);

        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DF_AM_PM.getId()).putAll(getAMPM());
        // Hours run 1 to 12 for a 12-hour display. Days are always 1 to 31 whatever the month, so
        // an impossible day is caught only when parsed.
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DF_HOUR.getId()).putAll(getRange(1, 12));
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DF_MINUTES.getId()).putAll(getMinutes());
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DF_DAY.getId()).putAll(getRange(1, 31));
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DF_MONTH.getId()).putAll(getRange(1, 12));
        // Years run from the current year down to 1900, both inclusive.
        deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.DF_YEAR.getId())
                .putAll(getReverseRange(cd.get(Calendar.YEAR), 1900));

        // An AM_PM of 0 is Calendar.AM. The value stored is the localized resource text, not the
        // AM or PM option key.
        if (cd.get(Calendar.AM_PM) == 0) {
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_AM_PM.getId(),
                    VirtualizationUtils.getResourceValue("virtual.plugin.time.am"));
        }
        else {
            deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_AM_PM.getId(),
                    VirtualizationUtils.getResourceValue("virtual.plugin.time.pm"));
        }

        int iHour = cd.get(Calendar.HOUR);
        // HOUR gives 0 at twelve o'clock, which is shown as 12 to fit the 1 to 12 option range.
        if (iHour == 0) {
            iHour = 12;
        }
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_HOUR.getId(), Integer.toString(iHour));
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_MINUTES.getId(),
                Integer.toString(cd.get(Calendar.MINUTE)));
        // The month is stored one-based, matching the 1 to 12 options and the decrement in
        // getDateFilterOld.
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_MONTH.getId(),
                Integer.toString((cd.get(Calendar.MONTH) + 1)));
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_DAY.getId(),
                Integer.toString(cd.get(Calendar.DAY_OF_MONTH)));
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DF_YEAR.getId(), Integer.toString(cd.get(Calendar.YEAR)));
        deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.DATE_FILTER_INFO.getId(),
                VirtualizationUtils.getResourceValue("virtual.plugin.form.dateFilter.dateFilterInfo.label"));
    }

    /**
     * Maps the fixed keys AM and PM to their localized labels from resources.
     */
    private Map getAMPM() {
        Trace.logInfo(TRACE_CONTEXT + "getAMPM", " getAMPM called ");
        Map ampmMap = new HashMap();
        String am = VirtualizationUtils.getResourceValue("virtual.plugin.time.am");
        String pm = VirtualizationUtils.getResourceValue("virtual.plugin.time.pm");
        ampmMap.put("AM", am);
        ampmMap.put("PM", pm);
        return ampmMap;
    }

    private Map getMinutes() {
        Trace.logInfo(TRACE_CONTEXT + "getMinutes", " getMinutes called ");
        Map minutesMap = new HashMap();
        // Keys and values are the same unpadded text, "0" through "59".
        for (int i = 0; i < 60; i++) {
            minutesMap.put(Integer.toString(i), Integer.toString(i));
        }
        return minutesMap;
    }

    /**
     * Inclusive at both ends, so getRange(1, 12) holds twelve entries. A start greater than the
     * end gives an empty map, and as a HashMap it keeps no insertion order.
     */
    private Map getRange(int start, int end) {
        Trace.logInfo(TRACE_CONTEXT + "getRange", " getRange called ");
        Map rangeMap = new HashMap();
        for (int i = start; i <= end; i++) {
            rangeMap.put(new Integer(i).toString(), new Integer(i).toString());
        }
        return rangeMap;
    }

    /**
     * Counts down inclusively. The start must be at least the end or the map is empty;
     * getReverseRange(5, 1) gives "5" through "1".
     */
    private Map getReverseRange(int start, int end) {
        Trace.logInfo(TRACE_CONTEXT + "getReverseRange", " getReverseRange called ");
        Map rangeMap = new HashMap();
        for (int i = start; i >= end; i--) {
            rangeMap.put(new Integer(i).toString(), new Integer(i).toString());
        }
        return rangeMap;
    }
}
