package it.unitn.davide.xbrl;

public class QDimToXBRLTest {
	public static void main(String[] args) {
		try {
			QDimToXBRLNS T = new QDimToXBRLNS();
			
			/*** LOAD MAPPING AND REPORT FILE ***/
			String path = "C:/Users/jdoe/Documents/Quantrix/Modelli/XBRL/GAAP Italia/2014-11-10/QDim";
			T.mappingDoc = T.readXMLQDimFile(path, "mapping.xml");
			T.reportDoc = T.readXMLQDimFile(path, "report.xml");
			String filePath = "C:/Users/jdoe/Desktop/tuple.xml";
			String instancePath = "C:/Users/jdoe/Desktop/Shared/tuple.xbrl";
						
			/*** LOAD REFERENCE INSTANCE FILE ***/
			T.readXBRLInstanceFile(instancePath);
			/*** CONVERT XBRL INSTANCE TO QDIM ***/
			T.transformXBRLInstance(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
