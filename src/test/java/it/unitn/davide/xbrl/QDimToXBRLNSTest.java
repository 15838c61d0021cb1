/*
 * Tests the instance-based QDim/XBRL converter in both directions on the sample files under
 * examples/, and writes its outputs into a JUnit temporary folder. Most tests build a fresh
 * converter through converter(), which loads mapping.xml and report.xml first. They then set
 * either the QDim data or the XBRL instance document, run a transform and check the resulting text
 * by substring search and by count(). instanceWith() lets a test extend the sample instance with
 * extra contexts and facts without needing new fixture files.
 */
package it.unitn.davide.xbrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*** The converter object, and the program that runs it, on the files in examples/ ***/
public class QDimToXBRLNSTest {

	/**
	 * A new empty folder is made for each test and deleted afterwards, so output files never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Counts non-overlapping occurrences of s, with s taken literally. The limit -1 keeps trailing
	 * empty pieces, so a match at the very end still counts. For example, "a,b," split on ","
	 * gives three pieces, so the result is 2; without -1 it would give 1.
	 */
	static int count(String xml, String s) {
		return xml.split(java.util.regex.Pattern.quote(s), -1).length - 1;
	}

	/**
	 * Loads only the mapping and report definitions; each test then supplies its own data or
	 * instance document.
	 */
	private QDimToXBRLNS converter() throws Exception {
		QDimToXBRLNS T = new QDimToXBRLNS();
		T.mappingDoc = T.readXMLQDimFile("examples/QDim", "mapping.xml");
		T.reportDoc = T.readXMLQDimFile("examples/QDim", "report.xml");
		return T;
	}

	/*** examples/instance.xbrl with more content after its units ***/
	private String instanceWith(QDimToXBRLNS T, String content) throws Exception {
		// The insertion point depends on this exact unit text appearing in examples/instance.xbrl.
		// If it is absent, nothing is added.
		String units = "<unit id=\"pure\"><measure>xbrli:pure</measure></unit>";
		return T.searchReplace(read(new File("examples/instance.xbrl")), units, units + content);
	}

	@Test
	public void programWritesQDimData() throws Exception {
		File out = new File(tmp.getRoot(), "data.xml");
		// The arguments are the QDim folder, the output data file and the input XBRL instance.
		QDimToXBRLTest.main(new String[] { "examples/QDim", out.getPath(), "examples/instance.xbrl" });
		String data = read(out);
		assertTrue(data.contains("<context id=\"c0\">"));
		assertTrue(data.contains("<context id=\"c1\" id_prev=\"c0\">"));
		assertTrue(data.contains("cell_code=\"SP3\" context_code=\"c1\">700<"));
	}

	@Test
	public void qDimDataToXBRLAddsMissingPreviousContext() throws Exception {
		QDimToXBRLNS T = converter();
		T.readXMLQDimDataFile("examples/data.xml");
		File out = new File(tmp.getRoot(), "instance.xbrl");
		T.transformXMLQDimData(out.getPath(), "Generatore 1.0");
		String xbrl = read(out);
		assertTrue(xbrl.contains("<!--Generatore 1.0-->"));
		// c2010 names c2009 as id_prev, which the file lacks
		assertTrue(xbrl.contains("<startDate>2009-01-01</startDate>"));
		assertTrue(xbrl.contains("<instant>2009-12-31</instant>"));
		assertTrue(xbrl.contains("contextRef=\"c2009_i\" unitRef=\"EUR\" decimals=\"0\">600<"));
		// Counted rather than just searched: the 2010 value reaches the output through both SP3 of
		// 2011 and SP2 of 2010, yet it must appear once.
		assertEquals(1, count(xbrl, "\"c2010_i\" unitRef=\"EUR\" decimals=\"0\">700<"));
		assertEquals(1, count(xbrl, ">6000<"));

		// a QDim data root that declares no namespace, with contexts and no facts yet
		String data = read(new File("examples/data.xml"));
		// Keeps the contexts and drops every fact by cutting at the first "<fact" and then closing
		// the root by hand.
		data = data.substring(0, data.indexOf("<fact")) + "</instance>";
		T.qDimDataDoc = T.readXmlDocStr(T.searchReplace(data, " xmlns:itcc-ci=\"http://www.infocamere.it/itnn/fr/itcc/ci/2011-01-04\"", ""));
		assertTrue(T.transformXMLQDimDataStr().contains("<scen>Depositato</scen>"));
	}

	@Test
	public void unitRefAndDecimalsFollowCellType() throws Exception {
		QDimToXBRLNS T = converter();
		T.readXMLQDimDataFile("examples/data.xml");
		String xbrl = T.transformXMLQDimDataStr();
		assertTrue(xbrl.contains("<unit id=\"shares\"><measure>xbrli:shares</measure></unit>"));
		assertTrue(xbrl.contains("<unit id=\"pure\"><measure>xbrli:pure</measure></unit>"));
		assertTrue(xbrl.contains("<itcc-ci:CapitaleNumeroAzioni contextRef=\"c2011_i\" unitRef=\"shares\" decimals=\"0\">"));
		assertTrue(xbrl.contains("<itcc-ci:NumeroMedioDipendenti contextRef=\"c2011_d\" unitRef=\"pure\" decimals=\"0\">"));
		assertTrue(xbrl.contains("<itcc-ci:ValoreProduzioneRicavi contextRef=\"c2011_d\" unitRef=\"EUR\" decimals=\"0\">"));
		assertTrue(xbrl.contains("<itcc-ci:DenominazioneImpresa contextRef=\"c2011_d\">"));
	}

	@Test
	public void xbrlToQDimNumbersTuplesAndLeavesOutWhatItCannotPlace() throws Exception {
		QDimToXBRLNS T = converter();
		T.XBRLInstanceDoc = T.readXmlDocStr(instanceWith(T,
				"<itcc-ci:NonMappato contextRef=\"c2011_d\">1</itcc-ci:NonMappato>"
				+ "<itcc-ci:DettaglioDebitiImporto contextRef=\"c2011_i\" unitRef=\"EUR\" decimals=\"0\">999</itcc-ci:DettaglioDebitiImporto>"));
		// The first run's result is discarded; the second run must not repeat facts left over from
		// the first.
		T.transformXBRLInstanceStr();
		String data = T.transformXBRLInstanceStr(); // a second run gives the same facts
		// Exactly two, one for each numbered tuple T1_N1 and T1_N2.
		assertEquals(2, count(data, "cell_code=\"T1R1\""));
		assertTrue(data.contains("<tuple code=\"T1_N1\" context_code=\"c1\"><fact report_code=\"SP\" cell_code=\"T1R1\" context_code=\"c1\">Fornitori<"));
		assertTrue(data.contains("<tuple code=\"T1_N2\" context_code=\"c1\">"));
		assertFalse(data.contains(">999<")); // a row outside its tuple
		assertFalse(data.contains("report_code=\"RF\"")); // a report outside the entry point
		assertTrue(data.contains("cell_code=\"SP1\" context_code=\"c0\">1200<")); // facts after the unmapped one
	}

	@Test
	public void instantOnlyContextGetsDurationFromOneYearBefore() throws Exception {
		QDimToXBRLNS T = converter();
		T.XBRLInstanceDoc = T.readXmlDocStr(instanceWith(T,
				"<context id=\"c2009_i\"><entity><identifier scheme=\"http://www.infocamere.it\">01234567890</identifier></entity>"
				+ "<period><instant>2009-12-31</instant></period><scenario><itcc-ci:scen>Depositato</itcc-ci:scen></scenario></context>"
				+ "<itcc-ci:TotalePatrimonioNetto contextRef=\"c2009_i\" unitRef=\"EUR\" decimals=\"0\">600</itcc-ci:TotalePatrimonioNetto>"));
		String data = T.transformXBRLInstanceStr();
		// The instance has no duration context for 2009, so the start date is taken as one year
		// before the instant: 2009-12-31 gives 2008-12-31.
		assertTrue(data.contains("<context id=\"c2\"><entity scheme=\"http://www.infocamere.it\">01234567890</entity>"
				+ "<period><startDate>2008-12-31</startDate><endDate>2009-12-31</endDate></period>"));
		assertTrue(data.contains("<context id=\"c0\" id_prev=\"c2\">"));
		assertTrue(data.contains("cell_code=\"SP3\" context_code=\"c0\">600<"));
	}

	@Test
	public void isContextPrevAcceptsSameDayOrDayBefore() {
		QDimToXBRLNS T = new QDimToXBRLNS();
		Element cntx = DocumentHelper.createElement("context");
		cntx.addElement("period").addElement("endDate").setText("2010-12-31");
		// With an endDate of 2010-12-31, that same day and 2011-01-01 are both accepted as the
		// previous period, but 2011-01-02 is not.
		assertTrue(T.isContextPrev("2010-12-31", cntx));
		assertTrue(T.isContextPrev("2011-01-01", cntx));
		assertFalse(T.isContextPrev("2011-01-02", cntx));
	}

	@Test
	public void documentsAsStrings() throws Exception {
		QDimToXBRLNS T = new QDimToXBRLNS();
		T.mappingDoc = T.readXmlDocStr(read(new File("examples/QDim/mapping.xml")));
		T.reportDoc = T.readXmlDocStr(read(new File("examples/QDim/report.xml")));
		T.qDimDataDoc = DocumentHelper.createDocument();
		// This overload fills the given document. Changing 1500 to 1600 shows that the output
		// comes from this string and not from the file.
		T.readXmlDocStr(T.qDimDataDoc, T.searchReplace(read(new File("examples/data.xml")), ">1500<", ">1600<"));
		String xbrl = T.transformXMLQDimDataStr();
		assertTrue(xbrl.contains("contextRef=\"c2011_i\" unitRef=\"EUR\" decimals=\"0\">1600<"));

		// A fresh converter reads the XBRL just produced, so the round trip returns the edited
		// value.
		QDimToXBRLNS back = converter();
		back.XBRLInstanceDoc = back.readXmlDocStr(xbrl);
		assertTrue(back.transformXBRLInstanceStr().contains("cell_code=\"SP1\" context_code=\"c2\">1600<"));
	}
}
