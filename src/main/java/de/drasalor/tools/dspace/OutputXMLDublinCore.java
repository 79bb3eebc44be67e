package de.drasalor.tools.dspace;

import com.generationjava.io.xml.SimpleXmlWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes one metadata file of a Simple Archive Format item: dublin_core.xml for the dc schema,
 * metadata_SCHEMA.xml for any other schema, with one dcvalue element per value.
 */
public class OutputXMLDublinCore {
	private SimpleXmlWriter writer;
	private FileOutputStream FOS;
	private OutputStreamWriter OSW;
	private BufferedWriter BW;
	private String schema = "dc";

	/**
	 * Opens the file as UTF-8 text, and the streams stay open until end(). If opening fails, only
	 * the message is printed and writer stays null.
	 */
	public OutputXMLDublinCore(File outputFile) {
		try {
			FOS = new FileOutputStream(outputFile);
			OSW = new OutputStreamWriter(FOS, "UTF8");
			BW = new BufferedWriter(OSW);
			writer = new SimpleXmlWriter(BW);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				System.out.println(e.getMessage());
			}
		}
	}

	public OutputXMLDublinCore(File outputFile, String schema) {
		this(outputFile);
		this.schema = schema;
	}

	/**
	 * Must be called once before any writeOneDC, because it opens the root dublin_core element
	 * that end() closes.
	 */
	public void start() { // write out header
		try {
			writer.writeXmlVersion("1.0", "UTF-8");
			writer.writeEntity("dublin_core");
			writer.writeAttribute("schema", schema);
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * The field name is schema.element[.qualifier], e.g. "dc.title.subtitle"; a missing qualifier
	 * is written as "none". A field without an element, or an empty value, writes nothing.
	 */
	public void writeOneDC(String fieldName, String value) {
		String[] pieces = fieldName.split("\\.");
		String element = (pieces.length > 1) ? pieces[1] : null;
		String qualifier = (pieces.length > 2) ? pieces[2] : "none";
		if (!validateElement(element) || !validateMetadata(value)) {
			return;
		}
		try {
			writer.writeEntity("dcvalue");
			writer.writeAttribute("element", element);
			writer.writeAttribute("qualifier", qualifier);
			writer.writeText(value);
			writer.endEntity();
		} catch (IOException e) {
			System.err.println("Failed writing XML entity for "+fieldName);
			e.printStackTrace(System.err);
		}
	}

	public void end() {
		try {
			writer.endEntity(); // dublin_core
			writer.close();
			BW.close();
			OSW.close();
			FOS.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	private boolean validateElement(String element) {
		if (element == null || element.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	private boolean validateMetadata(String metadata) {
		if (metadata == null || metadata.equals("")) {
			return false;
		} else {
			return true;
		}
	}
}
