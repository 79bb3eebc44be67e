/*
 * Builds a DataCite kernel-4 XML resource document in a UTF-8 file, mapping Dublin Core-style
 * field names onto DataCite elements. The constructor chains a file stream, a UTF-8 writer, a
 * buffered writer and a SimpleXmlWriter, and every later method writes through that shared chain.
 * Callers must call start() once, then writeField for each field, then end(). The root resource
 * element stays open across these calls, so the elements that writeField emits become its
 * children.
 */
package de.drasalor.tools.dspace;

import com.generationjava.io.xml.SimpleXmlWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.regex.Pattern;

public class OutputXMLDataCite {
	/**
	 * Top of the stream chain; it stays null if the constructor fails to open the file.
	 */
	private SimpleXmlWriter writer;	
	private FileOutputStream FOS;
	private OutputStreamWriter OSW;
	private BufferedWriter BW;
	private String schema;
	
	private static final Pattern languagePattern = Pattern.compile("\\[(.*?)\\]");
	
	/**
	 * A failure here, such as an unopenable file, is only printed, and the stream fields are left
	 * unset for the later calls.
	 */
	public OutputXMLDataCite(File outputFile) {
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

	public OutputXMLDataCite(File outputFile, String schema) {
		this(outputFile);
		this.schema = schema;
	}
	
	/**
	 * Must run before any writeField call, because it opens the resource element that end()
	 * closes.
	 */
	public void start() { // write out header
		try {	 
			writer.writeXmlVersion("1.0","UTF-8");
		    writer.writeEntity("resource");
		    writer.writeAttribute("xmlns","http://datacite.org/schema/kernel-4");
		    writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		    writer.writeAttribute("xsi:schemaLocation","http://datacite.org/schema/kernel-4 http://schema.datacite.org/meta/kernel-4/metadata.xsd");
		}
		catch (Exception e ) {
			if (e.getMessage() != null) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Uses "en" as the language and passes no metadata map, so a title gets no subtitle.
	 */
	public void writeField(String fieldName, String[] fieldValues) {
		writeField(fieldName, fieldValues, "en", null);
	}
	
	public void writeField(String fieldName, String[] fieldValues, String lang) {
		writeField(fieldName, fieldValues, lang, null);
	}
		
	/**
	 * Picks the output by exact field name, and a name it doesn't know writes nothing. Most
	 * branches read only fieldValues[0], so an empty array throws an unchecked exception that the
	 * IOException handler does not catch.
	 */
	public void writeField(String fieldName, String[] fieldValues,  String lang, Map<String, String[]> metadata) {
		try {
			if(fieldName.equals("dc.identifier.doi")){
				writer.writeEntity("identifier");
				writer.writeAttribute("identifierType", "DOI");
				writer.writeText(fieldValues[0]);
				writer.endEntity();
				return;
			}
			//TODO: At the moment, there is just a type per document
			if(fieldName.equals("dc.type")){
				writer.writeEntity("resourceType");
				writer.writeAttribute("resourceTypeGeneral", "Text");
				writer.writeText(fieldValues[0]);
				writer.endEntity();
				return;
			}
			if(fieldName.equals("dc.contributor.author")) {
				writer.writeEntity("creators");
				for(int i = 0; i < fieldValues.length; i++){
					writer.writeEntity("creator");
					String authorName = fieldValues[i];
					// Only the part before "::" is used. The comma split trims surrounding spaces,
					// so "Doe , Jane" gives creatorName "Doe, Jane". A value with no comma, such
					// as an organisation, is written whole as creatorName alone.
					String[] nameParts = authorName.split("::");
					// Parts after the first two are positional, so "Doe, Jane, Univ" also gives
					// affiliation "Univ", and a fourth part becomes the ORCID identifier.
					String[] nameValues = nameParts[0].split("\\s*,\\s*");
					// TODO: empty creatorname is not allowed, so what should be written instead?
					if (nameValues.length < 2) {
						writer.writeEntityWithText("creatorName", nameValues[0]);
					} else {
						writer.writeEntityWithText("creatorName", nameValues[0] + ", " + nameValues[1]);
						writer.writeEntityWithText("givenName", nameValues[1]);
						writer.writeEntityWithText("familyName", nameValues[0]);
					}
					// An affiliation needs at least three parts, and a nameIdentifier needs four,
					// so an ORCID can't be given without an affiliation.
					if(nameValues.length > 2){
						writer.writeEntityWithText("affiliation", nameValues[2]);
						if(nameValues.length > 3){
							writer.writeEntity("nameIdentifier");
							// ORCIDs are always global
							writer.writeAttribute("schemeURI", "http://orcid.org/");
							writer.writeAttribute("nameIdentifierScheme", "ORCID");
							writer.writeText(nameValues[3]);
							writer.endEntity();
						  }
					  }
					writer.endEntity();
					}
					
				writer.endEntity();
				}
			if(fieldName.equals("dc.title")){
				 writer.writeEntity("titles");
				 writer.writeEntity("title");
				 writer.writeAttribute("xml:lang", lang);
				 writer.writeText(fieldValues[0]);
				 writer.endEntity();
				 // The subtitle is read from the metadata map only when the four-argument overload
				 // supplies one, and only its first value is used.
				 String[] tmpsarr = (metadata != null) ? metadata.get("dc.title.subtitle") : null;
				 if ( (tmpsarr != null) && ( tmpsarr[0] != null )) {
					writer.writeEntity("title");
					writer.writeAttribute("xml:lang", lang);
				 	writer.writeAttribute("titleType", "Subtitle");
				 	writer.writeText(tmpsarr[0]);
				 	writer.endEntity();
					}
				 writer.endEntity();
				}
			// Publisher and subject check fieldValues for null, so a null array writes nothing
			// there, while the other branches would throw.
			if( ( fieldName.equals("dc.publisher") ) && ( fieldValues != null ) ) {
				writer.writeEntityWithText("publisher", fieldValues[0]);
			}
			if( ( fieldName.equals("dc.subject") ) && ( fieldValues != null ) ) {
				writer.writeEntity("subjects");
				for (String subject : fieldValues) {
					writer.writeEntity("subject");
					writer.writeAttribute("xml:lang", lang);
					writer.writeText(subject);
					writer.endEntity();
					}
				writer.endEntity();
				}				
			if(fieldName.equals("dc.date.issued")){
				
					// The issued value is written unchanged as the Issued date; publicationYear
					// takes its year, the part before the first "-".
					writer.writeEntity("publicationYear");
					// A value such as year-month-day yields just its year, and a value without "-"
					// is written whole.
					writer.writeText(fieldValues[0].split("-")[0]);
					writer.endEntity();
					writer.writeEntity("dates");
					writer.writeEntity("date");
					writer.writeAttribute("dateType", "Issued");
					writer.writeText(fieldValues[0]);
					writer.endEntity();
					writer.endEntity();
				}
			if(fieldName.equals("dc.language.iso")){
				writer.writeEntityWithText("language", fieldValues[0]);
			}
			// ISBN and ISSN each open their own relatedIdentifiers wrapper, so a record with both
			// gets two sibling wrappers.
			if(fieldName.equals("dc.identifier.isbn") && ( fieldValues != null )){
				writer.writeEntity("relatedIdentifiers");
				writer.writeEntity("relatedIdentifier");
				writer.writeAttribute("relatedIdentifierType", "ISBN");
				writer.writeAttribute("relationType", "IsPartOf");
				writer.writeText(fieldValues[0]);
				writer.endEntity();
				writer.endEntity();
			}
			if(fieldName.equals("dc.identifier.issn") && ( fieldValues != null )){
				writer.writeEntity("relatedIdentifiers");
				writer.writeEntity("relatedIdentifier");
				writer.writeAttribute("relatedIdentifierType", "ISSN");
				writer.writeAttribute("relationType", "IsPartOf");
				writer.writeText(fieldValues[0]);
				writer.endEntity();
				writer.endEntity();
			}
			if(fieldName.equals("dc.description.abstract")){
				writer.writeEntity("descriptions");
				writer.writeEntity("description");
				writer.writeAttribute("xml:lang", lang);
				writer.writeAttribute("descriptionType", "Abstract");
				writer.writeText(fieldValues[0]);
				writer.endEntity();
				writer.endEntity();
			}
		} catch (IOException e) {
			System.err.println("Failed writing XML entity for "+fieldName);
			e.printStackTrace(System.err);
		}

		
	}

	/**
	 * Closes the resource element opened by start(), then the writer and each stream in turn, from
	 * the top of the chain down to the file.
	 */
	public void end() {
		try {
			writer.endEntity(); // resource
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
