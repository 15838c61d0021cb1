/*
 * Tests the static converter, whose documents are static fields shared by all its tests. It covers
 * writing an XBRL instance from QDim data, writing QDim data back from the instance, and the rules
 * for period-start cells that rely on a previous year.
 */
package it.unitn.davide.xbrl;

import static it.unitn.davide.xbrl.QDimToXBRLNSTest.count;
import static it.unitn.davide.xbrl.QDimToXBRLNSTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*** The static converter on the files in examples/ ***/
public class QDimToXBRLStaticTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The documents are static and kept between tests, so they are reloaded before each test to
	 * undo changes made by an earlier one.
	 */
	@Before
	public void loadExamples() throws Exception {
		QDimToXBRL.mappingDoc = QDimToXBRL.readXMLQDimFile("examples/QDim", "mapping.xml");
		QDimToXBRL.reportDoc = QDimToXBRL.readXMLQDimFile("examples/QDim", "report.xml");
		QDimToXBRL.readXBRLInstanceFile("examples/instance.xbrl");
	}

	@Test
	public void mainWritesXBRLInstance() throws Exception {
		File out = new File(tmp.getRoot(), "instance.xbrl");
		// The arguments are the QDim folder, the input QDim data and the output XBRL instance.
		QDimToXBRL.main(new String[] { "examples/QDim", "examples/data.xml", out.getPath() });
		String xbrl = read(out);
		assertTrue(xbrl.contains("<context id=\"c2011_i\">"));
		assertTrue(xbrl.contains("<itcc-ci:scen>Depositato</itcc-ci:scen>"));
		assertTrue(xbrl.contains("<itcc-ci:TotaleAttivo contextRef=\"c2011_i\" unitRef=\"EUR\" decimals=\"0\">1500<"));
		assertTrue(xbrl.contains("<itcc-ci:DenominazioneImpresa contextRef=\"c2011_d\">Esempio"));
		// SP3 of 2011 is SP2 of 2010, RF1 is CE1: each written once
		assertEquals(1, count(xbrl, "\"c2010_i\" unitRef=\"EUR\" decimals=\"0\">700<"));
		assertEquals(1, count(xbrl, ">6000<"));
		// The two DettaglioDebiti tuples from the sample data.
		assertEquals(2, count(xbrl, "<itcc-ci:DettaglioDebiti>"));

		// read from a string into a document; a period start cell in a year with no year before is left out
		QDimToXBRL.qDimDataDoc = DocumentHelper.createDocument();
		// Removing id_prev leaves 2010 with no year before it, so the 2009 value 600 must not
		// appear.
		new QDimToXBRL().readXmlDocStr(QDimToXBRL.qDimDataDoc, read(new File("examples/data.xml")).replace(" id_prev=\"c2009\"", ""));
		QDimToXBRL.transformXMLQDimData(out.getPath());
		xbrl = read(out);
		assertFalse(xbrl.contains(">600<"));
		assertTrue(xbrl.contains("<itcc-ci:TotalePatrimonioNetto contextRef=\"c2010_i\" unitRef=\"EUR\" decimals=\"0\">700<"));
	}

	@Test
	public void transformXBRLInstanceWritesQDimData() throws Exception {
		File out = new File(tmp.getRoot(), "data.xml");
		QDimToXBRL.XBRLInstanceDoc = new QDimToXBRL().readXmlDocStr(read(new File("examples/instance.xbrl"))
				.replace("</xbrl>", "<itcc-ci:NonMappato contextRef=\"c2011_d\">1</itcc-ci:NonMappato></xbrl>"));
		// The string is discarded; the file written next must not hold facts repeated from this
		// earlier run.
		QDimToXBRL.transformXBRLInstanceStr(); // a second run gives the same facts
		QDimToXBRL.transformXBRLInstance(out.getPath());
		String data = read(out);
		assertTrue(data.contains("<context id=\"c2011_d\" id_prev=\"c2010_d\">"));
		assertTrue(data.contains("cell_code=\"SP1\" context_code=\"c2010_d\">1200<"));
		assertTrue(data.contains("<tuple code=\"T1_N2\">"));
		assertFalse(data.contains("report_code=\"RF\""));
		assertEquals(2, count(data, "cell_code=\"T1R1\""));
	}

	@Test
	public void periodStartFactKeptWhenLaterYearComesFirst() {
		// the instance holds TotalePatrimonioNetto of 2011 before that of 2010
		String data = QDimToXBRL.transformXBRLInstanceStr();
		assertTrue(data.contains("cell_code=\"SP3\" context_code=\"c2011_d\">700<"));
		assertFalse(data.contains("cell_code=\"SP3\" context_code=\"c2010_d\""));
	}
}
