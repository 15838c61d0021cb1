/*
 * Converts between an XBRL instance and a flat QDim data XML in both directions, driven by a
 * mapping document (report elements holding cells with code, name, prefix, periodType, type and
 * optional preferredLabel) and a report document (report roles and the roles each schema entry
 * point lists). State lives in static fields: the parsed documents plus four lookup maps filled by
 * the set*Map methods, so the documents must be read before either transform runs.
 * transformXBRLInstance turns XBRL duration contexts into a chain with previous and next links and
 * copies each mapped fact once per matching cell. transformXMLQDimData rebuilds paired instant and
 * duration contexts and prefixed fact elements from that data. Both write through saveXMLFile,
 * except that a null path keeps the QDim result in qDimDataDoc.
 */
package it.unitn.davide.xbrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleNamespaceContext;

public class QDimToXBRL {
	
	/**
	 * Parsed mapping.xml; its root holds report elements whose cell children carry the attributes
	 * both transforms read.
	 */
	public static Document mappingDoc;
	/**
	 * Parsed report.xml, read for report elements with code and role anywhere in the tree and for
	 * the file/schema/role lists under the root.
	 */
	public static Document reportDoc;
	/**
	 * Input of transformXMLQDimData and, when transformXBRLInstance gets a null path, its output.
	 */
	public static Document qDimDataDoc;
	/**
	 * Read by readXBRLInstanceFile; transformXBRLInstance needs it loaded first.
	 */
	public static Document XBRLInstanceDoc;
	/**
	 * Cell code to cell; setMappingMap never clears it, so a repeated code keeps the last cell in
	 * document order.
	 */
	public static HashMap<String, Element> mappingMap = new HashMap<String, Element>();
	/**
	 * Element name to every cell with that name, across all reports in document order.
	 */
	public static HashMap<String, List> mappingNameMap = new HashMap<String, List>();
	/**
	 * Schema name to the role texts listed under it in report.xml.
	 */
	public static HashMap<String, List> entryPointRoleMap = new HashMap<String, List>();
	/**
	 * Report code to its role, used to keep only cells whose report belongs to the instance's
	 * entry point.
	 */
	public static HashMap<String, String> reportRoleMap = new HashMap<String, String>();

	/**
	 * Runs only the QDim-to-XBRL direction; each path argument is optional and positional, falling
	 * back to a built-in default, and any failure is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			/*** LOAD MAPPING AND REPORT FILE ***/
			String path = args.length > 0 ? args[0] : "D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29/QDim";
			mappingDoc = readXMLQDimFile(path, "mapping.xml");
			reportDoc = readXMLQDimFile(path, "report.xml");
			String filePath = args.length > 1 ? args[1] : "D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29/istanze/QDataTest/xml/get_instance_data.xml";
			String instancePath = args.length > 2 ? args[2] : "D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29/istanze/QDataTest/xml/get_instance_data.xbrl";
			/*/LOAD QDIM Data*/
			readXMLQDimDataFile(filePath);
			/*/Transform XML QDim Data*/
			transformXMLQDimData(instancePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**** Transform XBRL instance to QDim data ****/
	public static void transformXBRLInstance(String QDimDataPath) {

		// BUILD NEW QDIM DATA DOCUMENT
		Document instance = DocumentHelper.createDocument();
		instance.addComment("Version " + getCurrentDate());
		Element root = instance.addElement("instance");
		Element instanceFacts = root.addElement("facts");
		
		/**** ESTABLISH MAPPING ****/
		setMappingNameMap(mappingDoc);
		// The maps must exist before facts are processed: setQDimDataFact looks cells up by name
		// and testReportRole needs both role maps. The entry point and report role maps are added
		// to on each call, not cleared.
		setEntryPointRoleMap(reportDoc);
		reportRoleMap();
		
		/*** NAMESPACES ***/
		HashSet<Namespace> nsSet = new HashSet<Namespace>();
		nsSet.add(new Namespace("", "http://www.xbrl.org/2003/instance"));
		nsSet.add(new Namespace("link", "http://www.xbrl.org/2003/linkbase"));
		nsSet.add(new Namespace("xlink", "http://www.w3.org/1999/xlink"));
		nsSet.add(new Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));
		
		// Namespaces declared on the instance root that don't equal one of the four in nsSet are
		// carried onto the QDim root, so taxonomy prefixes survive for the reverse transform.
		Element XBRLRoot = XBRLInstanceDoc.getRootElement();
		List nsList = XBRLRoot.declaredNamespaces();
		Iterator nsIter = nsList.listIterator();
		while (nsIter.hasNext()) {
			Namespace curNS = (Namespace) nsIter.next();
			if (!nsSet.contains(curNS))
				root.add(curNS);
		}

		/*** SCHEMA REF ***/
		String strSchemaRef = XBRLRoot.element("schemaRef").attributeValue("href");
		// Only the href of the first schemaRef is kept; the same string is the key looked up in
		// entryPointRoleMap.
		root.addAttribute("schemaRef", strSchemaRef);
		
		/*** UNIT ***/
		String strUnit = XBRLRoot.element("unit").attributeValue("id");
		
		/*** CONTEXT ***/
		HashMap map = new HashMap();
		// The prefix i is bound to the XBRL instance namespace so the XPath can match context
		// elements declared in that default namespace.
		map.put("i", "http://www.xbrl.org/2003/instance");
		XPath xpath = XBRLRoot.createXPath("i:context");
		xpath.setNamespaceContext(new SimpleNamespaceContext(map));

		// contexts are sorted by end date
		XPath xpath2 = XBRLRoot.createXPath("i:period/i:endDate");
		xpath2.setNamespaceContext(new SimpleNamespaceContext(map));

		// dom4j sorts the selected contexts by the value of period/endDate; the previous and next
		// links built below depend on this order.
		List cntxList = xpath.selectNodes(XBRLRoot, xpath2);
		ListIterator cntxIter = cntxList.listIterator();
		HashMap<String, String[]> xbrl_QDim_context =  new HashMap<String, String[]>();
		String cntxPrev = null;
			
		/** Cycle on context **/
		while (cntxIter.hasNext()) {
			Element curCntx = (Element) cntxIter.next();
			if (curCntx.element("period").element("instant") == null) { // skip contexts with period type = [instant]
				// Only duration contexts become QDim contexts; instant contexts are folded into
				// them just below.
				Element cntx = root.addElement("context");
				String id = curCntx.attributeValue("id");
				cntx.addAttribute("id", id);
				String endDate = curCntx.element("period").elementText("endDate");
				String[] cntxArr = new String[3]; // cntxArr[0] == id duration, cntxArr[1] == id_prev, cntxArr[2] == id of the next context
				cntxArr[0] = id;
				xbrl_QDim_context.put(id, cntxArr);
	
				/*** Save related instant id ***/
				ListIterator tempCntxIter = cntxList.listIterator();
				// Every instant context whose date equals this endDate is mapped to the same
				// array, so an instant contextRef resolves to this duration. Example: instant I1
				// at the endDate of duration D1 gives xbrl_QDim_context.get("I1")[0] == "D1". If
				// two durations share an endDate, the later one in sort order wins.
				while (tempCntxIter.hasNext()) {
					Element tempCntx = (Element) tempCntxIter.next();
					if (tempCntx.element("period").element("instant") != null)
						if (tempCntx.element("period").elementText("instant").equalsIgnoreCase(endDate)) {
							xbrl_QDim_context.put(tempCntx.attributeValue("id"), cntxArr);
						}
				}

				/*** Save previous context id ***/
				if (cntxPrev != null) { // storico
					// id_prev is the preceding duration in endDate order; the earliest context has
					// none.
					xbrl_QDim_context.get(id)[1] = cntxPrev;
					cntx.addAttribute("id_prev", cntxPrev);
				}
				cntxPrev = id;

				/*** Build context entity ***/
				Element entity = cntx.addElement("entity");
				entity.addAttribute("scheme", curCntx.element("entity").element("identifier").attributeValue("scheme"));
				entity.setText(curCntx.element("entity").elementText("identifier"));
	
				/*** Build context period ***/
				Element periodInst = curCntx.element("period");
				Element period = cntx.addElement("period");
				period.addElement("startDate").addText(periodInst.elementText("startDate"));
				period.addElement("endDate").addText(periodInst.elementText("endDate"));		
	
				// Every QDim context gets the id of the first unit element in the instance, so a
				// single unit is assumed.
				Element unit = cntx.addElement("unit");
				unit.setText(strUnit);
	
				/*** Build context scenario ***/
				Element scenario = cntx.addElement("scenario");
				// Assumes the context has a scenario with at least one child element; only that
				// first child's text is kept.
				Element content = (Element) curCntx.element("scenario").selectSingleNode("*");
				scenario.addText(content.getText());
			}
		}

		// save next context id
		List qDimCntxList = root.elements("context");
		ListIterator qDimCntx = qDimCntxList.listIterator();
		while ( qDimCntx.hasNext() ) {
			Element curCntx = (Element) qDimCntx.next();
			String id = curCntx.attributeValue("id");			
			if (qDimCntx.nextIndex() < qDimCntxList.size()) {
				Element nextEl = (Element) qDimCntxList.get(qDimCntx.nextIndex());
				xbrl_QDim_context.get(id)[2] = nextEl.attributeValue("id");
			}
		}
		
		/*** Save QDim data facts ***/
		setQDimDataFactList(XBRLRoot, instanceFacts, strSchemaRef, xbrl_QDim_context);
		// Facts are selected sorted by cell_code and moved to the root in that order; detaching
		// first is needed because a dom4j node cannot be added while it still has a parent.
		List l = instanceFacts.selectNodes("fact", "@cell_code");
		Iterator it1 = l.listIterator();
		while ( it1.hasNext() ) {
			Element f = (Element) it1.next();
			root.add(f.detach());
		}

		/*** Save Tuples ***/	
		List lT = instanceFacts.selectNodes("tuple");
		root.remove(instanceFacts);
		Iterator itT = lT.listIterator();
		while ( itT.hasNext() ) {
			Element f = (Element) itT.next();
			root.add(f.detach());
		}	

		// A null path is how transformXBRLInstanceStr gets the document in memory instead of a
		// file.
		if (QDimDataPath == null)
			qDimDataDoc = instance;
		else
			saveXMLFile(instance, QDimDataPath);
	}

	/**** Method for generating a string for a set of xbrl data ****/
	public static String transformXBRLInstanceStr() {
		transformXBRLInstance(null);
		return qDimDataDoc.asXML();
	}
	
	/***** Build facts and tuples list, skipping duplicate facts *****/
	private static void setQDimDataFactList(Element XBRLRoot, Element instanceFacts, String strSchemaRef, HashMap<String, String[]> xbrl_QDim_context) {
		// dupliSet spans all top-level facts, so one cell and context pair is written once even
		// when several XBRL elements map to it.
		HashSet<String> dupliSet = new HashSet<String>();
		Iterator factIter = XBRLRoot.elementIterator();//iterate facts and tuples
		HashMap<String, Integer> tupPosMap = new HashMap<String, Integer>();
		while (factIter.hasNext()) {
			//------Check if this is a only fact-----------
			Element fact = (Element) factIter.next();
			// Top-level children with contextRef are facts; every other child, including
			// schemaRef, context and unit, goes down the tuple path and is discarded unless its
			// name is mapped and at least one child has contextRef.
			if (fact.attribute("contextRef") != null) {
				setQDimDataFact(fact, instanceFacts, dupliSet, strSchemaRef, xbrl_QDim_context);
			} else {
				//---------check if it's a tuple-----------
				Iterator factTupleIter = fact.elementIterator();//iterate tuple facts
				Element tupleElement = instanceFacts.addElement("tuple");
				boolean addTuple = false;
				if (mappingNameMap.get(fact.getName()) != null) {
					// The tuple code is that of the first mapped cell with this element name.
					String tupleCode = ((Element) mappingNameMap.get(fact.getName()).get(0)).attributeValue("code");
					if ( tupPosMap.get(tupleCode) != null) {//check if a tuple with this code already exists
						// Tuples of one code are numbered by appearance: the first gets T_N1, the
						// second T_N2; transformXMLQDimData later drops the part from the
						// underscore on.
						tupPosMap.put(tupleCode, (tupPosMap.get(tupleCode))+1); //increases the code according to the tuple position
					} else {
						tupPosMap.put(tupleCode, 1);
					}
					tupleElement.addAttribute("code", tupleCode+"_N"+tupPosMap.get(tupleCode));//insert fact code
					// for each fact of the tuple go and set the data
					while (factTupleIter.hasNext()) {
						//check if it's a fact
						Element factTuple = (Element) factTupleIter.next();
						if (factTuple.attribute("contextRef") != null) {
							// Facts inside a tuple pass a null set, so they skip duplicate
							// checking and repeated values across tuple instances are all kept.
							setQDimDataFact(factTuple, tupleElement, null, strSchemaRef, xbrl_QDim_context);
							addTuple = true;
						}
					}
				}
				if (!addTuple) { //keep the tuple only if it has facts
					instanceFacts.remove(tupleElement);
				}
			}
		}	
	}
	
	/***** Save roles report *****/
	private static void reportRoleMap() {
		// Searches the whole report document, so report elements at any depth count; a repeated
		// code keeps the last role.
		List l = reportDoc.selectNodes("//report");
		Iterator iter = l.listIterator();
		while (iter.hasNext()) {
			Element r = (Element) iter.next();
			reportRoleMap.put(r.attributeValue("code"), r.attributeValue("role"));
		}
	}
	
	/***** Check report roles *****/
	private static boolean testReportRole(String reportCode, String strSchemaRef) {
		String role = reportRoleMap.get(reportCode);
		// Precondition: strSchemaRef must be a schema name from report.xml, since get otherwise
		// returns null. A report whose role isn't in that entry point's list is rejected.
		return entryPointRoleMap.get(strSchemaRef).contains(role); 	
	}
	
	/***** Add a fact for each mapped cell, skipping duplicates *****/
	private static void setQDimDataFact(Element xbrlFact, Element root, HashSet<String> dupliSet, String strSchemaRef, HashMap<String, String[]> xbrl_QDim_context) {
		String name = xbrlFact.getName();
		boolean addElement;
		List elem = mappingNameMap.get(name);
		if (elem == null) // the element has no cell in the mapping file
			return;
		Iterator iter = elem.listIterator();
		while (iter.hasNext()) {
			Element cell = (Element) iter.next();
			// The cell's parent is its report element in the mapping document.
			String report =  cell.getParent().attributeValue("code");
			//if the report is not referenced in the name space then I don't have to go on.
			if (testReportRole(report, strSchemaRef)) {
				addElement = true;
				String cell_code = cell.attributeValue("code");
				// Slot 0 holds the duration id, so facts on an instant context land on the
				// duration ending at that date.
				String context_code = xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[0];
				// A periodStartLabel value moves to the next context: an instant fact at the end
				// of D1, whose next context is D2, is stored with context_code D2; if D1 is the
				// last context the fact is dropped.
				String pref_label = cell.attributeValue("preferredLabel");
				if (pref_label != null)
					if (pref_label.equalsIgnoreCase("periodStartLabel"))
						if (xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[2] != null)
							context_code = xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[2];
						else {
							addElement = false;
						}
					
				// The duplicate key is the plain concatenation of cell code and context code.
				if (dupliSet != null && addElement) {
					if (dupliSet.add(cell_code + context_code))
						addElement = true;
					else
						addElement = false;
				}
				if (addElement) {
					Element fact = root.addElement("fact");
					fact.addAttribute("report_code", report);
					fact.addAttribute("cell_code", cell_code);
					fact.addAttribute("context_code", context_code);
					fact.setText(xbrlFact.getText());
				}
			}
		}
	}

	/**** Transform XML QDim saved data to XBRL instance file ****/
	public static void transformXMLQDimData(String instancePath) {
		// Precondition: qDimDataDoc and mappingDoc are loaded; the output root declares the four
		// standard namespaces plus every namespace declared on the QDim root.
		Document instance = DocumentHelper.createDocument();
		instance.addComment("Version " + getCurrentDate());
		Element root = instance.addElement("xbrl");
		root.add(new Namespace("", "http://www.xbrl.org/2003/instance"));
		root.add(new Namespace("link", "http://www.xbrl.org/2003/linkbase"));
		root.add(new Namespace("xlink", "http://www.w3.org/1999/xlink"));
		root.add(new Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));

		Element QDimRoot = qDimDataDoc.getRootElement();
		List nsList = QDimRoot.declaredNamespaces();
		Iterator nsIter = nsList.listIterator();
		while (nsIter.hasNext()) {
			Namespace curNS = (Namespace) nsIter.next();
			root.add(curNS);
		}

		String strSchemaRef = QDimRoot.attributeValue("schemaRef");
		// Points to the entry point schema saved by the forward transform.
		Element schemaRef = root.addElement("link:schemaRef");
		schemaRef.addAttribute("xlink:type", "simple");
		schemaRef.addAttribute("xlink:arcrole", "http://www.w3.org/1999/xlink/properties/linkbase");
		schemaRef.addAttribute("xlink:href", strSchemaRef);

		/**** CONTEXT ****/
		List cntxList = QDimRoot.elements("context");
		HashMap<String, String> cntxMap = new HashMap<String, String>();
		Iterator cntxIter = cntxList.listIterator();
		while (cntxIter.hasNext()) {
			Element curCntx = (Element) cntxIter.next();

			/** Save previous context id **/
			cntxMap.put(curCntx.attributeValue("id"), curCntx.attributeValue("id_prev"));
			/** Build context instant **/
			Element curInstCntxI = root.addElement("context", "http://www.xbrl.org/2003/instance");
			/** Build context duration **/
			Element curInstCntxD = root.addElement("context", "http://www.xbrl.org/2003/instance");

			/** Set context instant_id  **/
			curInstCntxI.addAttribute("id", getContextId(curCntx.attributeValue("id"),"i"));

			/** Build context instant entity **/
			Element entityInst = curInstCntxI.addElement("entity");
			Element identifierInst = entityInst.addElement("identifier");
			identifierInst.addAttribute("scheme", curCntx.element("entity").attributeValue("scheme"));
			identifierInst.addText(curCntx.element("entity").getText());

			/** Set context duration_id  **/
			curInstCntxD.addAttribute("id", getContextId(curCntx.attributeValue("id"),"d"));

			/** Build context duration entity (copy from instant entity) **/
			curInstCntxD.add(entityInst.createCopy());
			Element periodD = curInstCntxD.addElement("period");
			Element periodI = curInstCntxI.addElement("period");
			
			/** Build duration **/
			periodD.addElement("startDate").setText(curCntx.element("period").elementText("startDate"));
			periodD.addElement("endDate").setText(curCntx.element("period").elementText("endDate"));
			
			/** Build instant **/
			periodI.addElement("instant").setText(curCntx.element("period").elementText("endDate"));
			
			/** Build duration scenario **/
			Element scenario = curInstCntxD.addElement("scenario");
			// The scenario text is wrapped in itcc-ci:scen, so that prefix must be declared among
			// the namespaces copied from the QDim root.
			Element scen = scenario.addElement("itcc-ci:scen");
			scen.setText(curCntx.elementText("scenario"));
			curInstCntxI.add(scenario.createCopy());
		}

		/**** UNIT ****/
		String strUnit = QDimRoot.element("context").elementText("unit");
		Element unit = root.addElement("unit", "http://www.xbrl.org/2003/instance");
		unit.addAttribute("id", strUnit);
		unit.addElement("measure").setText("iso4217:" + strUnit);

		/**** ESTABLISH MAPPING ****/
		setMappingMap(mappingDoc);

		/**** SET FACTS ****/
		List factList = QDimRoot.elements("fact");
		// Top-level facts are deduplicated; tuple facts are not.
		setXBRLFactList(factList, root, cntxMap, strUnit, true);


		/**** Get Tuples List ****/
		List tupleList = QDimRoot.elements("tuple");
		Iterator tupleIter = tupleList.listIterator();
		
		while (tupleIter.hasNext()) {
			Element tuple = (Element) tupleIter.next();
			// The tuple code is the text before the first underscore, e.g. T5_N2 gives T5, whose
			// mapping cell supplies the tuple element's prefix and name.
			String codeTuple = tuple.attributeValue("code").split("_")[0];
			Element cellTuple = mappingMap.get(codeTuple);
			Element tupleInst = root.addElement(cellTuple.attributeValue("prefix") + ":" +cellTuple.attributeValue("name"));
			List factTupleList = tuple.elements("fact");
			setXBRLFactList(factTupleList, tupleInst, cntxMap, strUnit, false);		
		}	

		saveXMLFile(instance, instancePath);
	}
	
	/**
	 * Normalises an id to one period suffix: c1_d with i gives c1_i, and c1 with d gives c1_d.
	 */
	private static String getContextId(String context_id, String periodType) {
		if (context_id.endsWith("_d") || context_id.endsWith("_i"))
			return context_id.substring(0, context_id.length()-2) + "_"+periodType;
		else
			return context_id + "_"+periodType; 
	}
	
	private static void setXBRLFactList(List factList, Element root, HashMap<String, String> cntxMap, String strUnit, boolean checkDupli) {
		String id_fact;
		HashSet<String> dupliSet = new HashSet<String>();

		Iterator factIter = factList.listIterator();
		while (factIter.hasNext()) {
			boolean addFact;
			Element curFact = (Element) factIter.next();
			
			/** Get fact info **/
			String code = curFact.attributeValue("cell_code");
			// Every cell_code must be in mappingMap, since cell is used without a null check.
			Element cell = mappingMap.get(code);
			
			/** Set context **/
			String curContext;
			// A periodStartLabel fact goes back to the previous context, undoing the forward move:
			// a fact with context_code D2 whose id_prev is D1 is written against D1.
			if (cell.attributeValue("preferredLabel") != null )
				if (cell.attributeValue("preferredLabel").equalsIgnoreCase("periodStartLabel"))
					curContext = cntxMap.get(curFact.attributeValue("context_code"));
				else
					curContext = curFact.attributeValue("context_code");
			else
				curContext = curFact.attributeValue("context_code");
			
			/** Check duplicate **/
			if (checkDupli) {
				// The key joins prefix, name and resolved context, so two cells mapping to one
				// XBRL element and context produce a single fact, the first in list order.
				id_fact = cell.attributeValue("prefix") + cell.attributeValue("name") + curContext;
	
				if (dupliSet.add(id_fact))
					addFact = true;
				else
					addFact = false;
			} else
				addFact = true;
			if (addFact) {
				if (curContext == null){
					System.out.println(cell.attributeValue("name"));
					System.out.println(cell.attributeValue(code));
					continue; // no previous context: the fact is left out
				}
				Element fact = root.addElement(cell.attributeValue("prefix") + ":" +cell.attributeValue("name"));
				String factCntx;
				// Instant cells reference the _i context and others the _d one, matching the pair
				// built per QDim context.
				if (cell.attributeValue("periodType").equalsIgnoreCase("instant"))
					factCntx = getContextId(curContext, "i");
				else
					factCntx = getContextId(curContext, "d");
				fact.addAttribute("contextRef", factCntx);
				// Non-string values get the single unit and decimals 0.
				if (!cell.attributeValue("type").equalsIgnoreCase("string")) {
					fact.addAttribute("unitRef", strUnit);
					fact.addAttribute("decimals", "0");
				}
				fact.addText(curFact.getText());
			}
		}	
	}
	
	/**
	 * Indexes every cell of every report by code for transformXMLQDimData.
	 */
	public static void setMappingMap(Document doc) {
		List reportList = doc.getRootElement().elements("report");
		Iterator reportIter = reportList.listIterator();
		while (reportIter.hasNext()) {
			Element report = (Element) reportIter.next();
			List cellList = report.elements("cell");
			Iterator iter = cellList.listIterator();
			while (iter.hasNext()) {
				Element curCell = (Element) iter.next();
				String code = curCell.attributeValue("code");
				mappingMap.put(code, curCell);
			}
		}
	}
	
	
	public static void setEntryPointRoleMap(Document doc) {
		// Reads the schema elements of the first file element under the root; a repeated schema
		// name replaces the earlier role list.
		List entryPointList = doc.getRootElement().element("file").elements("schema");
		Iterator entryPointIter = entryPointList.listIterator();
		while (entryPointIter.hasNext()) {
			Element entryPoint = (Element) entryPointIter.next();
			List roleList = entryPoint.elements("role");
			Iterator roleIter = roleList.listIterator();
			List l = new ArrayList();
			entryPointRoleMap.put(entryPoint.attributeValue("name"), l);
			while (roleIter.hasNext()) {
				Element role = (Element) roleIter.next();
				l.add(role.getText());
			}
		}
	}
		
	public static void setMappingNameMap(Document doc) {
		// Cleared so repeated forward transforms don't append the same cells twice.
		mappingNameMap.clear();
		List reportList = doc.getRootElement().elements("report");
		Iterator reportIter = reportList.listIterator();
		while (reportIter.hasNext()) {
			Element report = (Element) reportIter.next();
			List cellList = report.elements("cell");
			Iterator iter = cellList.listIterator();
			while (iter.hasNext()) {
				Element curCell = (Element) iter.next();
				String name = curCell.attributeValue("name");
				if (mappingNameMap.get(name) != null)
					mappingNameMap.get(name).add(curCell);
				else {
					List cellListName = new ArrayList();
					cellListName.add(curCell);
					mappingNameMap.put(name, cellListName);
				}
			}
		}
	}

	/*** Open XML QDIM File ***/
	public static Document readXMLQDimFile(String path, String filename) throws Exception {
		// Joins directory and file name with the platform separator.
		return parseXML(path + File.separator + filename);
	}
	
	/*** Open XML QDIM Data File ***/
	public static void readXMLQDimDataFile(String filePath) throws Exception {
		qDimDataDoc = parseXML(filePath);
	}

	/*** Open XBRL Instance File ***/
	public static void readXBRLInstanceFile(String filePath) throws Exception {
		XBRLInstanceDoc = parseXML(filePath);
	}
	
	/*** Parse XML String into the given document ***/
	public void readXmlDocStr(Document xmlDoc, String strDoc) throws Exception {
		// Replaces all content of xmlDoc with that parsed from the string.
		xmlDoc.clearContent();
		xmlDoc.appendContent(readXmlDocStr(strDoc));
	}
	
	/*** Read XML String ***/
	public Document readXmlDocStr(String strDoc) throws Exception {
		return createReader().read(new StringReader(strDoc));
	}
	
	/*** Reader that does not resolve external entities ***/
	private static SAXReader createReader() throws Exception {
		SAXReader reader = new SAXReader();
		// External general and parameter entities are not expanded and external DTDs are not
		// loaded during parsing.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}
	
	/*** Parse XML ***/
	protected static Document parseXML(String xmlFilePath) throws Exception {
		// Preparing xml file for mapping
		File xmlFile = new File(xmlFilePath);
		// Creating a new reader instance for parsing the xmlFile
		SAXReader reader = createReader();
		// Parsing the xml file
		return reader.read(xmlFile);
	}
	
	/*** Save XML String ***/
	protected static void saveXMLFile(String strDoc, String path) {
		try {
			// Reparses the string, then writes it with the same format as the Document overload.
			Document document = createReader().read(new StringReader(strDoc));
			// lets write to a file using standard XML indenting
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")), format);
			writer.write(document);
			writer.close();
		} catch (Exception e) {
			// Errors are printed, not thrown, so callers don't learn that the write failed.
			e.printStackTrace();
		}
	}

	/*** Save XML File ***/
	protected static void saveXMLFile(Document document, String path) {
		try {
			// lets write to a file using standard XML indenting
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")), format);
			writer.write(document);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String searchReplace(String inString, String find, String replace) {
		if (inString == null || find == null || replace == null)
			return inString;
		if (inString.length() == 0)
			return inString;
		int i = inString.indexOf(find);
		if (i == -1)
			return inString;
		// Replaces each occurrence left to right by recursing on the text after the match, so
		// inserted text is never rescanned; e.g. ("a.b.c", ".", "/") gives "a/b/c".
		return inString.substring(0, i) + replace + searchReplace(inString.substring(i + find.length()), find, replace);
	}

	public static String getCurrentDate() {
		// Formats the current time in the default time zone as year-month-day with 24-hour hours,
		// minutes and seconds.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(cal.getTime());
	}
}
