/*
 * Converts financial data in both directions between an XBRL instance document and a flat
 * "instance" document, using a mapping document (report elements holding cell elements) and a
 * report document (report roles and schema entry points). The XBRL-to-flat path fills lookup maps,
 * turns duration contexts into numbered contexts, folds matching instant contexts into them, links
 * each context to its predecessor and then emits facts keyed by cell code. The flat-to-XBRL path
 * splits every flat context into an instant and a duration context, adds units and rebuilds items
 * and tuples from mappingMap. Both paths read and write the public Document fields, so the needed
 * documents must be loaded before a transform runs. When no output path is given, the result is
 * kept in the field of the target format instead of being written to disk.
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
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.NodeComparator;
import org.jaxen.SimpleNamespaceContext;

public class QDimToXBRLNS {
	
	/**
	 * mappingDoc and reportDoc are read by both transforms; qDimDataDoc and XBRLInstanceDoc are
	 * the input of one direction and the output of the other when it is called with a null path.
	 */
	public Document mappingDoc;
	public Document reportDoc;
	public Document qDimDataDoc;
	public Document XBRLInstanceDoc;
	
	/**
	 * Filled only by setMappingMap and read only by the flat-to-XBRL path; a later cell with the
	 * same code replaces an earlier one.
	 */
	public HashMap<String, Element> mappingMap = new HashMap<String, Element>(); // chiave = codice del fatto nel mapping file
	/**
	 * Each value is a list of cell elements, because cells in different reports can share a name;
	 * the list is rebuilt from scratch on every XBRL-to-flat run.
	 */
	public HashMap<String, List> mappingNameMap = new HashMap<String, List>(); // chiave = nome univoco del fatto nel mapping file
	/**
	 * Schema file name mapped to the list of role texts declared for it; it is never cleared, so a
	 * new run replaces lists for the same name.
	 */
	public HashMap<String, List> entryPointRoleMap = new HashMap<String, List>();
	/**
	 * Report code mapped to its role; testReportRole compares this role against entryPointRoleMap.
	 */
	public HashMap<String, String> reportRoleMap = new HashMap<String, String>();

    private static Logger logger = Logger.getLogger("it.unitn.davide.xbrl.QDimToXBRLNS");
    
	/**
	 * Reads XBRLInstanceDoc, mappingDoc and reportDoc. It stores the result in qDimDataDoc when
	 * QDimDataPath is null and otherwise writes it to that path. Facts are collected under a
	 * temporary "facts" element and moved to the root only after all contexts exist, because each
	 * fact needs the final context ids.
	 */
	public void transformXBRLInstance(String QDimDataPath) {
		logger.fine("Trasformo da XBRL Instance a QDimData");
		
		Document instance = DocumentHelper.createDocument();
		
		// crea il commento
		String strDate = this.getCurrentDate();
		// The same timestamp format is used in both directions, via getCurrentDate.
		instance.addComment( "Version "+strDate );
		
		Element root = instance.addElement( "instance" );
		Element instanceFacts = root.addElement( "facts" );
		
		logger.fine( "Leggo i file 'report' e 'mapping'" );
		
		// These three maps must be filled before setQDimDataFactList, which reads them through
		// setQDimDataFact and testReportRole.
		this.setMappingNameMap(this.mappingDoc);
		this.setEntryPointRoleMap(this.reportDoc);
		this.reportRoleMap();
		
		logger.fine( "Setto i namespace di default" );
		// dom4j compares namespaces by prefix and URI, so a declaration is skipped only when both
		// match one of these defaults.
		HashSet<Namespace> nsSet = new HashSet<Namespace>(); // contiene i namespace di default in modo da non creare dei tag per questi namespace
		nsSet.add(new org.dom4j.Namespace("", "http://www.xbrl.org/2003/instance"));
		nsSet.add(new org.dom4j.Namespace("link", "http://www.xbrl.org/2003/linkbase"));
		nsSet.add(new org.dom4j.Namespace("xlink", "http://www.w3.org/1999/xlink"));
		nsSet.add(new org.dom4j.Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));
		nsSet.add(new org.dom4j.Namespace("xbrli", "http://www.xbrl.org/2003/instance"));
		
		logger.fine( "Aggiungo i namespace definiti nel file" );
		Element XBRLRoot = this.XBRLInstanceDoc.getRootElement();
		
		List nsList = XBRLRoot.declaredNamespaces();
        Iterator nsIter = nsList.listIterator();
        while (nsIter.hasNext()) {
                Namespace curNS = (Namespace) nsIter.next();
                if (!nsSet.contains(curNS)) {
                        root.add(curNS);
                }
        }
		
        logger.fine( "Aggiungo l'elemento schemaRef" );
		// Keeps only the file name after the last slash: "a/b/entry.xsd" becomes "entry.xsd". A
		// slash at position 0 leaves the value unchanged. The result is the key used in
		// entryPointRoleMap.
		String strSchemaRef = XBRLRoot.element("schemaRef").attributeValue("href");
		int lastSlashPos = strSchemaRef.lastIndexOf("/");
        if(lastSlashPos>0) {
                strSchemaRef = strSchemaRef.substring(lastSlashPos+1);
        }
        root.addAttribute("schemaRef", strSchemaRef);
		
		// Only the first unit's id is taken, and it becomes the unit text of every generated
		// context.
		String strUnit = XBRLRoot.element("unit").attributeValue("id");
		
		// creo i contesti
		logger.fine( "Elaboro i contesti" );
		// The prefix "i" is bound to the XBRL instance namespace. selectNodes with a second XPath
		// sorts the contexts by their endDate text, so the c0, c1, ... numbering follows ascending
		// end dates.
		HashMap map = new HashMap();
		map.put("i", "http://www.xbrl.org/2003/instance");
		XPath selContext = XBRLRoot.createXPath("i:context");
		selContext.setNamespaceContext(new SimpleNamespaceContext(map));
		XPath selEndDate = XBRLRoot.createXPath("i:period/i:endDate");
		selEndDate.setNamespaceContext(new SimpleNamespaceContext(map));
		List cntxList = selContext.selectNodes(XBRLRoot, selEndDate);
		ListIterator cntxIter = cntxList.listIterator();
		// Each value is [new id, previous id, next id]. One array object is shared by a duration
		// context and every instant context folded into it, so filling a slot once updates them
		// all.
		HashMap<String, String[]> xbrl_QDim_context = new HashMap<String, String[]>(); // context xbrl --> duration context
		Element cntx;
		String new_id;
		int pos = 0;
		HashMap<String, Element> cntx_id_map = new HashMap<String, Element>();
		String cntxPrev = null;
		while (cntxIter.hasNext()) {
			Element curCntx = (Element) cntxIter.next();
			// memorizzo la coppia (id, contesto)
			String curCntx_id = curCntx.attributeValue("id");
			// Every context is recorded here, including instant ones, so unconverted ids can be
			// found after the loop.
			cntx_id_map.put( curCntx_id, curCntx );			
			// solo i contesti di tipo 'duration' sono elaborati
			if( curCntx.element("period").element("instant")==null ) {				
				// effettuo la copia del context e vi metto le informazioni di base
				cntx = root.addElement("context");
				new_id = "c"+pos;
				pos++;
				cntx.addAttribute("id", new_id);
				
				String endDate = curCntx.element("period").elementText("endDate");
				String[] cntxArr = new String[3];
				cntxArr[0] = new_id;
				xbrl_QDim_context.put( curCntx_id, cntxArr );
				String tempCntx_id;
				
				// cerco i contesti di tipo 'instant' corrispondenti al contesto di tipo 'duration'
				Iterator tempCntxIter = cntxList.listIterator();
				while(tempCntxIter.hasNext()) {
					Element tempCntx = (Element) tempCntxIter.next();
					if( (tempCntx.element("period").element("instant")!=null) &&
						(tempCntx.element("period").elementText("instant").equalsIgnoreCase(endDate)) ) {
						
						Node node1, node2, node3, node4;
						node1 = curCntx.element("entity");
				        node2 = tempCntx.element("entity");
				        node3 = curCntx.element("scenario");
				        node4 = tempCntx.element("scenario");
				        
				        boolean testEqual = false;
				        NodeComparator comparator = new NodeComparator();
				        if( comparator.compare(node1, node2)==0 ) {
				        	if( (node3!=null) && (node4!=null) ) {
				        		if( comparator.compare(node3, node4)==0 )
				        			testEqual = true;
				        	} else {
				        		if( (node3==null) && (node4==null) )
				        			testEqual = true;
				        	}
				        }
				        				        
						if(testEqual) {
							tempCntx_id = tempCntx.attributeValue("id");
							xbrl_QDim_context.put( tempCntx_id, cntxArr );
						}
					}
				}
				
				// creo il context
				cntx = this.getContext( curCntx, cntx, strUnit );
			}
		}
		
		// Ids with no entry, typically instant contexts with no matching duration, each get a
		// context of their own; getContext gives them a start date one year before the instant.
		if( xbrl_QDim_context.keySet().size()!=cntx_id_map.keySet().size() ) {
			logger.info( "Alcuni contesti non sono stati trasformati: aggiungo i contesti mancanti" );
			// verifico che sia stata effettuata la trasformazione di tutti i contesti
			Iterator iter = cntx_id_map.keySet().iterator();
			String cntx_id;
			while( iter.hasNext() ) {
				cntx_id = (String) iter.next();
				if( !xbrl_QDim_context.keySet().contains(cntx_id) ) {
					logger.info( "Il contesto con id='"+cntx_id+"' non ha un corrispondente context di tipo 'duration'" );
					// effettuo la copia del context e vi metto le informazioni di base
					logger.info( "Aggiungo il contesto mancante (di tipo duration, con startDate = endDate - 1 anno )" );
					cntx = root.addElement("context");
					new_id = "c"+pos;
					pos++;
					cntx.addAttribute("id", new_id);
					String[] cntxArr = new String[3];
					cntxArr[0] = new_id;
					xbrl_QDim_context.put( cntx_id, cntxArr );
					cntx = this.getContext( cntx_id_map.get(cntx_id), cntx, strUnit );
				}
			}
		} else {
			logger.fine( "Tutti i contesti sono stati trasformati" );
		}
		
		// collego ogni contesto al contesto precedente (id_prev) e successivo
		List qDimCntxList = root.elements("context");		
		ListIterator qDimCntx = qDimCntxList.listIterator();	
		
		while( qDimCntx.hasNext() ) {
			Element curCntx = (Element) qDimCntx.next();
			String id = curCntx.attributeValue("id");
			String startDate = curCntx.element("period").elementText("startDate");
						
			ListIterator currQDimCntx = qDimCntxList.listIterator();
			while (currQDimCntx.hasNext()) {
				Element cur_temp_cntx = (Element) currQDimCntx.next();				
				if( this.isContextPrev(startDate, cur_temp_cntx) ) {
					
					Node node1, node2, node3, node4;
					node1 = curCntx.element("entity");
			        node2 = cur_temp_cntx.element("entity");
			        node3 = curCntx.element("scenario");
			        node4 = cur_temp_cntx.element("scenario");
			        
			        boolean testEqual = false;
			        NodeComparator comparator = new NodeComparator();
			        if( comparator.compare(node1, node2)==0 ) {
			        	if( (node3!=null) && (node4!=null) ) {
			        		if( comparator.compare(node3, node4)==0 )
			        			testEqual = true;
			        	} else {
			        		if( (node3==null) && (node4==null) )
			        			testEqual = true;
			        	}
			        }
					
					if(testEqual) {
						cntxPrev = cur_temp_cntx.attributeValue("id");
						logger.info( "context_id = "+id+" -> context_id_prev = "+cntxPrev );
	
						// aggiungo context_id_prev
						Iterator it1 = xbrl_QDim_context.keySet().iterator();
						while(it1.hasNext()) {
							String c = (String) it1.next();
							if( xbrl_QDim_context.get(c)[0].equals(id) ) {
								xbrl_QDim_context.get(c)[1] = cntxPrev;
								curCntx.addAttribute("id_prev", cntxPrev);
							}
						}
							
						// aggiungo context_id_next
						Iterator it2 = xbrl_QDim_context.keySet().iterator();
						while(it2.hasNext()) {
							String c = (String) it2.next();
							if( (xbrl_QDim_context.get(c)[0]!=null) && (xbrl_QDim_context.get(c)[0].equals(cntxPrev)) ) {
								xbrl_QDim_context.get(c)[2] = id;
								logger.info( "context_id = "+cntxPrev+" -> context_id_next = "+id );
							}						
						}									
					}
				}
			}				
		}
		
		logger.fine( "Aggiungo gli elementi di tipo 'item'" );	
		this.setQDimDataFactList(XBRLRoot, instanceFacts, strSchemaRef, xbrl_QDim_context);
		// The second argument sorts the item facts by their cell_code text before they are moved
		// to the root.
		List l = instanceFacts.selectNodes("fact", "@cell_code");
		Iterator it1 = l.listIterator();
		while(it1.hasNext()) {
			Element f = (Element) it1.next();
			root.add(f.detach());
		}
		
		logger.fine( "Aggiungo gli elementi di tipo 'tuple'" );
		List lT = instanceFacts.selectNodes("tuple");
		// The tuples are already held in lT, so the temporary container can be removed before they
		// are detached and re-added after the items.
		root.remove(instanceFacts);
		Iterator itT = lT.listIterator();
		while(itT.hasNext()) {
			Element f = (Element) itT.next();
			root.add(f.detach());
		}
		
		// transformXBRLInstanceStr relies on the null path leaving the result in qDimDataDoc.
		if( QDimDataPath==null ) {
			logger.fine( "Creo l'oggetto 'qDimDataDoc'" );
			this.qDimDataDoc = instance;
		}
		else {
			// salvo il file istanza Qdim
			logger.fine( "Salvo il file QDimData in "+QDimDataPath );
			saveXMLFile( instance, QDimDataPath );
		}
		
		logger.fine( "Applicazione terminata" );
	}
	
	/**
	 * Reads startDate as fixed-position yyyy-MM-dd and returns true when the context's endDate
	 * equals that date or the day before. For start 2010-01-01 it compares with "2010-01-01" and
	 * then with "2009-12-31". A missing endDate or a non-numeric date part gives false; a string
	 * shorter than 10 characters throws.
	 */
	public boolean isContextPrev(String startDate, Element context) {
		try {
			String endDate = context.element("period").elementText("endDate");
			String DATE_FORMAT = "yyyy-MM-dd";					
			SimpleDateFormat sdf = new SimpleDateFormat( DATE_FORMAT );							
			Calendar start = Calendar.getInstance();					
			int year = Integer.parseInt( startDate.substring(0, 4) );
			int month = Integer.parseInt( startDate.substring(5, 7) ) - 1; // i mesi in Calendar partono da 0
			int day = Integer.parseInt( startDate.substring(8, 10) );					
			// Calendar.set rolls out-of-range days over, and subtracting one day below crosses
			// month and year boundaries.
			start.set( year, month, day );								
			if( sdf.format(start.getTime()).equals(endDate) ) {
				logger.info("startDate context = endDate contextPrev");
				return true;
			} else {
				// accetto anche la endDate uguale al giorno precedente la startDate
				start.add(Calendar.DATE, -1 );
				if( sdf.format(start.getTime()).equals(endDate) ) {
					logger.info("(startDate - 1 giorno) context = endDate contextPrev");
					return true;
				} else {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Fills new_context with an entity (text is the identifier, with its scheme), a period, the
	 * unit id and the text of the scenario's first child element. A missing scenario gives an
	 * empty scenario element. On any exception it logs and returns null, and the partly filled
	 * element stays attached to the output root.
	 */
	public Element getContext(Element xbrl_context, Element new_context, String strUnit) {
		 try {
			// effettuo la copia del context e vi metto le informazioni di base
			Element entity = new_context.addElement("entity");
			entity.addAttribute("scheme", xbrl_context.element("entity").element("identifier").attributeValue("scheme"));
			entity.setText( xbrl_context.element("entity").elementText("identifier") );
			Element periodInst = xbrl_context.element("period");
			Element period = new_context.addElement("period");
			// per i contesti di tipo 'instant' la startDate è l'instant meno un anno
			if( periodInst.element("instant")!=null ) {
				// Instant 2010-12-31 becomes start 2009-12-31 and end 2010-12-31.
				period.addElement("startDate").addText( setStartDateFromInstant(periodInst.elementText("instant")) );
				period.addElement("endDate").addText( periodInst.elementText("instant") );
			} else {
				period.addElement("startDate").addText( periodInst.elementText("startDate") );
				period.addElement("endDate").addText( periodInst.elementText("endDate") );
			}
			new_context.addElement("unit").setText(strUnit);
			String strScen;
			if( xbrl_context.element("scenario")!=null )
				strScen = xbrl_context.element("scenario").selectSingleNode("*").getText();
			else
				strScen = "";
			new_context.addElement("scenario").addText(strScen);
			
			return new_context;

		} catch (Exception e) {
			logger.severe( "Errore nella modifica del contesto "+xbrl_context.asXML() );
			e.printStackTrace();
			return null;
		} 
	}
	
	/**
	 * Subtracts one from the four-digit year and keeps the rest of the text: "2010-12-31" gives
	 * "2009-12-31". A non-numeric or too short value returns null.
	 */
	public String setStartDateFromInstant(String instant) {
		try {
			int year = Integer.parseInt( instant.substring(0, 4) ) - 1;
			return (Integer.toString(year)) + instant.substring(4);
		} catch (Exception e) {			
			e.printStackTrace();
			return null;
		} 
	}
	
	/**
	 * Requires XBRLInstanceDoc, mappingDoc and reportDoc to be loaded first.
	 */
	public String transformXBRLInstanceStr() {
		this.transformXBRLInstance(null);
		return this.qDimDataDoc.asXML();
	}
		
	/**
	 * Walks the direct children of the XBRL root. Children with contextRef are items and share one
	 * duplicate set. Every other child, including context and unit elements, takes the tuple
	 * branch. There a tuple is kept only when its name is a mapped cell name and at least one
	 * child carries a contextRef.
	 */
	private void setQDimDataFactList(Element XBRLRoot, Element instanceFacts, String strSchemaRef, HashMap<String, String[]> xbrl_QDim_context) {
		// contiene l'elenco degli elementi fact inseriti -> forma: cell_code+context_code
		HashSet<String> dupliSet = new HashSet<String>();
		Iterator factIter = XBRLRoot.elementIterator();
		Element fact;
		// Counts tuples per tuple code plus context code, to number them.
		HashMap<String,Integer> tupPosMap = new HashMap<String,Integer>();
		while( factIter.hasNext() ) {       		
			fact = (Element) factIter.next();
			if( fact.attribute("contextRef")!=null ) {
				this.setQDimDataFact( fact, instanceFacts, dupliSet, strSchemaRef, xbrl_QDim_context, false );
			} else {
				// si tratta del fact di tipo tuple
				Iterator factTupleIter = fact.elementIterator();
				boolean addTuple = false;
				Element tupleElement = instanceFacts.addElement("tuple");
				Element factTuple;
				if( this.mappingNameMap.get(fact.getName())!=null ) {
					while(factTupleIter.hasNext()){
						factTuple = (Element) factTupleIter.next();
						if(factTuple.attribute("contextRef")!=null) {
							// A null duplicate set turns off the duplicate check, so repeated rows
							// inside a tuple are all kept.
							this.setQDimDataFact( factTuple, tupleElement, null, strSchemaRef, xbrl_QDim_context, true ); // aggiungo comunque questo elemento anche se è flaggato come duplicato
							addTuple = true;
						}
					}
					if(addTuple) {
						if( tupleElement.elementIterator().hasNext() ) {
							Element firstChild = (Element) tupleElement.elementIterator().next();
							// The whole tuple takes the context code of its first generated fact.
							String tuple_context_code = firstChild.attribute("context_code").getText();
							// The tuple code comes from the first cell registered under this name
							// in mappingNameMap.
							String tupleCode = ((Element) this.mappingNameMap.get(fact.getName()).get(0)).attributeValue("code");
							String tup_full_code = tupleCode + tuple_context_code;
							if( tupPosMap.get(tup_full_code)!=null ) {
								// Numbering restarts for each tuple code and context pair: the
								// first T tuple in c0 becomes T_N1 and the second T_N2, while the
								// first T tuple in c1 is T_N1 again.
								int c = tupPosMap.get(tup_full_code) + 1;
								tupPosMap.put(tup_full_code, c);
							} else {
								int c = 1;
								tupPosMap.put(tup_full_code, c);
							}					        	
							tupleElement.addAttribute( "code", tupleCode+"_N"+tupPosMap.get(tup_full_code) );
							tupleElement.addAttribute( "context_code", tuple_context_code );
						} else {
							// A tuple whose children had contextRef but produced no fact, for
							// example because of a failed role test, is logged and kept without
							// attributes.
							logger.severe( "Errore nella generazione degli elementi 'tuple': " + fact.getName() );
						}
					}
				}
				if(!addTuple) {
					// se non c'è almeno un fact allora elimino l'elemento tupla
					instanceFacts.remove(tupleElement);
				}
			}
		}
	}
	
	private void reportRoleMap() {
		// Matches report elements at any depth; when codes repeat, the last role wins.
		List l = this.reportDoc.selectNodes("//report");
		Iterator iter = l.listIterator();
		while(iter.hasNext()) {
			Element r = (Element) iter.next();
			this.reportRoleMap.put( r.attributeValue("code"), r.attributeValue("role") );
		}
	}
	
	/**
	 * True when the report's role is listed for the schema entry point. An entry point missing
	 * from entryPointRoleMap makes get return null and the call throw; setQDimDataFact's catch
	 * then skips the whole fact.
	 */
	private boolean testReportRole(String reportCode, String strSchemaRef) {
		String role = this.reportRoleMap.get(reportCode);		
		return ( this.entryPointRoleMap.get(strSchemaRef).contains(role) );                                                                                                                                                                                                                      
	}
		
	/**
	 * Emits one fact for every mapping cell that has the XBRL element's local name and whose
	 * report role belongs to the entry point. The context code is slot 0 of the fact's context
	 * array. An unknown name or contextRef throws inside the try, so the fact is logged and
	 * skipped.
	 */
	private void setQDimDataFact(Element xbrlFact, Element root, HashSet<String> dupliSet, String strSchemaRef, HashMap<String, String[]> xbrl_QDim_context, boolean tupleFact) {		
		try {
			String name = xbrlFact.getName();
			String code, report;
			List elem = this.mappingNameMap.get(name);
			Element cell;
			
			Iterator iter = elem.listIterator();
			
			while(iter.hasNext()) {
				cell = (Element) iter.next();
				report = cell.getParent().attributeValue("code");
				// verifico che il ruolo del report appartenga all'entry point della tassonomia
				if( testReportRole(report, strSchemaRef) ) {
					boolean addElement = true;
					// verifico se ci sono duplicati
					code = cell.attributeValue("code");        	
					String context_code = xbrl_QDim_context.get( xbrlFact.attributeValue("contextRef") )[0];
					String pref_label = cell.attributeValue("preferredLabel");        
			        // A periodStartLabel value belongs to the next period: a fact on the 2009
			        // context is written with the 2010 context id taken from slot 2. With no next
			        // context, the fact is dropped.
			        if( (pref_label!=null) && (pref_label.equalsIgnoreCase("periodStartLabel")) ) {
			        	if( xbrl_QDim_context.get( xbrlFact.attributeValue("contextRef") )[2]!=null ) {
			        		context_code = xbrl_QDim_context.get( xbrlFact.attributeValue("contextRef") )[2];
			        	} else {
			        		addElement = false;
			        	}
			        }
			        // non controllo i duplicati per i fact di tipo tuple
			        if( (dupliSet!=null) && (addElement) ) {
				        // The key is the plain concatenation of cell code and context code, for
				        // example "A1c0", so the first occurrence is kept.
				        if( dupliSet.add(code+context_code) ) {
				        	addElement = true;
				        } else {
				        	addElement = false; // è un duplicato
				        }
			        }
			        // le righe di una tupla sono aggiunte solo all'interno della tupla
			        if( (!tupleFact) && (cell.selectNodes("item[@fullname=\"lineItem.line.'1'\"]").size()>0) )
			        	addElement = false;
			        // aggiungo il tag fact al file QDimData
			        if(addElement) {
			        	Element fact = root.addElement("fact");
			        	fact.addAttribute("report_code", report);
				        fact.addAttribute("cell_code", code);				                			
				        fact.addAttribute("context_code", context_code);
				        fact.setText(xbrlFact.getText());
			        }
				}
			}
	        
		} catch (Exception e) {
			logger.severe( "Errore nella generazione degli elementi 'fact': "+xbrlFact.getName() );
		}
	}
	
	/**
	 * Requires qDimDataDoc and mappingDoc to be loaded first.
	 */
	public String transformXMLQDimDataStr() {
		this.transformXMLQDimData(null); 
		return this.XBRLInstanceDoc.asXML();
	}
	
	/**
	 * Builds an XBRL instance from qDimDataDoc and mappingDoc and stores it in XBRLInstanceDoc
	 * when instancePath is null, otherwise writes it to that path. versionComment, when given, is
	 * written before the timestamp comment. Missing predecessor contexts are added to qDimDataDoc
	 * itself, so the input document is changed.
	 */
	public void transformXMLQDimData(String instancePath, String versionComment) {
		logger.fine("Trasformo da QDimData a XBRL Instance");		
		
		Document instance = DocumentHelper.createDocument();
		if( versionComment!=null ) {
			logger.fine( "Aggiungo il commento con l'indicazione della versione del generatore" );
			// crea il commento del generatore
			instance.addComment( versionComment );
		} else {
			logger.fine( "Nessuna indicazione della versione del generatore" );
		}
		// crea il commento
		String strDate = this.getCurrentDate();
		instance.addComment( "Version "+strDate );
		
		Element root = instance.addElement( "xbrl" );		
		
		logger.fine( "Aggiungo i namespace di default" );
		root.add( new org.dom4j.Namespace("", "http://www.xbrl.org/2003/instance") );
		root.add( new org.dom4j.Namespace("link", "http://www.xbrl.org/2003/linkbase") );
		root.add( new org.dom4j.Namespace("xlink", "http://www.w3.org/1999/xlink") );
		root.add( new org.dom4j.Namespace("iso4217", "http://www.xbrl.org/2003/iso4217") );
		root.add( new org.dom4j.Namespace("xbrli", "http://www.xbrl.org/2003/instance") );
		
		logger.fine( "Aggiungo i namespace definiti nel file" );
		Element QDimRoot = this.qDimDataDoc.getRootElement();		
		List nsList = QDimRoot.declaredNamespaces();
        Iterator nsIter = nsList.listIterator();
        while (nsIter.hasNext()) {
                Namespace curNS = (Namespace) nsIter.next();
                // Unlike the other direction, every namespace declared on the flat root is copied
                // without filtering.
                root.add(curNS);
        }
		
        logger.fine( "Aggiungo l'elemento schemaRef" );
		String strSchemaRef = QDimRoot.attributeValue("schemaRef");
		if( strSchemaRef==null )
			logger.warning( "Elemento 'schemaRef' mancante: l'istanza prodotta non fa riferimento ad alcuna tassonomia e quindi non \u00e8 valida" );
		Element schemaRef = root.addElement("link:schemaRef");
		schemaRef.addAttribute("xlink:type", "simple");
		schemaRef.addAttribute("xlink:arcrole", "http://www.w3.org/1999/xlink/properties/linkbase");
		schemaRef.addAttribute("xlink:href", strSchemaRef);
		
		logger.fine( "Elaboro i contesti" );
		
		// First pass: for each context whose id_prev names no existing context, a copy shifted
		// back one year is appended to the flat root. The copy has no id_prev, so the chain is
		// never extended further back.
		List cntxList = QDimRoot.elements("context");
		Iterator ci = cntxList.listIterator();
		while(ci.hasNext()) {
			Element curCntx = (Element) ci.next();
			String id_prev = curCntx.attributeValue("id_prev");
			// cerco i context previous mancanti e li aggiungo
			boolean find_ctx_prev = false;
			if(  id_prev!=null ) {
				Iterator ci_temp = cntxList.listIterator();
				while(ci_temp.hasNext()) {
					Element ctx_temp = (Element) ci_temp.next();
					if( ctx_temp.attributeValue("id").equals(id_prev) ) {
						find_ctx_prev = true;
						break;
					}
				}
				if(!find_ctx_prev) {
					this.createPrevContext( curCntx, QDimRoot );
				}
			}
		}
		
		// The list is read again so the predecessor contexts added above are included.
		cntxList = QDimRoot.elements("context");
		HashMap<String, String> cntxMap = new HashMap<String, String>();
		
		Iterator cntxIter = cntxList.listIterator();		
		while(cntxIter.hasNext()) {
			Element curCntx = (Element) cntxIter.next();
			// Context id mapped to its id_prev, or null; setXBRLFactList uses it to move
			// periodStartLabel facts back to the earlier context.
			cntxMap.put( curCntx.attributeValue("id"), curCntx.attributeValue("id_prev") );
			
			// Each flat context yields two XBRL contexts: "c0" gives "c0_i", an instant at the end
			// date, and "c0_d", a duration with the same start and end.
			Element curInstCntxI = root.addElement( "context", "http://www.xbrl.org/2003/instance" );
			Element curInstCntxD = root.addElement( "context", "http://www.xbrl.org/2003/instance" );
			
			curInstCntxI.addAttribute( "id", this.getContextId(curCntx.attributeValue("id"), "i") );
			Element entityInst = curInstCntxI.addElement("entity");
			Element identifierInst = entityInst.addElement("identifier");
			identifierInst.addAttribute("scheme", curCntx.element("entity").attributeValue("scheme"));
			identifierInst.addText( curCntx.element("entity").getText() );
			
			curInstCntxD.addAttribute( "id", this.getContextId(curCntx.attributeValue("id"), "d") );
			curInstCntxD.add( entityInst.createCopy() );
			
			Element periodD = curInstCntxD.addElement("period");
			Element periodI = curInstCntxI.addElement("period");
			periodD.addElement("startDate").setText( curCntx.element("period").elementText("startDate") );
			periodD.addElement("endDate").setText( curCntx.element("period").elementText("endDate") );
			periodI.addElement("instant").setText( curCntx.element("period").elementText("endDate") );
			
	        // The scenario holds one element named "scen", prefixed with the first namespace
	        // declared on the flat root (or unprefixed if none), holding the flat scenario text;
	        // the instant context gets a copy.
	        Element scenario = curInstCntxD.addElement("scenario");
	        String prefix;
			Namespace n = nsList.isEmpty() ? null : (Namespace) nsList.get(0);
			if(n!=null) {
				prefix = n.getPrefix()+":";
			}
			else {
				prefix = "";
			}
			Element scen = scenario.addElement( prefix+"scen" );
	        scen.setText( curCntx.elementText("scenario") );
	        curInstCntxI.add( scenario.createCopy() );
		}
		
		logger.fine( "Aggiungo l'unit\u00e0 di misura" );
		// The unit comes from the first flat context only. Unit "eur" yields id "eur" with measure
		// "iso4217:EUR". The fixed "shares" and "pure" units are the ids setXBRLFactList uses for
		// non-monetary numbers.
		String strUnit = QDimRoot.element("context").elementText("unit");
		Element unit = root.addElement("unit", "http://www.xbrl.org/2003/instance");
		unit.addAttribute("id", strUnit);
		unit.addElement("measure").setText("iso4217:"+strUnit.toUpperCase());
		
		Element unitShare = root.addElement("unit", "http://www.xbrl.org/2003/instance");
		unitShare.addAttribute("id", "shares");
		unitShare.addElement("measure").setText("xbrli:shares");
		
		Element unitPure = root.addElement("unit", "http://www.xbrl.org/2003/instance");
		unitPure.addAttribute("id", "pure");
		unitPure.addElement("measure").setText("xbrli:pure");		

		// mappingMap must be filled before any fact is looked up by cell code.
		this.setMappingMap(this.mappingDoc);
				
		// lista dei fact di tipo item
		List factList = QDimRoot.elements("fact");		
		
		logger.fine( "Aggiungo gli elementi di tipo item" );
		this.setXBRLFactList(factList, root, cntxMap, strUnit, true);
		
		List tupleList = QDimRoot.elements("tuple");
		
		logger.fine( "Aggiungo gli elementi di tipo tuple" );
		Iterator tupleIter = tupleList.listIterator();
		while(tupleIter.hasNext()) {
			Element tuple = (Element) tupleIter.next();
			// Removes the numbering added in the other direction: "T12_N2" gives "T12". The code
			// must exist in mappingMap or the lookup below fails.
			String codeTuple = tuple.attributeValue("code").split("_")[0];
			Element cellTuple = mappingMap.get(codeTuple);
			Element tupleInst = root.addElement( cellTuple.attributeValue("prefix")+":"+cellTuple.attributeValue("name") );
			List factTupleList = tuple.elements("fact");
			// Duplicate checking is off inside tuples, so repeated rows keep all their values.
			this.setXBRLFactList( factTupleList, tupleInst, cntxMap, strUnit, false );
		}		
				
		if( instancePath==null ) {
			logger.fine( "Creo l'oggetto 'XBRLInstanceDoc'" );
			this.XBRLInstanceDoc = instance;
		}
		else {
			// salvo il file istanza XBRL
			logger.fine( "Salvo il file istanza XBRL generato in "+instancePath );
			saveXMLFile( instance, instancePath );
		}
		
		logger.fine( "Applicazione terminata" );
	}
	
	public void transformXMLQDimData(String instancePath) {
		this.transformXMLQDimData(instancePath, null);
	}

	/**
	 * Appends to root a copy of context carrying id_prev as its id and both years reduced by one:
	 * 2010-01-01..2010-12-31 becomes 2009-01-01..2009-12-31. Entity, unit and scenario are copied
	 * unchanged.
	 */
	private void createPrevContext(Element context, Element root) {
		// aggiungo il context previous mancante
		Element ctx_prev = context.createCopy();
		ctx_prev.addAttribute("id", context.attributeValue("id_prev"));
		ctx_prev.remove( ctx_prev.attribute("id_prev") );							
		Element P = ctx_prev.element("period");
		String startDate = P.element("startDate").getText();
		int yearStart = Integer.parseInt(startDate.substring(0, 4)) - 1;
		String endDate = P.element("endDate").getText();
		int yearEnd = Integer.parseInt(endDate.substring(0, 4)) - 1;
		P.element("startDate").setText( (Integer.toString(yearStart)) + startDate.substring(4) );
		P.element("endDate").setText( (Integer.toString(yearEnd)) + endDate.substring(4) );
		root.add(ctx_prev);
	}
	
	/**
	 * Replaces a trailing "_d" or "_i" instead of stacking suffixes, so "c0" and "c0_d" both give
	 * "c0_i" for periodType "i".
	 */
	private String getContextId(String context_id, String periodType) {
		if( context_id.endsWith("_d") || context_id.endsWith("_i") ) {
			return context_id.substring(0, context_id.length()-2) + "_" + periodType;
		} else {
			return context_id + "_" + periodType;
		}
	}
	
	/**
	 * Writes one XBRL item per flat fact, named prefix:name from the mapping cell, with contextRef
	 * ending in _i or _d by the cell's periodType. A cell code missing from mappingMap, or a cell
	 * without type or periodType, throws out of the loop.
	 */
	private void setXBRLFactList(List factList, Element root, HashMap<String, String> cntxMap, String strUnit, boolean checkDupli) {
		Element curFact, fact, cell;
		// contiene l'elenco degli elementi fact inseriti -> forma: prefix+name+contextRef
		HashSet<String> dupliSet = new HashSet<String>();
		Iterator factIter = factList.listIterator();
		while(factIter.hasNext()) {						
			curFact = (Element) factIter.next();
							
			String code = curFact.attributeValue("cell_code");
			cell = mappingMap.get(code);
						
			String curContext;
			// Reverses the forward shift: a periodStartLabel fact on context c1 goes to c1's
			// id_prev. With no id_prev the context is null, and the fact is dropped with a
			// warning.
			if( (cell.attributeValue("preferredLabel")!=null) && (cell.attributeValue("preferredLabel").equalsIgnoreCase("periodStartLabel")) ) {
				curContext = cntxMap.get( curFact.attributeValue("context_code") );
			} else {
				curContext = curFact.attributeValue("context_code");
			}

			// verifico se ci sono duplicati
			boolean addFact = true;
			if(checkDupli) {
				// The key is checked before the null-context test, so a dropped fact still
				// occupies its key.
				String id_fact = cell.attributeValue("prefix") + cell.attributeValue("name") + curContext;
				if( dupliSet.add(id_fact) ) {
					addFact = true;
				} else {
					addFact = false; // è un duplicato
				}
			}
			if(curContext!=null) {
				if(addFact) {
					fact = root.addElement( cell.attributeValue("prefix")+":"+cell.attributeValue("name") );
					String factCntx;
					if( cell.attributeValue("periodType").equalsIgnoreCase("instant") ) {
						factCntx = this.getContextId( curContext, "i" );
					} else {
						factCntx = this.getContextId( curContext, "d" );
					}
					fact.addAttribute( "contextRef", factCntx );
	
					String type = cell.attributeValue("type");
					String myShares = "shares";
					String myPure = "pure";
					// Text-like types get neither unitRef nor decimals. monetary uses the document
					// unit; shares uses "shares"; pure and decimal use "pure" with 0 decimals, and
					// num:percent uses "pure" with 2. Any other type also gets neither attribute.
					if( (type.equalsIgnoreCase("string")) || (type.equalsIgnoreCase("boolean")) || (type.equalsIgnoreCase("nonnum:textblock")) || (type.equalsIgnoreCase("date")) ) {
						// in questi casi non bisogna aggiungere gli attributi unitRef o decimals
					} else if ( type.equalsIgnoreCase("monetary") ) {
						fact.addAttribute ( "unitRef", strUnit );
						fact.addAttribute ( "decimals", "0" );
					} else if ( type.equalsIgnoreCase("shares") ) {
						fact.addAttribute ( "unitRef", myShares );
						fact.addAttribute ( "decimals", "0" );
					} else if ( type.equalsIgnoreCase("pure") ) {
						fact.addAttribute ( "unitRef", myPure );
						fact.addAttribute ( "decimals", "0" );
					} else if ( type.equalsIgnoreCase("decimal") ) {
						fact.addAttribute ( "unitRef", myPure );
						fact.addAttribute ( "decimals", "0" );
					} else if ( type.equalsIgnoreCase("num:percent") ) {
						fact.addAttribute ( "unitRef", myPure );
						fact.addAttribute ( "decimals", "2" );
					}						
					fact.addText( curFact.getText() );			
				}
			} else {
				logger.warning( "context_id mancante per l'elemento: "+cell.attributeValue("name") );
			}
		}		
	}
	
	/**
	 * Reads only report elements directly under the mapping root and their direct cell children.
	 * The map is not cleared, so cells from an earlier document stay unless their code recurs.
	 */
	public void setMappingMap(Document doc) {
		// contiene i riferimenti agli elementi cell indicizzati dal codice univoco
		List reportList = doc.getRootElement().elements("report");
        Iterator reportIter = reportList.listIterator();
        while (reportIter.hasNext()) {
                Element report = (Element) reportIter.next();
	        List cellList = report.elements("cell");
	        Iterator iter = cellList.listIterator();
	        Element curCell;
	        String code;
	        while (iter.hasNext()) {
	        	curCell = (Element) iter.next();
	        	code = curCell.attributeValue("code");
				mappingMap.put( code, curCell );
	        }
        }
	}
	
	/**
	 * Reads the schema elements under the first "file" child of the report root and maps each
	 * schema name to its role texts. The list is registered before it is filled; because it is the
	 * same object, the map sees every role.
	 */
	public void setEntryPointRoleMap(Document doc) {
		List entryPointList = doc.getRootElement().element("file").elements("schema");
		Iterator entryPointIter = entryPointList.listIterator();
		Element entryPoint, role;
		while(entryPointIter.hasNext()) {
			entryPoint = (Element) entryPointIter.next();
			List roleList = entryPoint.elements("role");
			Iterator roleIter = roleList.listIterator();
			List l = new ArrayList();
			this.entryPointRoleMap.put( entryPoint.attributeValue("name"), l );			
			while(roleIter.hasNext()) {
				role = (Element) roleIter.next();
				l.add( role.getText() );
			}
		}
	}
	
	/**
	 * Clears the map, then groups cells by name in document order. The first cell under a name
	 * supplies the tuple code in setQDimDataFactList.
	 */
	public void setMappingNameMap(Document doc) {				
		mappingNameMap.clear();
		List reportList = doc.getRootElement().elements("report");
        Iterator reportIter = reportList.listIterator();
        while (reportIter.hasNext()) {
                Element report = (Element) reportIter.next();
	        List cellList = report.elements("cell");
	        Iterator iter = cellList.listIterator();
	        Element curCell;
	        String name;
	        while (iter.hasNext()) {
	        	curCell = (Element) iter.next();
	        	name = curCell.attributeValue("name");
	        	if(mappingNameMap.get(name)!=null) {
	        		mappingNameMap.get(name).add(curCell);
	        	} else {
	        		List cellListName = new ArrayList();
	        		cellListName.add(curCell);
		        	mappingNameMap.put(name, cellListName);
	        	}
	        }
        }
	}
	
	/**
	 * Joins path and file name with the platform separator and returns the document without
	 * storing it in a field.
	 */
	public Document readXMLQDimFile( String path, String filename ) throws Exception {
		Document doc = this.parseXML( path + File.separator + filename );
		return doc;
	}
	
	public void readXMLQDimDataFile( String filePath ) throws Exception {
        this.qDimDataDoc = this.parseXML(filePath);
    }
	
	public void readXBRLInstanceFile( String filePath ) throws Exception {
        this.XBRLInstanceDoc = this.parseXML(filePath);
    }
	
	/**
	 * Replaces the content of an existing Document in place, so every reference to that object
	 * sees the new content.
	 */
	public void readXmlDocStr( Document xmlDoc, String strDoc ) throws Exception {
		xmlDoc.clearContent();
		xmlDoc.appendContent( this.parseXMLText(strDoc) );
    }
	
	public Document readXmlDocStr( String strDoc ) throws Exception {
		return this.parseXMLText(strDoc);
    }
	
	/**
	 * External general and parameter entities and external DTD loading are turned off. Unlike
	 * parseXML, whitespace-only text nodes are kept.
	 */
	private Document parseXMLText(String strDoc) throws Exception {
		SAXReader reader = new SAXReader();
		// non risolvo le entità esterne
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(strDoc));
	}
		
	/**
	 * Besides the same entity settings, adjacent text nodes are merged and whitespace-only text is
	 * dropped, so indentation in input files does not become text nodes.
	 */
	protected Document parseXML(String xmlFilePath) throws Exception{
        File xmlFile = new File(xmlFilePath);
		SAXReader reader = new SAXReader();
        // non risolvo le entità esterne
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setMergeAdjacentText(true);
        reader.setStripWhitespaceText(true);
        Document doc = reader.read(xmlFile);
        return doc;
    }
	
	/**
	 * Parses the string again, then writes it pretty-printed in UTF-8. Any error is printed and
	 * not passed to the caller.
	 */
	protected void saveXMLFile(String strDoc, String path) {
		try {
			Document document = this.parseXMLText( strDoc );
		    OutputFormat format = OutputFormat.createPrettyPrint();
		    format.setEncoding("UTF-8");
		    XMLWriter writer = new XMLWriter( new BufferedWriter(
		    	new OutputStreamWriter(new FileOutputStream(path) , "UTF-8")), format);
		    writer.write(document);
		    writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same output as the string overload, without the parse step; errors are printed only.
	 */
	protected void saveXMLFile(Document document, String path) {
		try {
		    OutputFormat format = OutputFormat.createPrettyPrint();
		    format.setEncoding("UTF-8");
		    XMLWriter writer = new XMLWriter( new BufferedWriter(
		    	new OutputStreamWriter(new FileOutputStream(path) , "UTF-8")), format);
		    writer.write(document);
		    writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces every non-overlapping occurrence from left to right by recursing on the rest of the
	 * string: ("aXbX", "X", "-") gives "a-b-". A null argument or an empty input returns inString
	 * unchanged.
	 */
	public String searchReplace(String inString, String find, String replace) {
		if(inString==null || find==null || replace==null) {
			return inString;
		}
		
		if(inString.length() == 0) {
			return inString;
		}
		
		int i = inString.indexOf(find);
		
		if(i == -1) {
			return inString;
		}

		return inString.substring(0,i) + replace
			+ searchReplace(inString.substring(i + find.length()),find, replace);
	}
	
	/**
	 * Formats the current time in the default time zone as "yyyy-MM-dd HH:mm:ss" for the "Version"
	 * comment of both outputs.
	 */
	public String getCurrentDate() {
		
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());				
		String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat( DATE_FORMAT );
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format( cal.getTime() );	
	}
	
}
