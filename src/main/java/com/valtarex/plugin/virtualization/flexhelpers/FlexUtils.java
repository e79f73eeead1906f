/*
 * Builds small XML DOM fragments that describe a user interface: detail panels with labels, values
 * and progress bars, data grids with columns and rows, info panels, layouts, view-stack entries
 * and error messages. Each builder creates its own throwaway Document through XmlHelper, builds
 * one element in it, logs the serialized form and returns the element. The caller then calls
 * adoptNode to move that element into its own document before appendChild, and this is how the
 * fragments nest: createDetail into createDetails into createInfoPanel, and createColumn and
 * createItem into createDataGrid. Most builders catch every exception, log it and return null
 * instead of throwing.
 */
package com.valtarex.plugin.virtualization.flexhelpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.XmlHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FlexUtils {
	/**
	 * Prefix for every Trace message; some methods add their own name after it in the context
	 * argument.
	 */
	private static final String TRACE_CONTEXT = "VirtualPlugin.FlexUtils::";
	/* Format types*/
	public static final int FORMAT_LABEL = 0;
	/**
	 * Format codes read by createDetail's switch. Code 0 gives a label and a value. Code 1 adds a
	 * 0 to 100 progress bar. Code 2 drops the value. Codes 3 and 4 use a bar whose range comes
	 * from the Detail, with a location of "left" or "right".
	 */
	public static final int FORMAT_DEFAULT_PROGRESSBAR = 1;
	public static final int FORMAT_PROGRESSBAR_NO_VALUE = 2;
	public static final int FORMAT_PROGRESSBAR_LOCATION_LEFT = 3;
	public static final int FORMAT_PROGRESSBAR_LOCATION_RIGHT = 4;

	//informpanel
	public static Element createDetails(PropertyMap propMap, Title title,
			String szId, Vector details) throws IOException {

		// Builds a details element with one detail child per Detail whose key is in propMap, in
		// the order of the vector. szId is itself a property key, so the id attribute is propMap's
		// value for it. For example, szId "unitGuid" mapped to "42" gives id="42". Returns null if
		// any step throws.
		Document doc;
		Element elementDetails;
		StringWriter stringDoc;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT + "createDetails",
					"Create blank XML document");
			doc = XmlHelper.createDocument("details");
			elementDetails = doc.getDocumentElement();

			elementDetails.setAttribute("id", propMap.getProperty(szId)
					.toString());

			// If its not null, then add a title XMl
			if (title != null) {
				// A null title leaves the section without a title element; otherwise the title
				// text and its border attribute come before any detail.
				Element elementTitle = XmlHelper.createChildValueElement(
						elementDetails, "title", title.getTitle());
				elementTitle.setAttribute("border", title.getBorder());

			}

			Trace.logInfo(TRACE_CONTEXT, "propMap keys are :"
					+ propMap.getKeys().toString());
			for (Iterator i = details.iterator(); i.hasNext();) {
				Detail detailVector = (Detail) i.next();
				Element elementDetail;

				// Decision making: Create Detail
				if (propMap.getKeys().contains(detailVector.getKey())) {

					String key = detailVector.getKey();

					// Create Detail Section
					elementDetail = createDetail(detailVector.getFormatType(),
							propMap.getProperty(key).toString(), detailVector);

					// Skip details that could not be created
					if (elementDetail == null) {
						continue;
					}
					// Append the Detail in xml
					doc.adoptNode(elementDetail);
					// The detail was built in createDetail's own document. Adopting it first lets
					// it be appended here, because appendChild rejects a node owned by another
					// document.
					elementDetails.appendChild(elementDetail);

				}

			}

			// Both writers only feed the log messages below; the returned element does not depend
			// on them.
			stringDoc = new StringWriter();
			stringElement = new StringWriter();
			XmlHelper.writeDocument(doc, stringDoc);
			XmlHelper.writeElement(elementDetails, stringElement);

			Trace.logInfo(TRACE_CONTEXT,
					"getDetails() Returning XML Document with Details information"
							+ stringDoc.toString());
			Trace.logInfo(TRACE_CONTEXT, "getDetails() Returning XML Document "
					+ stringElement.toString());
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}

		return elementDetails;
	}

	/**
	 * Builds one detail element. value is the property's text; it fills the value element and, for
	 * codes 1 and 2, the bar's current value. Children are appended in the order label, value,
	 * bar, and code 2 leaves out the value. For example, code 1 with value "75" yields a label, a
	 * value of 75 and a bar from 0 to 100 at 75.
	 */
	public static Element createDetail(int formatType, String value,
			Detail detailData) throws IOException {
		Document doc;
		StringWriter stringElement;

		try {
			Trace.logInfo(TRACE_CONTEXT,
					"createDefaultProgressBar() Creating blank XML");
			doc = XmlHelper.createDocument("detail");
			Element elementDetail = doc.getDocumentElement();

			Element elementLabel = null;
			Element elementValue = null;
			Element elementProgressBar = null;

			// populate the format type data
			switch (formatType) {
			// There is no default branch. An unknown formatType appends nothing, and the empty
			// detail element is still returned rather than null.
			case FORMAT_LABEL:
				// The label text is the Detail's TKey, not its key.
				elementLabel = createLabel(detailData.getTKey());
				elementValue = createValue(value);
				doc.adoptNode(elementLabel);
				elementDetail.appendChild(elementLabel);
				doc.adoptNode(elementValue);
				elementDetail.appendChild(elementValue);
				break;

			case FORMAT_DEFAULT_PROGRESSBAR:
				elementLabel = createLabel(detailData.getTKey());
				elementValue = createValue(value);
				elementProgressBar = createDefaultProgressBar(value);
				doc.adoptNode(elementLabel);
				elementDetail.appendChild(elementLabel);
				doc.adoptNode(elementValue);
				elementDetail.appendChild(elementValue);
				doc.adoptNode(elementProgressBar);
				elementDetail.appendChild(elementProgressBar);
				break;

			case FORMAT_PROGRESSBAR_NO_VALUE:
				elementLabel = createLabel(detailData.getTKey());
				elementProgressBar = createDefaultProgressBar(value);
				doc.adoptNode(elementLabel);
				elementDetail.appendChild(elementLabel);
				doc.adoptNode(elementProgressBar);
				elementDetail.appendChild(elementProgressBar);
				break;

			// For the two location variants, the bar's min, max and current values come from the
			// Detail's getters, and value appears only in the value element.
			case FORMAT_PROGRESSBAR_LOCATION_LEFT:
				elementLabel = createLabel(detailData.getTKey());
				elementValue = createValue(value);
				elementProgressBar = createProgressBarWithLocation(value,
						"left", detailData);
				doc.adoptNode(elementLabel);
				elementDetail.appendChild(elementLabel);
				doc.adoptNode(elementValue);
				elementDetail.appendChild(elementValue);
				doc.adoptNode(elementProgressBar);
				elementDetail.appendChild(elementProgressBar);

				break;

			case FORMAT_PROGRESSBAR_LOCATION_RIGHT:
				elementLabel = createLabel(detailData.getTKey());
				elementValue = createValue(value);
				elementProgressBar = createProgressBarWithLocation(value,
						"right", detailData);
				doc.adoptNode(elementLabel);
				elementDetail.appendChild(elementLabel);
				doc.adoptNode(elementValue);
				elementDetail.appendChild(elementValue);
				doc.adoptNode(elementProgressBar);
				elementDetail.appendChild(elementProgressBar);

				break;

			}

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementDetail, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "createDetail() Returning XML Document "
					+ stringElement.toString());

			return elementDetail;

		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}

	}

	/**
	 * Makes a label element holding the given text. The temporary detail root is only a parent to
	 * build under; adopting the returned label into another document detaches it from that root.
	 */
	public static Element createLabel(String label) throws IOException {
		Document doc;
		StringWriter stringElement;

		try {
			Trace.logInfo(TRACE_CONTEXT, "createLabel() Creating blank XML");
			doc = XmlHelper.createDocument("detail");
			Element detailElement = doc.getDocumentElement();

			Element labelElement = XmlHelper.createChildValueElement(
					detailElement, "label", label);

			stringElement = new StringWriter();
			XmlHelper.writeElement(labelElement, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "createLabel() Returning XML Document "
					+ stringElement.toString());

			return labelElement;

		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}

	}

	/**
	 * Same pattern as createLabel, producing a value element from the given text.
	 */
	public static Element createValue(String value) throws IOException {
		Document doc;
		StringWriter stringElement;

		try {
			Trace.logInfo(TRACE_CONTEXT, "createValue() Creating blank XML");
			doc = XmlHelper.createDocument("detail");
			Element detailElement = doc.getDocumentElement();

			Element valueElement = XmlHelper.createChildValueElement(detailElement,
					"value", value);

			stringElement = new StringWriter();
			XmlHelper.writeElement(valueElement, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "createValue() Returning XML Document "
					+ stringElement.toString());

			return valueElement;

		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;

		}
	}

	/**
	 * The range is fixed at 0 to 100. currValue is written as given, with no parsing or clamping,
	 * so "150" or "n/a" pass through unchanged.
	 */
	public static Element createDefaultProgressBar(String currValue)
			throws IOException {
		Document doc;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT,
					"createDefaultProgressBar() Creating blank XML");
			doc = XmlHelper.createDocument("progressBar");
			Element elementProgressBar = doc.getDocumentElement();

			XmlHelper
					.createChildValue(elementProgressBar, "minValue", "0");
			XmlHelper.createChildValue(elementProgressBar, "maxValue",
					"100");
			XmlHelper.createChildValue(elementProgressBar, "currentValue", currValue);

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementProgressBar, stringElement);
			Trace.logInfo(TRACE_CONTEXT,
					"createProgressBar() Returning XML Document "
							+ stringElement.toString());

			return elementProgressBar;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}
	}

	/**
	 * minValue, maxValue and currentValue are read from the Detail and turned into text by
	 * concatenation with an empty string, so the getters may return numbers or objects.
	 */
	public static Element createProgressBarWithLocation(String currValue,
			String location, Detail dataDetail) throws IOException {

		Document doc;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT,
					"createProgressBarWithLocation() Creating blank XML");
			doc = XmlHelper.createDocument("progressBar");
			Element elementProgressBar = doc.getDocumentElement();

			XmlHelper
					.createChildValue(elementProgressBar, "minValue", dataDetail.getMinValue()+"");
			XmlHelper.createChildValue(elementProgressBar, "maxValue",
					dataDetail.getMaxValue()+"");
			XmlHelper.createChildValue(elementProgressBar, "currentValue",
					dataDetail.getCurrentValue()+"");

			// labelSuffix is written only when the Detail has one; location is always the last
			// child.
			if (dataDetail.getLabelSuffix() != null) {
				XmlHelper.createChildValue(elementProgressBar, "labelSuffix", dataDetail.getLabelSuffix());
			}
			
			XmlHelper.createChildValue(elementProgressBar, "location", location);

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementProgressBar, stringElement);
			Trace.logInfo(TRACE_CONTEXT,
					"createProgressBarWithLocation() Returning XML Document "
							+ stringElement.toString());

			return elementProgressBar;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}
	}

	/**
	 * id is the column key and headername is its TKey. createItem uses the same key as the tag of
	 * each cell, which ties every row's cells to these columns.
	 */
	public static Element createColumn(Column colName) throws IOException {
		Document doc;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT, "createColumn() Creating blank XML");
			doc = XmlHelper.createDocument("column");
			Element elementColumn = doc.getDocumentElement();

			XmlHelper.createChildValue(elementColumn, "id", colName.getKey());
			/* use tKey for labeling in the XML for columns. */
			XmlHelper.createChildValue(elementColumn, "headername", colName.getTkey());

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementColumn, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "createColumn() Returning XML Document "
					+ stringElement.toString());

			return elementColumn;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;

		}
	}

	/**
	 * Columns appear in vector order; an empty vector yields an empty columns element.
	 */
	public static Element createColumns(Vector colNames) throws IOException {
		Document doc;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT, "createColumns() Creating blank XML");
			doc = XmlHelper.createDocument("columns");
			Element elementColumns = doc.getDocumentElement();

			for (Iterator i = colNames.iterator(); i.hasNext();) {
				Column colName = (Column) i.next();
				Element elementColumn;
				elementColumn = createColumn(colName);
				doc.adoptNode(elementColumn);
				elementColumns.appendChild(elementColumn);
			}

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementColumns, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "createColumns() Returning XML Document "
					+ stringElement.toString());

			return elementColumns;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;

		}
	}

	/**
	 * Builds one grid row with these children: an id taken from the unit GUID property, and one
	 * child per column, named by the column key and holding propMap's value for it. When
	 * listOfPanelIds has entries, it also adds an infopanels child with one details element per
	 * panel id. Each panel id is a property key, so the details id is propMap's value for that
	 * key. For example, "cpuPanel" mapped to "p7" gives details id="p7". A null or empty list adds
	 * no infopanels element.
	 */
	public static Element createItem(PropertyMap propMap, Vector colObjects,
			List listOfPanelIds) throws IOException {
		Document doc;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT, "createItem() Creating blank XML");
			doc = XmlHelper.createDocument("item");
			Element elementItem = doc.getDocumentElement();

			// Set ID for the item
			XmlHelper.createChildValue(elementItem, "id", propMap.getProperty(
					VSIConstantsInterface.KeyNamesEnum.VIRTUALIZATION_UNIT_GUID.getKey()).toString());

			// create child nodes by key name
			for (Iterator i = colObjects.iterator(); i.hasNext();) {
				Column colName = (Column) i.next();
				
				XmlHelper.createChildValue(elementItem, colName.getKey(), propMap
						.getProperty(colName.getKey()).toString());
			}

			// If its there in PropMap, then it means that
			// one should make it as part of the
			// Item

			if (listOfPanelIds != null) {
				if (listOfPanelIds.size() != 0) {
					Element elementInfoPanel = XmlHelper.createChildElement(
							elementItem, "infopanels");

					for (Iterator i = listOfPanelIds.iterator(); i.hasNext();) {
						// Panel ids must be Strings; any other entry fails this cast and the row
						// comes back as null.
						String panelId = (String) i.next();
						Element elementDetails = XmlHelper.createChildElement(
								elementInfoPanel, "details");

						elementDetails.setAttribute("id", propMap.getProperty(
								panelId).toString());

					}
				}

			}

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementItem, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "createItem() Returning XML Document "
					+ stringElement.toString());

			return elementItem;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}
	}

	/**
	 * Assembles a datagrid: an optional title, a columns block from colObjects, then one item per
	 * PropertyMap in list order. Every row uses the same columns and panel ids. A null szTitle
	 * leaves out the title element. Returns null if any nested step throws.
	 */
	public static Element createDataGrid(List mapOfPropMap, String szTitle,
			String szId, Vector colObjects, List listOfPanelIds)
			throws IOException {
		Document doc;
		Element elementDataGrid;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT, "createDataGrid() Creating blank XML");
			doc = XmlHelper.createDocument("datagrid");
			elementDataGrid = doc.getDocumentElement();

			// Add title to Datagrid
			if (szTitle != null) {
				XmlHelper.createChildValue(elementDataGrid, "title", szTitle);
			}

			Element elementColumns = createColumns(colObjects);
			doc.adoptNode(elementColumns);
			elementDataGrid.appendChild(elementColumns);

			// Now iterate through list of Property Maps

			Element elementItem;
			for (Iterator i = mapOfPropMap.iterator(); i.hasNext();) {
				PropertyMap propMap = (PropertyMap) i.next();
				elementItem = createItem(propMap, colObjects, listOfPanelIds);
				doc.adoptNode(elementItem);
				elementDataGrid.appendChild(elementItem);
			}

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementDataGrid, stringElement);
			Trace.logInfo(TRACE_CONTEXT,
					"createDataGrid() Returning XML Document "
							+ stringElement.toString());

			return elementDataGrid;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}

	}

	/**
	 * Looks at each item child of the grid and, inside it, at each infopanels child. It appends a
	 * details element with id detailsId to every infopanels element it finds. Items without
	 * infopanels are left untouched, so only rows built with panel ids gain the new reference. The
	 * grid is changed in place and the same element is returned.
	 */
	public static Element updateDataGridWithInfoPanel(
			Element elementDataGrid, String detailsId) throws IOException {

		NodeList childNodes;
		StringWriter stringElement;
		try {
			Trace.logInfo(TRACE_CONTEXT, "updateDataGrid() ");

			childNodes = elementDataGrid.getChildNodes();
			// Let's iterate through data Grid Child Nodes
			// looking for "item"
			for (int i = 0; i < childNodes.getLength(); i++) {
				// Every child is cast to Element, so the grid must hold element children only; a
				// text or comment node makes the cast throw and the method return null. Tag names
				// are matched without regard to case.
				Element childNode = (Element) childNodes.item(i);
				if (childNode.getTagName().equalsIgnoreCase("item")) {
					// Now look for infopanels tags
					// inside item
					NodeList itemChildNodes = childNode.getChildNodes();

					// Iterate through whole length of Item XML DOM
					// to find infopanels tags
					for (int j = 0; j < itemChildNodes.getLength(); j++) {
						// The same element-only rule applies to the children of each item.
						Element itemChildNode = (Element) itemChildNodes.item(j);
						if (itemChildNode.getTagName().equalsIgnoreCase(
								"infopanels")) {

							Element elementDetails = XmlHelper
									.createChildElement(itemChildNode,
											"details");

							elementDetails.setAttribute("id", detailsId);
						}

					}

				}
			}

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementDataGrid, stringElement);
			Trace.logInfo(TRACE_CONTEXT, "updateDataGrid() Returning XML Document "
					+ stringElement.toString());

			return elementDataGrid;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;

		}
	}

	/**
	 * Wraps one createDetails result in a new infopanels root, so a first panel can later be
	 * extended with updateInfoPanel.
	 */
	public static Element createInfoPanel(PropertyMap propMap, Title title,
			String szId, Vector details) throws IOException {
		Document doc;
		Element elementDetails;
		Element elementInfoPanel;
		StringWriter stringElement;

		try {
			Trace.logInfo(TRACE_CONTEXT + "createInfoPanel",
					"Create blank XML document");
			doc = XmlHelper.createDocument("infopanels");
			elementInfoPanel = doc.getDocumentElement();

			elementDetails = createDetails(propMap, title, szId, details);
			doc.adoptNode(elementDetails);
			elementInfoPanel.appendChild(elementDetails);

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementInfoPanel, stringElement);
			Trace.logInfo(TRACE_CONTEXT,
					"createInfoPanel() Returning XML Document "
							+ stringElement.toString());

			return elementInfoPanel;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}
	}

	/**
	 * Builds a layout whose type and numpanels attributes come from the arguments, with the data
	 * grid first and the info panel second. The panel is added only when nPanels is above zero. So
	 * nPanels 0 gives a layout holding just the grid, even if ipElement is set, while
	 * numpanels="0" is still written. Both input elements are moved into the new document, not
	 * copied.
	 */
	public static Element getDataGridWInfoPanelLayout(Element dgElement,
			Element ipElement, String szType, int nPanels) {

		Trace.logInfo(TRACE_CONTEXT + "getDataGridWInfoPanelLayout",
				"Entering getDataGridWInfoPanelLayout");

		/* Contains the VS XML to be returned (if things go well) */

		Element elementLayout = null;
		try {
			/* Create XML document for Layout */
			Document doc = XmlHelper.createDocument("layout");
			elementLayout = doc.getDocumentElement();

			/* Set the layout Type */
			elementLayout.setAttribute("type", szType);
			elementLayout.setAttribute("numpanels", Integer
					.toString(nPanels));

			Trace.logFine(TRACE_CONTEXT + "getDataGridWInfoPanellayout",
					"Before appending to elementDG");
			/* add the datagrid list element to the element layout */
			doc.adoptNode(dgElement);
			elementLayout.appendChild(dgElement);

			if (nPanels > 0) {
				/* add the info panel xml element to the element layout */
				doc.adoptNode(ipElement);
				elementLayout.appendChild(ipElement);
			}
			Trace.logFine(TRACE_CONTEXT + "getDataGridWInfoPanelLayout",
					"After appending to elementDG");

			StringWriter stringElement = new StringWriter();
			// A serialization failure here only prints a stack trace; the layout is still
			// returned, since the writing serves logging only.
			try {
				XmlHelper.writeElement(elementLayout, stringElement);
				Trace.logInfo(TRACE_CONTEXT + "getDataGridWInfoPanelLayout",
						"Returning XML Document " + stringElement.toString());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT + "getDataGridWInfoPanelLayout",
					"Exception: " + e.getMessage());
			// Any earlier failure discards the partly built layout so the caller receives null.
			elementLayout = null;
		}
		return elementLayout;
	}

	/**
	 * Builds a new details section from the same inputs as createInfoPanel and appends it after
	 * any sections already in elementInfoPanel, then returns that panel. Returns null if a step
	 * throws. The log text reuses the createInfoPanel wording.
	 */
	public static Element updateInfoPanel(Element elementInfoPanel,
			PropertyMap propMap, Title title, String szId, Vector details)
			throws IOException {
		Document doc;
		Element elementDetails;
		StringWriter stringElement;

		try {

			doc = XmlHelper.createDocument("infopanels");

			elementDetails = createDetails(propMap, title, szId, details);
			doc.adoptNode(elementDetails);
			elementInfoPanel.appendChild(elementDetails);

			stringElement = new StringWriter();
			XmlHelper.writeElement(elementInfoPanel, stringElement);
			Trace.logInfo(TRACE_CONTEXT,
					"createInfoPanel() Returning XML Document "
							+ stringElement.toString());

			return elementInfoPanel;
		} catch (Exception e) {
			Trace.logError(TRACE_CONTEXT, "Exception " + e.getMessage());
			return null;
		}
	}

	/**
	 * Wraps element through getStackElement and appends the resulting stack to elementViewStack.
	 * doc must be the document that owns elementViewStack, because the stack is adopted into doc
	 * first. A null element adds nothing.
	 */
	public static void appendElementToViewStack(Document doc,
			Element elementViewStack, Element element, String szId,
			String szTitle, String szType) {
		Element elementStack = null;
		Trace.logInfo(TRACE_CONTEXT, "Start appendElementToViewStack Id="+szId);

		if (element != null) {
			elementStack = getStackElement(element, szId, szTitle, szType);
			if (elementStack != null) {
				doc.adoptNode(elementStack);
				elementViewStack.appendChild(elementStack);
			}
		}
		Trace.logInfo(TRACE_CONTEXT, "Finished appendElementToViewStack");

	}

	/**
	 * Creates a stack element with id, label and type attributes that holds element. For type
	 * "DataGridWDetailsPanel" the element is first placed inside a layout element, giving stack,
	 * then layout, then element; any other type nests the element directly. Returns null only when
	 * element is null. szType must not be null when element is set, since equals is called on it.
	 */
	public static Element getStackElement(Element element, String szId,
			String szLabel, String szType) {
		Document docStack;
		Document docLayout;
		Element elementStack = null;

		Trace.logInfo(TRACE_CONTEXT, "Start getStackElement");
		if (element != null) {
			Trace.logFine(TRACE_CONTEXT, "getStackElement: " + "ID=" + szId
					+ " Label=" + szLabel + " Type=" + szType);

			docStack = XmlHelper.createDocument("stack");
			elementStack = docStack.getDocumentElement();
			elementStack.setAttribute("id", szId);
			elementStack.setAttribute("label", szLabel);
			elementStack.setAttribute("type", szType);

			// The type comparison is exact and case-sensitive.
			if (szType.equals("DataGridWDetailsPanel")) {

				// create layout element for DataGridWDetailsPanel
				docLayout = XmlHelper.createDocument("layout");
				Element elementLayout = docLayout.getDocumentElement();

				docLayout.adoptNode(element);
				elementLayout.appendChild(element);

				// Adopting the layout into the stack document also carries the element already
				// appended to it.
				docStack.adoptNode(elementLayout);
				elementStack.appendChild(elementLayout);

			} else {
				docStack.adoptNode(element);
				elementStack.appendChild(element);
			}
		}

		Trace.logInfo(TRACE_CONTEXT, "Finished getStackElement");

		return elementStack;
	}

	/**
	 * Appends one SingleStackedLayout stack holding every content element; an empty list appends
	 * nothing. doc must own elementViewStack.
	 */
	public static void appendSingleStackElementToViewStack(Document doc,
			Element elementViewStack, ArrayList<Element> content, String szId,
			String szTitle) {

		Element elementStack = null;

		Trace.logInfo(TRACE_CONTEXT + "appendSingleStackElementToViewStack",
				"Appending " + szId + " to view stack");

		if (content.size() > 0) {
			elementStack = getSingleStackElement(content, szId, szTitle);
			if (elementStack != null) {
				doc.adoptNode(elementStack);
				elementViewStack.appendChild(elementStack);
			}
		}

	}

	/**
	 * Builds a stack of type SingleStackedLayout, holding a layout of type singlepanel, holding
	 * the content elements in list order. Each element is adopted into the layout document, and
	 * the layout then moves into the stack document with all its children. Returns null for an
	 * empty list.
	 */
	public static Element getSingleStackElement(ArrayList<Element> content,
			String szId, String szLabel) {
		Document docStack;
		Document docLayout;
		Element elementStack = null;

		if (content.size() > 0) {

			docStack = XmlHelper.createDocument("stack");
			elementStack = docStack.getDocumentElement();
			elementStack.setAttribute("id", szId);
			elementStack.setAttribute("label", szLabel);
			elementStack.setAttribute("type", "SingleStackedLayout");

			// create layout element for single StackedLayout
			docLayout = XmlHelper.createDocument("layout");
			Element elementLayout = docLayout.getDocumentElement();
			elementLayout.setAttribute("type", "singlepanel");

			for (int i = 0; i < content.size(); i++) {
				Element elmContent = content.get(i);
				docLayout.adoptNode(elmContent);
				elementLayout.appendChild(elmContent);
			}
			docStack.adoptNode(elementLayout);
			elementStack.appendChild(elementLayout);

		}

		return elementStack;

	}

	/**
	 * The stack is added when either the data grid or the info panel is non-null, but its content
	 * is element. The two checked elements are not appended here themselves.
	 */
	public static void appendElementToViewStackWDatagrid(Document doc,
			Element elementViewStack, Element element, Element dataGridElement,
			Element infoPanelElement, String szId, String szTitle, String szType) {

		Element elementStack = null;

		Trace.logInfo(TRACE_CONTEXT + "appendElementToViewStack",
				"Appending " + szId + " to view stack");

		if ((dataGridElement != null) || (infoPanelElement != null)) {
			elementStack = getDIStackElement(element, szId, szTitle, szType);
			if (elementStack != null) {
				doc.adoptNode(elementStack);
				elementViewStack.appendChild(elementStack);
			}
		}
	}

	/**
	 * Unlike getStackElement, this attaches element only for type "DataGridWDetailsPanel" and
	 * without a layout wrapper. Any other type returns a stack that has attributes but no
	 * children, and a null element gives null.
	 */
	public static Element getDIStackElement(Element element, String szId,
			String szLabel, String szType) {

		Document docStack;
		Element elementStack = null;

		if (element != null) {
			docStack = XmlHelper.createDocument("stack");
			elementStack = docStack.getDocumentElement();
			elementStack.setAttribute("id", szId);
			elementStack.setAttribute("label", szLabel);
			elementStack.setAttribute("type", szType);

			if (szType.equals("DataGridWDetailsPanel")) {
				docStack.adoptNode(element);
				elementStack.appendChild(element);
			}

		}
		return elementStack;

	}

	/**
	 * Appends a placeholder stack with id and label, an empty type attribute and no children. doc
	 * must own elementViewStack.
	 */
	public static void appendEmptyElementToViewStack(Document doc,
			Element elementViewStack, String szId, String szLabel) {
		Document docStack;
		Element elementStack;

		docStack = XmlHelper.createDocument("stack");
		elementStack = docStack.getDocumentElement();
		elementStack.setAttribute("id", szId);
		elementStack.setAttribute("label", szLabel);
		elementStack.setAttribute("type", "");
		doc.adoptNode(elementStack);
		elementViewStack.appendChild(elementStack);
	}

	/**
	 * Builds an error element with a localized message child and, when szDetails is non-empty, a
	 * details child. Whenever szErrorKey is empty, szDefaultValue is replaced by the general error
	 * label, so a caller's default only takes effect together with a non-empty key.
	 */
	public static Element getErrorElement(String szErrorKey,
			String szDefaultValue, String szDetails, Locale locale) {

		Trace.logInfo(TRACE_CONTEXT + "getErrorElement",
				"Entering getErrorElement");

		/* Create the new DOM model */
		Document docError = null;

		/* Contains the XML error to be returned (if things go well) */
		Element elmError = null;

		try {
			/* Create XML document */
			docError = XmlHelper.createDocument("error");
			elmError = docError.getDocumentElement();

			/* Create an error message. */
			String szErrorMessage = null;

			// The two branches do the same thing and together amount to "key empty". For example,
			// key "" with default "Disk full" still ends up as the general label.
			if ((VirtualizationUtils.isStringEmpty(szDefaultValue))
					&& (VirtualizationUtils.isStringEmpty(szErrorKey))) {
				szDefaultValue = VirtualizationUtils.getResourceValue(
						"virtual.plugin.error.general.label", locale);
			} else if (VirtualizationUtils.isStringEmpty(szErrorKey)) {
				szDefaultValue = VirtualizationUtils.getResourceValue(
						"virtual.plugin.error.general.label", locale);
			}
			
			/* translating error message */
			szErrorMessage = VirtualizationUtils.getResourceValue(szErrorKey,
					szDefaultValue, locale);

			// The message is the resource text for szErrorKey, falling back to szDefaultValue, in
			// the given locale.
			XmlHelper.createChildValue(elmError, "message", szErrorMessage);
			/*
			 * Create a detailed error message. This is purposely english and
			 * not localized, it's just a detailed message describing the error
			 * in the exception.
			 */
			if ((szDetails != null) && (!szDetails.equals(""))) {
				XmlHelper.createChildValue(elmError, "details", szDetails);
			}
		}

		catch (Exception e) {
			// A failure is only logged. The element built so far, or null if document creation
			// failed, is still returned.
			Trace.logError(TRACE_CONTEXT + "getErrorElement",
					"Failed to create XML error response for " + szErrorKey
							+ ". Error: " + e.toString());
		}

		return elmError;
	}

}
