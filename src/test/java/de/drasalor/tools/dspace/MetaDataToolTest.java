/*
 * Calls MetaDataTool.main in this JVM with the gensaf command on a CSV or XLSX sheet and checks
 * the SimpleArchiveFormat folder written beside the sheet. Each kept row becomes an item_N folder
 * holding dublin_core.xml, a metadata_SCHEMA.xml per other schema, a contents file and the copied
 * files. The XLSX tests build their sheets with POI to check how cell types turn into text and
 * where reading stops.
 */
package de.drasalor.tools.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaDataToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads as UTF-8 because the expected text holds non-ASCII letters.
	 */
	private static String read(File dir, String name) throws IOException {
		return FileUtils.readFileToString(new File(dir, name), "UTF-8");
	}

	@Test
	public void gensafFromExampleCsvWritesItemFolders() throws Exception {
		File dir = tmp.getRoot();
		FileUtils.copyFileToDirectory(new File("examples/items.csv"), dir);
		FileUtils.copyFileToDirectory(new File("examples/paper-1.txt"), dir);
		MetaDataTool.main(new String[] {"-c", "gensaf", "-f", new File(dir, "items.csv").getPath()});

		File item = new File(dir, "SimpleArchiveFormat/item_1");
		String dc = read(item, "dublin_core.xml");
		// No line breaks are written between the declaration, the root and the values, so exact
		// substrings can be matched.
		assertTrue(dc, dc.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dublin_core schema=\"dc\">"));
		assertTrue(dc, dc.contains("<dcvalue element=\"title\" qualifier=\"none\">On Formally Undecidable Propositions</dcvalue>"));
		// Values keep their column order, and an unqualified contributor column gets qualifier
		// none between the two author values.
		assertTrue(dc, dc.contains("<dcvalue element=\"contributor\" qualifier=\"author\">Gödel, Kurt</dcvalue>"
				+ "<dcvalue element=\"contributor\" qualifier=\"none\">Universität Wien</dcvalue>"
				+ "<dcvalue element=\"contributor\" qualifier=\"author\">Turing, Alan</dcvalue>"));
		assertTrue(dc, dc.contains("<dcvalue element=\"subject\" qualifier=\"none\">logic</dcvalue>"
				+ "<dcvalue element=\"subject\" qualifier=\"none\">computability</dcvalue>"));
		// Fields of the local schema go only to metadata_local.xml, never into dublin_core.xml.
		assertFalse(dc, dc.contains("note"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dublin_core schema=\"local\">"
				+ "<dcvalue element=\"note\" qualifier=\"none\">Example item</dcvalue></dublin_core>",
				read(item, "metadata_local.xml"));
		// contents names each copied file on its own line, ending with a newline.
		assertEquals("paper-1.txt\n", read(item, "contents"));
		assertEquals(read(dir, "paper-1.txt"), read(item, "paper-1.txt"));
		// the second row has no title
		assertFalse(new File(dir, "SimpleArchiveFormat/item_2").exists());
	}

	@Test
	public void gensafFromXlsxEndsAtRowWithoutFirstCell() throws Exception {
		// The upper-case extension checks that the sheet is still read as a workbook.
		File sheetFile = tmp.newFile("items.XLSX");
		try (Workbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet();
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("dc.title");
			header.createCell(1).setCellValue("dc.date.issued");
			header.createCell(2).setCellValue("filename");
			for (int i = 1; i <= 2; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue("Title " + i);
				row.createCell(1).setCellValue(2016 + i);
			}
			sheet.getRow(2).createCell(2).setCellValue("missing.pdf");
			// Row 3 has a cell only in column 2, so its first cell is missing.
			sheet.createRow(3).createCell(2).setCellValue("no first cell");
			sheet.createRow(4).createCell(0).setCellValue("After the end");
			try (FileOutputStream out = new FileOutputStream(sheetFile)) {
				workbook.write(out);
			}
		}
		MetaDataTool.main(new String[] {"-c", "gensaf", "-f", sheetFile.getPath()});

		File saf = new File(tmp.getRoot(), "SimpleArchiveFormat");
		// A numeric cell holding 2017 must come out as 2017, not 2017.0.
		assertTrue(read(new File(saf, "item_1"), "dublin_core.xml").contains("<dcvalue element=\"date\" qualifier=\"issued\">2017</dcvalue>"));
		assertTrue(read(new File(saf, "item_2"), "dublin_core.xml").contains(">Title 2<"));
		// a file that is not there is left out of contents
		assertEquals("", read(new File(saf, "item_2"), "contents"));
		// Reading stops at row 3, so row 4 makes no item_4 even though it has a title.
		assertFalse(new File(saf, "item_4").exists());
	}

	@Test
	public void gensafFromXlsxKeepsDatesAndLongNumbersAndEndsAtEmptyRow() throws Exception {
		File sheetFile = tmp.newFile("items.xlsx");
		try (Workbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet();
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("dc.title");
			header.createCell(1).setCellValue("dc.date.issued");
			header.createCell(2).setCellValue("dc.identifier.isbn");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("Title 1");
			// The cell displays as day.month.year in the sheet, yet the assertion below expects a
			// year-month-day string.
			CellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
			row.createCell(1).setCellValue(new GregorianCalendar(2017, Calendar.JUNE, 18).getTime());
			row.getCell(1).setCellStyle(dateStyle);
			// Double.toString would print this 13-digit value in exponent form, so the assertion
			// needs every digit written out.
			row.createCell(2).setCellValue(9783885790420d);
			// row 2 is left out of the sheet
			sheet.createRow(3).createCell(0).setCellValue("After the end");
			try (FileOutputStream out = new FileOutputStream(sheetFile)) {
				workbook.write(out);
			}
		}
		MetaDataTool.main(new String[] {"-c", "gensaf", "-f", sheetFile.getPath()});

		File saf = new File(tmp.getRoot(), "SimpleArchiveFormat");
		String dc = read(new File(saf, "item_1"), "dublin_core.xml");
		assertTrue(dc, dc.contains("<dcvalue element=\"date\" qualifier=\"issued\">2017-06-18</dcvalue>"
				+ "<dcvalue element=\"identifier\" qualifier=\"isbn\">9783885790420</dcvalue>"));
		// Row 2 does not exist, so reading ends there and row 3 yields no item_3.
		assertFalse(new File(saf, "item_3").exists());
	}

	@Test
	public void gensafTestRunWritesNothing() throws Exception {
		File sheet = new File(tmp.getRoot(), "items.csv");
		FileUtils.copyFile(new File("examples/items.csv"), sheet);
		// -t asks for a test run, which must not create the SimpleArchiveFormat folder.
		MetaDataTool.main(new String[] {"-c", "gensaf", "-t", "-f", sheet.getPath()});
		assertFalse(new File(tmp.getRoot(), "SimpleArchiveFormat").exists());
	}
}
