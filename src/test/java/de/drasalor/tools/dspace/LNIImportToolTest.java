package de.drasalor.tools.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LniSite;

public class LNIImportToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final File sample = new File("stubs/lni");
	private LniSite site;

	@Before
	public void startStandIn() throws Exception {
		site = new LniSite(0, sample);
		LNIImportTool.baseURL = "http://localhost:" + site.port();
	}

	@After
	public void stopStandIn() {
		site.stop();
	}

	@Test
	public void importsTheSampleVolume() throws Exception {
		File dir = new File(tmp.getRoot(), "import");
		new LNIImportTool().importBook(42, dir.getPath());

		assertEquals(Arrays.asList(
				"authors;title;bookname;editors;pages;abstract;filename;isbn",
				"Hopper, Grace||Turing, Alan;\"Compiling Routines\";Example Workshop 2017;Lovelace, Ada||Babbage, Charles;1-10 ;"
						+ "\"A program that writes programs.\";1.pdf;978-3-88579-042-0",
				"Gödel, Kurt;\"On Undecidable Propositions\";Example Workshop 2017;Lovelace, Ada||Babbage, Charles;11-20 ;"
						+ "\"Some true statements cannot be proved.\";2.pdf;978-3-88579-042-0"),
				FileUtils.readLines(new File(dir, "metadata.csv"), "UTF-8"));
		assertTrue(FileUtils.contentEquals(new File(sample, "Proceedings/Proceedings42/1.pdf"), new File(dir, "1.pdf")));
		assertTrue(FileUtils.contentEquals(new File(sample, "Proceedings/Proceedings42/2.pdf"), new File(dir, "2.pdf")));
		assertTrue(FileUtils.contentEquals(new File(sample, "covers/P42.jpg"), new File(dir, "cover-P42.jpg")));
	}

	@Test
	public void missingVolumeWritesNoMetadata() {
		File dir = new File(tmp.getRoot(), "import");
		new LNIImportTool().importBook(7, dir.getPath());
		assertFalse(new File(dir, "metadata.csv").exists());
	}
}
