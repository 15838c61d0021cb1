package it.unitn.davide.xbrl;

import static it.unitn.davide.xbrl.QDimToXBRLNSTest.count;
import static it.unitn.davide.xbrl.QDimToXBRLNSTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*** The static converter on the files in examples/ ***/
public class QDimToXBRLStaticTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void loadExamples() throws Exception {
		QDimToXBRL.mappingNameMap.clear(); // static: it keeps the cells of an earlier run
		QDimToXBRL.mappingDoc = QDimToXBRL.readXMLQDimFile("examples/QDim", "mapping.xml");
		QDimToXBRL.reportDoc = QDimToXBRL.readXMLQDimFile("examples/QDim", "report.xml");
		QDimToXBRL.readXBRLInstanceFile("examples/instance.xbrl");
	}

	@Test
	public void mainWritesXBRLInstance() throws Exception {
		File out = new File(tmp.getRoot(), "instance.xbrl");
		QDimToXBRL.main(new String[] { "examples/QDim", "examples/data.xml", out.getPath() });
		String xbrl = read(out);
		assertTrue(xbrl.contains("<context id=\"c2011_i\">"));
		assertTrue(xbrl.contains("<itcc-ci:scen>Depositato</itcc-ci:scen>"));
		assertTrue(xbrl.contains("<itcc-ci:TotaleAttivo contextRef=\"c2011_i\" unitRef=\"EUR\" decimals=\"0\">1500<"));
		assertTrue(xbrl.contains("<itcc-ci:DenominazioneImpresa contextRef=\"c2011_d\">Esempio"));
		// SP3 of 2011 is SP2 of 2010, RF1 is CE1: each written once
		assertEquals(1, count(xbrl, "\"c2010_i\" unitRef=\"EUR\" decimals=\"0\">700<"));
		assertEquals(1, count(xbrl, ">6000<"));
		assertEquals(2, count(xbrl, "<itcc-ci:DettaglioDebiti>"));
	}

	@Test
	public void transformXBRLInstanceWritesQDimData() throws Exception {
		File out = new File(tmp.getRoot(), "data.xml");
		QDimToXBRL.transformXBRLInstance(out.getPath());
		String data = read(out);
		assertTrue(data.contains("<context id=\"c2011_d\" id_prev=\"c2010_d\">"));
		assertTrue(data.contains("cell_code=\"SP1\" context_code=\"c2010_d\">1200<"));
		assertTrue(data.contains("<tuple code=\"T1_N2\">"));
		assertFalse(data.contains("report_code=\"RF\""));
	}

	@Test
	public void periodStartFactKeptWhenLaterYearComesFirst() {
		// the instance holds TotalePatrimonioNetto of 2011 before that of 2010
		String data = QDimToXBRL.transformXBRLInstanceStr();
		assertTrue(data.contains("cell_code=\"SP3\" context_code=\"c2011_d\">700<"));
		assertFalse(data.contains("cell_code=\"SP3\" context_code=\"c2010_d\""));
	}
}
