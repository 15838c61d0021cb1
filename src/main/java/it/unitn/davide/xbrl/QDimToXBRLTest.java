/*
 * Runs the XBRL-to-QDim direction on a QDimToXBRLNS instance: it loads mapping.xml and report.xml
 * from a directory, reads the reference instance, then writes the converted QDim data to filePath.
 * Paths come from optional positional arguments or built-in defaults.
 */
package it.unitn.davide.xbrl;

public class QDimToXBRLTest {
	public static void main(String[] args) {
		try {
			QDimToXBRLNS T = new QDimToXBRLNS();
			
			/*** LOAD MAPPING AND REPORT FILE ***/
			String path = args.length > 0 ? args[0] : "C:/Users/jdoe/Documents/Quantrix/Modelli/XBRL/GAAP Italia/2014-11-10/QDim";
			T.mappingDoc = T.readXMLQDimFile(path, "mapping.xml");
			T.reportDoc = T.readXMLQDimFile(path, "report.xml");
			String filePath = args.length > 1 ? args[1] : "C:/Users/jdoe/Desktop/tuple.xml";
			String instancePath = args.length > 2 ? args[2] : "C:/Users/jdoe/Desktop/Shared/tuple.xbrl";
						
			/*** LOAD REFERENCE INSTANCE FILE ***/
			T.readXBRLInstanceFile(instancePath);
			/*** CONVERT XBRL INSTANCE TO QDIM ***/
			T.transformXBRLInstance(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
