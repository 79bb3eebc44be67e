/*
 * Each test starts a local registration server on a free port that accepts one user and password,
 * runs regdoi on a copy of examples/dois.csv, and then reads the server's metadata and urls maps
 * to see what was registered.
 */
package de.drasalor.tools.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.DataCiteMds;

/**
 * Runs regdoi as the user does, in a child JVM (it ends with System.exit), against the stand-in.
 */
public class RegDoiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataCiteMds mds;

	@Before
	public void startStandIn() throws Exception {
		// Requests without these Basic credentials get 401 and store nothing.
		mds = new DataCiteMds(0, "user", "secret");
	}

	@After
	public void stopStandIn() {
		mds.stop();
	}

	/**
	 * Extra options go after the credentials; the child must exit with 0 even when registration
	 * fails.
	 */
	private void regdoi(String password, String... more) throws Exception {
		File sheet = new File(tmp.getRoot(), "dois.csv");
		FileUtils.copyFile(new File("examples/dois.csv"), sheet);
		// The API address goes in as the doi.apiURL system property, ending in a slash before the
		// server's /metadata and /doi paths.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Ddoi.apiURL=http://localhost:" + mds.port() + "/", MetaDataTool.class.getName(),
				"-c", "regdoi", "-f", sheet.getPath(), "--doiUser", "user", "--doiPw", password));
		command.addAll(Arrays.asList(more));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void registersTheRowsOfItsPrefix() throws Exception {
		regdoi("secret");
		// The server records a URL only for a DOI whose metadata it already holds, so two URLs
		// mean both steps worked for two rows.
		assertEquals(2, mds.urls.size());
		assertEquals("https://repository.example.org/handle/123456789/1", mds.urls.get("10.18420/example-1"));
		assertEquals("https://repository.example.org/handle/123456789/2", mds.urls.get("10.18420/example-2"));
		String xml = mds.metadata.get("10.18420/example-1");
		// A personal creator keeps the family, given form in creatorName and gets both parts split
		// out; the subtitle becomes a second title with titleType Subtitle.
		assertTrue(xml, xml.contains("<creators><creator><creatorName>Lovelace, Ada</creatorName><givenName>Ada</givenName>"
				+ "<familyName>Lovelace</familyName><affiliation>Analytical Society</affiliation>"));
		assertTrue(xml, xml.contains("<titles><title xml:lang=\"en\">Notes on the Engine</title>"
				+ "<title xml:lang=\"en\" titleType=\"Subtitle\">With a first program</title></titles>"));
		xml = mds.metadata.get("10.18420/example-2");
		// The second creator is an organisation with only a creatorName.
		assertTrue(xml, xml.contains("</creator><creator><creatorName>Example Society</creatorName></creator></creators>"));
		assertTrue(xml, xml.contains("<publicationYear>1952</publicationYear><dates><date dateType=\"Issued\">1952-05-01</date>"));
	}

	@Test
	public void testRunInFreshFolderRegistersUnderTestPrefix() throws Exception {
		// -t switches the registered DOIs to the test prefix and keeps their suffixes.
		regdoi("secret", "-t");
		assertEquals(new HashSet<String>(Arrays.asList("10.5072/example-1", "10.5072/example-2")), mds.urls.keySet());
		// The identifier inside the XML carries the test prefix too, since the server files
		// metadata under that element.
		assertTrue(mds.metadata.get("10.5072/example-2").contains("<identifier identifierType=\"DOI\">10.5072/example-2</identifier>"));
	}

	@Test
	public void wrongPasswordRegistersNothing() throws Exception {
		regdoi("wrong");
		// With wrong credentials each request gets 401, so both maps stay empty, yet the helper
		// still requires exit code 0.
		assertEquals(Collections.emptyMap(), mds.metadata);
		assertEquals(Collections.emptyMap(), mds.urls);
	}
}
