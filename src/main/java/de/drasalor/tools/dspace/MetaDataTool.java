/*
 * Reads a metadata spreadsheet (CSV, XLS or XLSX) into one map per data row, keyed by column name,
 * with each cell split into a String array. It then either builds a Simple Archive Format tree or
 * writes DataCite XML files and registers DOIs. main parses the options, stores the DOI
 * credentials in static fields of DOIRegistry, and hands the CommandLine to doWork, which picks
 * the command. readMetadataFile must run first, because it fills columnCount, columnNames,
 * rowCount and rowMaps, which the regdoi loop and generateSAF then read. Output goes into a
 * directory beside the input file, and the test flag suppresses most writing.
 */
package de.drasalor.tools.dspace;

import com.csvreader.CsvReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Main class for creating Simple Archive Format directories and registering DOIs from a metadata spreadsheet
 */
public class MetaDataTool {
	public static String version = "1.3 (18.06.2017)";

	/**
	 * Exits with status 0 on -h or when -f is missing. Any exception is printed as a stack trace
	 * rather than ending with a non-zero status, and that includes a ParseException from
	 * DefaultParser for an unknown option.
	 */
	public static void main(String[] args) {
		System.out.println("MetaDataTool "+version);
		try {
			CommandLineParser parser = new DefaultParser();
			Options options = new Options();
			options.addOption("h", "help",false, "Show help.");
			options.addOption("c", "cmd", true, "Command to execute - currently supported: gensaf, regdoi");
			options.addOption("f", "file", true, "Filename with path of the input spreadsheet (in CSV or XLS(X) format. This must be in the same directory as the content files (for gensaf)");
			options.addOption("t", "test", false, "Do a test run - e.g. do not contact remote servers or write files");
			options.addOption("v", "verbose", false, "Verbose output");
			options.addOption(null,"doiUser", true, "User name for DOI API");
			options.addOption(null,"doiPw", true, "Password for DOI API");
			CommandLine commandLine = parser.parse(options, args);
			
			if (commandLine.hasOption("h")) {
			    HelpFormatter formatter = new HelpFormatter();
			    formatter.printHelp( "Main", options );
			    System.exit(0);
			}

			if (!commandLine.hasOption('f')) {
			    System.out.println("No input file for metadata specified using the -f option.");
			    System.exit(0);
			}
			
			// The credentials live in static fields on DOIRegistry, so they must be set before
			// doWork reaches registerDOI.
			if (commandLine.hasOption("doiUser")) {
				DOIRegistry.doiUser = commandLine.getOptionValue("doiUser");
			}

			if (commandLine.hasOption("doiPw")) {
				DOIRegistry.doiPw=commandLine.getOptionValue("doiPw");
			}

			MetaDataTool metadataToolInstance = new MetaDataTool();
			if (commandLine.hasOption('f')) {
				metadataToolInstance.doWork(commandLine);
			}
		} catch (Exception e) {
			System.out.println("Failed running MetaDataTool");
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * This shared state is filled by readCSV or readXLS and read later by processRow, generateSAF
	 * and the regdoi loop. columnNames[j] is the key for column j in every row map.
	 */
	private String cmd = "";
	private Boolean testRun = false;
	private Boolean verbose = false;

	private int columnCount = 0;
	private String[] columnNames;
	
	private int rowCount = 0;
	/**
	 * Holds one map per data row, with the header row excluded and index 0 being the first data
	 * row. Each value is the String array built by processRow.
	 */
	private Map[] rowMaps;

	private final String safDirName = "SimpleArchiveFormat";
	private final String dataciteDirName = "DataCite";

	/**
	 * Main processing entry point - starting point of actual processing
	 * @param commandLine contains all the command line parameters
	 * @throws IOException
	 */
	public void doWork(CommandLine commandLine) throws IOException {
		// Without -c the command is empty, which falls through to the default branch and exits.
		cmd = commandLine.getOptionValue('c', "");
		String metadataFileNameFull = commandLine.getOptionValue('f');
		if (commandLine.hasOption('t')) {
			testRun = true;
			System.out.println("Test option has been set - do a dry run without connecting remote servers or writing files.");
		}
		if (commandLine.hasOption('v')) {
			verbose = true;
			System.out.println("Verbose output has been switched on.");
		}
		
		// Canonicalising first makes getParent non-null even for a bare relative name such as
		// meta.csv, so the output directories land beside the input file.
		File file = new File(metadataFileNameFull);
		metadataFileNameFull = file.getCanonicalPath();
		file = new File(metadataFileNameFull);
		File metadataFileDirectory = new File(file.getParent());
		switch(cmd) {
		case "regdoi":
			if (verbose) System.out.println("cmd = regdoi");
			readMetadataFile(file);
			File dataciteDirectory = createDataCiteDir(metadataFileDirectory);
			for (int i=0; i<rowCount; i++) {
				Map<String,String[]> metadata = rowMaps[i];
				String[] dois = metadata.get("dc.identifier.doi");
				if (dois!=null&&dois.length>=1) {
					if (dois[0].startsWith("10.18420")) {
						if (testRun) {
							// In test runs the prefix is replaced and the suffix from the slash
							// onward is kept, so 10.18420/abc becomes 10.5072/abc. The array
							// inside rowMaps is changed in place, so the XML written next carries
							// the test DOI too.
							int pos = dois[0].indexOf("/");
							dois[0]="10.5072"+dois[0].substring(pos, dois[0].length());
						}
						String[] urls = metadata.get("dc.identifier.uri"); 
						if (urls!=null&&urls.length>=1) {
							System.out.println("Trying to register DOI "+dois[0]+" as "+urls[0]);
							// The XML is written to disk and then read back as UTF-8, which leaves
							// a datacite_i.xml file per 0-based row index i.
							generateDataCiteMetaDataFile(dataciteDirectory,"datacite_"+Integer.toString(i)+".xml", metadata);
							String metadataxml = FileUtils.readFileToString(new File(dataciteDirectory,"datacite_"+Integer.toString(i)+".xml"), "UTF-8");
							DOIRegistry.registerDOI(metadataxml, dois[0], urls[0]);
						}
					}
				}
			}
			// The JVM exits once every row has been tried, so regdoi never returns to main.
			System.exit(0);
			break;
		case "gensaf":
			if (verbose) System.out.println("cmd = gensaf");
			readMetadataFile(file);
			File safDirectory = createSimpleArchiveFormatDir(metadataFileDirectory);
			for (int i=0; i<rowCount; i++) {
				// Item numbers are 1-based, so row index 0 becomes the directory item_1.
				generateSAF(i+1, rowMaps[i], safDirectory, metadataFileDirectory);
			}
			break;
		default:
			System.out.println("Unkown command "+cmd+".");
			System.exit(0);
		}
	}
	
	/**
	 * Depending on the extension of the input file, this calls the respective specialized reader.
	 * This uses meta information and writes it to local member variables (columns, rows, etc.)
	 * @param file as input
	 */
	private void readMetadataFile(File file) {
		String metadataFileName = file.getName();
		String extension = "csv";
		// Requiring pos>0 keeps names with no dot, or only a leading dot such as .csv, on the csv
		// default. For example, Data.XLSX gives xlsx.
		int pos = metadataFileName.lastIndexOf(".");
		if (pos>0) {
			extension = metadataFileName.substring(pos+1).toLowerCase();
		}
		try {
			 switch (extension) {
	         case "csv" :
	        	 readCSV(file);
	        	 break;
	         case "xls" :
	        	 readXLS(file);
	        	 break;
	         case "xlsx" :
	        	 readXLS(file);
	        	 break;
	         default :
	     		System.out.println("Unknown file extension '"+extension+"' for metadata file.");
		 		System.exit(0);
			}
		} catch (Exception e) {
			System.out.println("Failed reading metadata file " + metadataFileName);
			e.printStackTrace(System.out);
			System.exit(0);
		}
	}
	
	/**
	 * Reads a CSV file
	 * @param file
	 * @throws IOException
	 */
	private void readCSV(File file) throws IOException {
		if (verbose) System.out.println("Reading CSV metadata file from "+file);
		Charset charsetOfFile = detectCharsetOfFile(file);
		InputStream csvStream = new FileInputStream(file);
		CsvReader inputCSV = new CsvReader(csvStream, charsetOfFile);
		// The reader starts with its comma delimiter. If the header yields fewer than two columns,
		// the file is reopened and parsed with semicolons, so a real one-column comma file is also
		// re-read this way.
		inputCSV.readHeaders();
		if (inputCSV.getHeaderCount()<2) {
			if (verbose) System.out.println("Failed reading CSV file with , delimiter, trying ; instead");
			inputCSV.close();
			csvStream = new FileInputStream(file);
			inputCSV = new CsvReader(csvStream,';', charsetOfFile);
			inputCSV.readHeaders();
		}
		columnCount = inputCSV.getHeaderCount();
		if (verbose) System.out.println("Column count of CSV file is "+columnCount);
		columnNames = new String[columnCount];
		for (int i=0; i<columnCount; i++) {
			String tmps = inputCSV.getHeader(i);
			// A trailing [] is dropped from a header, so dc.subject[] and dc.subject produce the
			// same key.
			if (tmps.endsWith("[]")) {
				tmps = tmps.substring(0,  tmps.length()-2);
			}
			columnNames[i] = tmps;
		}
		
		int rowNumber = 0;
		// Rows are collected in a map keyed by Integer row number, then copied into an array once
		// the count is known.
		Map tmpRows = new HashMap();
		while (inputCSV.readRecord()) {
			String[] rowContent = inputCSV.getValues();
			Map rowMap = processRow(rowNumber, rowContent);
			tmpRows.put(rowNumber, rowMap);
			rowNumber++;
		}
		rowCount = rowNumber;
		rowMaps =  new HashMap[rowCount];

		for (int i=0; i<rowCount; i++) {
			rowMaps[i]=(Map) tmpRows.get(i);
		}

		inputCSV.close();		
	}
	
	/**
	 * Reading meta data information from Excel file. 
	 * @param file
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	public void readXLS(File file) throws IOException, InvalidFormatException {
		if (verbose) System.out.println("Reading XLS metadata file from "+file);
	    // WorkbookFactory detects the format itself, which is why xls and xlsx share this reader.
	    Workbook workbook = WorkbookFactory.create(file);
	    Sheet sheet = workbook.getSheetAt(0); //Get first sheet from the workbook
	    Row row = sheet.getRow(0);
	    // getLastCellNum is one past the last cell index. The loop below cuts columnCount at the
	    // first missing header cell, so any columns after a gap are ignored.
	    columnCount = row.getLastCellNum();
	    columnNames = new String[columnCount];
	    for (int i=0; i<columnCount; i++) {
	    	if (row.getCell(i)==null) {
	    		columnCount=i;
	    		break;
	    	} else {
	    		String tmps = row.getCell(i).toString();
	    		if (tmps.endsWith("[]")) {
	    			tmps = tmps.substring(0,  tmps.length()-2);
	    		}
	    		columnNames[i] = tmps;
	    	}
	    }
		if (verbose) System.out.println("Column count of XLS file is "+columnCount);
	    // getLastRowNum is the 0-based index of the last row, which equals the number of rows
	    // below the header at row 0. Data row r is stored in rowMaps[r-1].
	    rowCount = sheet.getLastRowNum();
	    rowMaps = new HashMap[rowCount];
	    for (int rowNumber = 1; rowNumber <= rowCount; rowNumber++) {
	        row = sheet.getRow(rowNumber);
	        if (row==null) {
	        	// A row that holds no cells at all ends the data, like a row without a first cell.
	        	rowCount = rowNumber-1;
	        	break;
	        }
	        String[] rowContent = new String[columnCount];
	        for (int i=0; i<columnCount; i++) {
	        	Cell c = row.getCell(i);
	        	if (c==null) {
	        		rowContent[i] = "";
	        		// Lowering rowCount here ends the outer loop after this row. The row is still
	        		// stored, but at index rowCount, so it is never read.
	        		if (i==0 && row.getCell(1)==null) {
	        			rowCount = rowNumber-1;
	        		}
	        	} else {
	        		rowContent[i] = c.toString();
	        		if (c.getCellType()==Cell.CELL_TYPE_NUMERIC) {
	        			// If the conversion throws, POI's toString text from above is kept.
	        			try {
	        				double cvalue = c.getNumericCellValue();
	        				// Numeric cells lose any fractional part, e.g. 2017.0 becomes "2017"
	        				// instead of POI's "2017.0". Date cells are written as yyyy-MM-dd.
	        				if (DateUtil.isCellDateFormatted(c)) {
	        					rowContent[i] = new SimpleDateFormat("yyyy-MM-dd").format(c.getDateCellValue());
	        				} else {
	        					rowContent[i] = Long.toString((long) cvalue);
	        				}
	        			} catch (Exception e) {
	        				
	        			}
	        		}
	        		if (i==0) {
	        			// A first cell that is blank after trimming, such as a single space, ends
	        			// the data in the same way.
	        			if (rowContent[i].trim().length()<1) {
	        				rowCount=rowNumber-1;
	        			}
	        		}
	        	}
	        }
	        Map rowMap = processRow(rowNumber, rowContent);
	        rowMaps[rowNumber-1] = rowMap;
	    }
		if (verbose) System.out.println("Row count of XLS file is "+rowCount);
	    workbook.close();
	}

	/**
	 * Feeds the file to the detector in 4096-byte chunks until it reports done or the file ends. A
	 * null result falls back to UTF-8, and an unsupported name makes Charset.forName throw to the
	 * caller.
	 */
	public static Charset detectCharsetOfFile (File file) throws IOException {
	    UniversalDetector detector = new UniversalDetector(null);
        byte[] buf = new byte[4096];

        FileInputStream fis = new FileInputStream(file);
        int nread;
        while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
          detector.handleData(buf, 0, nread);
        }
        detector.dataEnd();
        fis.close();

        String charset = detector.getDetectedCharset();
        if (charset == null) {
        	charset = "UTF-8";
        	System.out.println("Did not properly detect the charset of file. Setting to UTF-8 as a fallback.");
        }

        Charset detectedCharset = Charset.forName(charset);
        System.out.println("Detected input CSV as: "+detectedCharset.displayName());
        return detectedCharset;
	}
	
	/**
	 * Every field splits on ||. Contributor fields also split on semicolons, and subject fields
	 * split on semicolons or commas, with the whitespace that follows removed. For example, the
	 * subject text "a, b;c||d" gives [a, b, c, d].
	 */
	private String separatorRegexDefault      = "\\|\\|";
	private String separatorRegexContributor  = "\\|\\||;\\s*";
	private String separatorRegexSubject      = "\\|\\||;\\s*|,\\s*";
	
	/**
	 * Empty cells produce no key at all, so a later get returns null rather than an empty array,
	 * and the callers test for null.
	 */
	private Map processRow(int rowNumber, String[] rowContent) {
		Map result = new HashMap();
		// The two bounds let a CSV record shorter or longer than the header through: missing
		// trailing fields are simply absent and extra ones are ignored.
		for (int j=0; j<columnCount&&j<rowContent.length; j++) {
			String fieldValue = rowContent[j];
			if (fieldValue.length()==0) continue;
			String fieldName = columnNames[j];
			
			// Dates that come through as decimal text, such as 2017.0, lose the trailing .0.
			if (fieldName.startsWith("dc.date")&&fieldValue.endsWith(".0")) {
				fieldValue = fieldValue.substring(0, fieldValue.length()-2);
			}
			
			if (fieldName.startsWith("dc.title")) {
				// Line breaks and tabs become spaces. Pairs of spaces are then collapsed in a
				// single pass, so three spaces become two.
				fieldValue = fieldValue.replaceAll("(\\r|\\n|\\t)", " ");
				fieldValue = fieldValue.replaceAll("  ", " ");
			}
			
			String separatorRegex = separatorRegexDefault;
			if (fieldName.startsWith("dc.contributor")) separatorRegex = separatorRegexContributor;
			if (fieldName.startsWith("dc.subject"))     separatorRegex = separatorRegexSubject;
			// String.split drops trailing empty strings, so "a||" gives [a].
			String[] fieldValues = fieldValue.split(separatorRegex);
			result.put(fieldName, fieldValues);
		}
		return result;
	}

    /**
     * Replaces any existing SimpleArchiveFormat directory beside the input with an empty one. In
     * test runs there is neither a delete nor a mkdir, yet the File is still returned. It returns
     * null only if an exception escapes.
     */
    private File createSimpleArchiveFormatDir(File metadataFileDirectory) {
    	try {
    		File newDirectory = new File((metadataFileDirectory.getCanonicalPath())+"/"+safDirName);
    		
	    	if (newDirectory.exists()) {
	    		try {
	    			if (!testRun) FileUtils.deleteDirectory(newDirectory);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	if (!testRun) newDirectory.mkdir();
    		System.out.println("Output directory is: "+newDirectory.getCanonicalPath());
    	    return newDirectory;
    	}
    	catch(Exception e){
    	   System.err.println("Failed creating simple archive format dir: "+e.toString());
    	}
    	return null;
    }
    
    /**
     * Works like the SAF directory setup, except that mkdir always runs. If the directory
     * survives, as in a test run, mkdir just returns false.
     */
    private File createDataCiteDir(File metadataFileDirectory) {
    	try {
    		File newDirectory = new File((metadataFileDirectory.getCanonicalPath())+"/"+dataciteDirName);
    		
	    	if (newDirectory.exists()) {
	    		try {
	    			if (!testRun) FileUtils.deleteDirectory(newDirectory);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	// Test runs keep earlier output but still need the directory, as the DataCite files
	    	// are written in test runs too.
	    	newDirectory.mkdir();
    		System.out.println("Output directory is: "+newDirectory.getCanonicalPath());
    	    return newDirectory;
    	}
    	catch(Exception e){
    	   System.err.println("Failed creating data cite dir: "+e.toString());
    	}
    	return null;
    }
    
    /**
     * Writes the directory item_N with dublin_core.xml, a contents list and one
     * metadata_<schema>.xml per non-dc schema. In test runs every writer stays null, so only the
     * file names are processed and printed.
     */
    private void generateSAF(int itemNumber, Map metadata, File safDirectory, File metadataFileDirectory) {
    	if (verbose) System.out.println("Generating SAF directory for item "+itemNumber);
    	// items without a title are skipped
		String[] titleValues = (String[]) metadata.get("dc.title");
		if (titleValues==null) {
			return;
		}
		if (titleValues.length<1) {
			return;
		}
		if (titleValues[0].length()<1) {
			return;
		}
    	// The leading slash does no harm, because File(parent, child) resolves the child under
    	// safDirectory.
    	File newDirectory = new File(safDirectory, "/item_"+itemNumber);
    	if (!testRun) newDirectory.mkdir();
    	String currentItemDirectory = newDirectory.getAbsolutePath();
    	
    	File dcFileName = new File(currentItemDirectory, "dublin_core.xml");
    	File contentsFile = new File(currentItemDirectory, "contents");
    	// generate the dublin_core.xml files
        try {
    		BufferedWriter contentsWriter = null; 

    		if (!testRun) contentsWriter = new BufferedWriter(new FileWriter(contentsFile));
        	OutputXMLDublinCore xmlWriter=null;
        	if (!testRun) {
	        	xmlWriter = new OutputXMLDublinCore(dcFileName);
	    		xmlWriter.start();
        	}
        	
        	// walk through all metadata fields of the item
    		Map<String,OutputXMLDublinCore> nonDCWriters = new HashMap<String,OutputXMLDublinCore>();
        	// Columns are walked in spreadsheet order, so the XML elements follow the column order
        	// of the input.
        	for (int j=0; j<columnCount; j++) {
        		String fieldName = columnNames[j];
        		String[] fieldValues = (String[]) metadata.get(fieldName);
        		if (fieldValues==null) continue;
        		if (fieldValues.length<1)   continue;
        		if (fieldValues[0].length()<1) continue;
        		// Any column whose name contains "filename" lists files to copy rather than
        		// metadata values.
        		if (fieldName.contains("filename")) {
        			safProcessMetaDataFile(contentsWriter, currentItemDirectory, fieldValues, metadataFileDirectory);
        		} else {
        			// The schema is the text before the first dot; for example, local.note goes to
        			// metadata_local.xml. Names without a dot are ignored.
        			String[] dublinPieces = fieldName.split("\\.");
        			if (dublinPieces.length>=2) {
        				String schema = dublinPieces[0];
        				if (schema.contentEquals("dc")) {
		        			safProcessMetaDataField(fieldName, fieldValues, xmlWriter);
		        		} else {
		        			// Schema writers are created lazily, once per schema for each item,
		        			// and only outside test runs. This leaves get returning null in test
		        			// runs, which safProcessMetaDataField tolerates.
		        			if (!nonDCWriters.containsKey(schema)) {
		        				if (!testRun) {
			        				OutputXMLDublinCore schemaWriter = new OutputXMLDublinCore(new File(currentItemDirectory,"metadata_"+schema+".xml"), schema);
			        				schemaWriter.start();
			        				nonDCWriters.put(schema, schemaWriter);
		        				}
		        			}
		        			safProcessMetaDataField(fieldName, fieldValues, nonDCWriters.get(schema));
		        		}
        			}
	    		}
        	}	    	
        	
    		// The dc writer and every schema writer are finished only after all columns have been
    		// processed.
    		if (contentsWriter!=null) contentsWriter.close();
    		if (xmlWriter!=null) xmlWriter.end();
    		for (String key : nonDCWriters.keySet()) {
    			nonDCWriters.get(key).end();
    		}
        } 
        catch (Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Process a single metadata field belonging to the current item
     * @param fieldName name of the metadata field
     * @param fieldValues values of the metadata field
     * @param xmlWriter Writer instance to store the generated xml file
     */
    private void safProcessMetaDataField(String fieldName, String[] fieldValues, OutputXMLDublinCore xmlWriter) {
    	// Values that are blank after trimming are skipped, and every other value becomes one
    	// element. A null writer turns this into a no-op, as happens in test runs.
    	for (int valueNum=0; valueNum<fieldValues.length; valueNum++) {
    		if (fieldValues[valueNum].trim().length()>0) {
    			String tmps = fieldValues[valueNum].trim();
    			String affiliation = null;
    			// For author values, the text after the second comma is taken as the affiliation.
    			// "Doe, Jane, Univ X" writes the author "Doe, Jane" plus an extra dc.contributor
    			// "Univ X", while a value with a single comma stays whole.
    			if (fieldName.startsWith("dc.contributor.author")) {
    				int pos = tmps.indexOf(",");
    				if (pos>0) {
    					pos = tmps.indexOf(",", pos+1);
    					if (pos>0) {
    						affiliation = tmps.substring(pos+1, tmps.length()).trim();
    						tmps = tmps.substring(0,pos).trim();
    					}
    				}
    			}
    			if (xmlWriter!=null) xmlWriter.writeOneDC(fieldName, tmps);
    			if (affiliation!=null&&xmlWriter!=null) {
    				xmlWriter.writeOneDC("dc.contributor", affiliation);
    			}
    		}
    	}
    }
    
    /**
     * Process a file reference. The referenced files are copied into the item directory and listed in the contents file.
     * @param contentsWriter writer for the contents file of the item
     * @param itemDirectory directory path for the new item being generated
     * @param files list of file names referenced by the metadata field
     * @param metadataFileDirectory directory containing the input files
     */
    private void safProcessMetaDataFile(BufferedWriter contentsWriter, String itemDirectory, String[] files, File metadataFileDirectory) {
    	// Each name is resolved against the input file's directory. copyFileToDirectory puts the
    	// file directly into the item directory, so contents lists only the last path segment; for
    	// example, scans\p1.pdf is listed as p1.pdf.
    	for (int j=0; j<files.length; j++) {
    		String currentFile = files[j].trim();
    		try {
        		if (verbose) System.out.println("Processing file "+currentFile);
    			if (!testRun) FileUtils.copyFileToDirectory(new File(metadataFileDirectory, currentFile), new File(itemDirectory));
    			String tmps = currentFile;
    			// The backslash is checked first, so a name containing both separators is split on
    			// backslashes only.
    			if (tmps.contains("\\")) {
    				String[] pathSegments = tmps.split("\\\\");
    				tmps = pathSegments[pathSegments.length-1];
    			} else {
        			if (tmps.contains("/")) {
        				String[] pathSegments = tmps.split("/");
        				tmps = pathSegments[pathSegments.length-1];
        			}    				    				
    			}
    			if (contentsWriter!=null) {
    				contentsWriter.append(tmps);
    				contentsWriter.newLine();
    			}
    		} catch (FileNotFoundException fnf) {
        		System.out.println("There is no file named "+currentFile+" in "+metadataFileDirectory.getPath()+" while making "+ itemDirectory);
    		} catch (IOException e) {
        		e.printStackTrace();				
			}
    	}    	
    }

    /**
     * Writes the fields in a fixed order, whatever the column order. Title, subject and abstract
     * get the first dc.language.iso value as their language, and the title call also receives the
     * whole row map.
     */
    private void generateDataCiteMetaDataFile(File dataciteDirectory, String filename, Map<String,String[]> metaData) {
		String lang = metaData.get("dc.language.iso")[0];
    	OutputXMLDataCite xmlWriter = new OutputXMLDataCite(new File(dataciteDirectory, filename));
		xmlWriter.start();
		xmlWriter.writeField("dc.identifier.doi", metaData.get("dc.identifier.doi"));
		xmlWriter.writeField("dc.type", metaData.get("dc.type"));
		xmlWriter.writeField("dc.contributor.author", metaData.get("dc.contributor.author"));
		xmlWriter.writeField("dc.title", metaData.get("dc.title"), lang, metaData);
		xmlWriter.writeField("dc.publisher", metaData.get("dc.publisher"));
		xmlWriter.writeField("dc.subject", metaData.get("dc.subject"), lang);
		xmlWriter.writeField("dc.date.issued", metaData.get("dc.date.issued"));
		xmlWriter.writeField("dc.language.iso", metaData.get("dc.language.iso"));
		xmlWriter.writeField("dc.identifier.isbn", metaData.get("dc.identifier.isbn"));
		xmlWriter.writeField("dc.identifier.issn", metaData.get("dc.identifier.issn"));
		xmlWriter.writeField("dc.relation.ispartof", metaData.get("dc.relation.ispartof"));
		xmlWriter.writeField("dc.description.abstract", metaData.get("dc.description.abstract"), lang);
		xmlWriter.end();
    }

    
}
