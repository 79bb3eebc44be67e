/*
 * Runs LNIImportTool.importBook against a local file server over the sample folder, then checks
 * the target folder: a semicolon-separated metadata.csv with a header and one row per paper, the
 * downloaded PDFs and the cover. Each test starts the server on a free port and points the static
 * LNIImportTool.baseURL at it. The server is stopped after each test.
 */
package de.drasalor.tools.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
		// Port 0 lets the system pick a free port, and port() reads it back for the URL.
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

		// Several authors or editors are joined with ||, title and abstract are quoted, the pages
		// field keeps a trailing space, and each row repeats the volume's ISBN.
		assertEquals(Arrays.asList(
				"authors;title;bookname;editors;pages;abstract;filename;isbn",
				"Hopper, Grace||Turing, Alan;\"Compiling Routines\";Example Workshop 2017;Lovelace, Ada||Babbage, Charles;1-10 ;"
						+ "\"A program that writes programs.\";1.pdf;978-3-88579-042-0",
				"Gödel, Kurt;\"On Undecidable Propositions\";Example Workshop 2017;Lovelace, Ada||Babbage, Charles;11-20 ;"
						+ "\"Some true statements cannot be proved.\";2.pdf;978-3-88579-042-0"),
				FileUtils.readLines(new File(dir, "metadata.csv"), "UTF-8"));
		assertTrue(FileUtils.contentEquals(new File(sample, "Proceedings/Proceedings42/1.pdf"), new File(dir, "1.pdf")));
		assertTrue(FileUtils.contentEquals(new File(sample, "Proceedings/Proceedings42/2.pdf"), new File(dir, "2.pdf")));
		// The cover is saved under a cover- prefix, so covers/P42.jpg arrives as cover-P42.jpg.
		assertTrue(FileUtils.contentEquals(new File(sample, "covers/P42.jpg"), new File(dir, "cover-P42.jpg")));
	}

	@Test
	public void volumeWithoutEditorsLeavesTheirColumnEmpty() throws Exception {
		File copy = tmp.newFolder("site");
		FileUtils.copyDirectory(sample, copy);
		File page = new File(copy, "Proceedings/Proceedings42.html");
		// Without DOTALL the dot stops at the line end, so only the Editors heading and the rest
		// of its line are cut, and the paper entries stay.
		FileUtils.write(page, FileUtils.readFileToString(page, "UTF-8").replaceAll("<H3>Editors</H3>.*", ""), "UTF-8");
		// The running server still serves the unedited folder, so it is replaced by one over the
		// copy and baseURL is set again; site then holds the new server, which the @After method
		// stops.
		site.stop();
		site = new LniSite(0, copy);
		LNIImportTool.baseURL = "http://localhost:" + site.port();

		File dir = new File(tmp.getRoot(), "import");
		new LNIImportTool().importBook(42, dir.getPath());
		List<String> lines = FileUtils.readLines(new File(dir, "metadata.csv"), "UTF-8");
		assertEquals(3, lines.size());
		// Two semicolons in a row show that the editors column is kept but left empty.
		assertTrue(lines.get(2), lines.get(2).startsWith("Gödel, Kurt;\"On Undecidable Propositions\";Example Workshop 2017;;11-20 ;"));
		assertTrue(new File(dir, "2.pdf").exists());
	}

	@Test
	public void withoutDirOptionImportsIntoTheWorkingDirectory() throws Exception {
		File work = tmp.newFolder("work");
		// A static field does not reach a child JVM, so the server address goes in as the
		// lni.baseURL system property; with no directory option the files must land in the process
		// working directory.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dlni.baseURL=" + LNIImportTool.baseURL, LNIImportTool.class.getName(), "-b", "42")
				.directory(work).inheritIO().start().waitFor());
		assertTrue(new File(work, "metadata.csv").exists());
		assertTrue(new File(work, "2.pdf").exists());
	}

	@Test
	public void missingVolumeWritesNoMetadata() {
		File dir = new File(tmp.getRoot(), "import");
		// The sample folder only holds volume 42, so the server answers 404 for volume 7.
		new LNIImportTool().importBook(7, dir.getPath());
		assertFalse(new File(dir, "metadata.csv").exists());
	}
}
