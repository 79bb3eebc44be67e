/*
 * Downloads one volume of the LNI proceedings from a web site into a local folder of PDFs plus a
 * metadata.csv. main reads the book number and target directory. importBook then fetches the
 * volume's overview page and parses it into one attribute map per article, copying the book-level
 * ISBN, title, editors and cover into each map. It adds the abstract from each article's detail
 * page, writes one CSV row per article and downloads each PDF and finally the cover image. Parsing
 * is plain string searching for fixed HTML markers, so what is found depends on the exact page
 * markup.
 */
package de.drasalor.tools.dspace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;

public class LNIImportTool {

	public static String toolname = "LNIImportTool";
	public static String toolversion = "1.0 (06.05.2017)";
	/**
	 * Root of the proceedings site, overridable with the lni.baseURL system property; page, PDF
	 * and cover URLs are built by appending paths that begin with "/".
	 */
	public static String baseURL = System.getProperty("lni.baseURL", "http://subs.emis.de/LNI");

	/**
	 * Target folder set by importBook and used by the CSV, PDF and cover writes that follow within
	 * the same call.
	 */
	File destinationDirectory;

	public static void main(String[] args) {

		System.out.println(toolname + " " + toolversion);

		try {
			// create Options object
			CommandLineParser parser = new DefaultParser();
			Options options = new Options();
			options.addOption("h", "help", false, "Show help.");
			options.addOption("b", "bookNum", true, "Number of LNI book");
			options.addOption("d", "dir", true,
					"Name of directory to write data to (default: the current directory)");

			CommandLine commandLine = parser.parse(options, args);

			if (commandLine.hasOption("h")) {
				// automatically generate the help statement
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Main", options);
				System.exit(0);
			}

			// -b is required; without it the tool prints a note and exits with status 0.
			if (!commandLine.hasOption('b')) {
				System.out.println("No book number specified using the -b option.");
				System.exit(0);
			}

			LNIImportTool lniImportToolInstance = new LNIImportTool();

			if (commandLine.hasOption('b')) {
				lniImportToolInstance.doWork(commandLine);
			}
		} catch (Exception e) {
			System.out.println("Failed running " + toolname);
			e.printStackTrace(System.out);
		}

	}

	public void doWork(CommandLine commandLine) throws IOException {

		String dirName = commandLine.getOptionValue('d', ".");
		// A non-numeric -b value throws NumberFormatException here, which main catches and
		// reports.
		int bookNum = Integer.parseInt(commandLine.getOptionValue('b'));

		importBook(bookNum, dirName);
	}

	public void importBook(int bookNum, String dirName) {

		destinationDirectory = new File(dirName);
		if (!destinationDirectory.exists()) {
			System.out.println("creating directory: " + dirName);
			try {
				destinationDirectory.mkdir();
			} catch (SecurityException e) {
				System.err.println("Failed creating directory " + dirName);
				e.printStackTrace(System.err);
				return;
			}
		}

		// Null means the overview page could not be loaded or an article entry could not be
		// parsed; nothing is written then.
		List<Map<String, String>> articles = loadAndParseBookPage(bookNum);
		if (articles == null) {
			System.err.println("Exiting ...");
			return;
		}

		// create csv file
		File csvFile = new File(destinationDirectory, "metadata.csv");
		String coverUrl = null;
		PrintWriter writer = null;
		try {
			System.out.println("create metadata file " + csvFile.getAbsolutePath());
			writer = new PrintWriter(csvFile, "UTF-8");
			// Column order here must match the field order of the println below; fields are
			// separated by semicolons, and name lists carry the "||" joins made by
			// formatAuthorNames.
			writer.println("authors;title;bookname;editors;pages;abstract;filename;isbn");
			for (Iterator<Map<String, String>> it = articles.iterator(); it
					.hasNext();) {
				Map<String, String> attrs = it.next();

				String authors = formatAuthorNames(attrs.get("authors"));
				String title = attrs.get("title");
				String abstractString = attrs.get("abstract");
				String pdfName = attrs.get("pdfName");
				String booktitle = attrs.get("booktitle");
				String isbn = attrs.get("isbn");
				String editors = formatAuthorNames(attrs.get("editors"));
				String pages = attrs.get("pages");
				// Title and abstract are wrapped in double quotes, while the other fields are
				// written as they are.
				writer.println(authors + ";" + "\"" + title 
						+ "\";" + booktitle
						+ ";" + editors + ";" + pages + ";\"" + abstractString + "\";"
						+ pdfName + ";" + isbn);

				// download pdf file
				String pdfUrl = attrs.get("pdfUrl");
				if (pdfUrl != null) {
					URL url = new URL(pdfUrl);
					File destinationFile = new File(destinationDirectory,
							pdfName);
					System.out.println("copying pdf file " + pdfName);
					FileUtils.copyURLToFile(url, destinationFile);
				}
				// Each article map carries the same book-level coverUrl, so keeping the last one
				// is enough; with no articles it stays null and no cover is fetched.
				coverUrl = attrs.get("coverUrl");
			}
		} catch (Exception e) {
			System.err.println("Failed writing meta data file");
			e.printStackTrace(System.err);
		} finally {
			if (writer != null) writer.close();
		}
		
		if (coverUrl != null) {
			try {
				URL url = new URL(coverUrl);
				// The saved name is the part after the last slash, e.g. .../img/b.jpg is saved as
				// cover-b.jpg.
				String tmps = coverUrl.substring(coverUrl.lastIndexOf("/")+1);
				File destinationFile = new File(destinationDirectory,
						"cover-" + tmps);
				System.out.println("copying cover file " + tmps);
				FileUtils.copyURLToFile(url, destinationFile);
			} catch (Exception e) {
				System.err.println("Failed copying cover image: " + e.getMessage());
			}
		}
	}

	/**
	 * load and parse content of book overview page of given book number
	 */
	public List<Map<String, String>> loadAndParseBookPage(int bookNum) {
		String requestURL = baseURL + "/Proceedings/Proceedings"
				+ bookNum + ".html";
		String pageContent = loadWebPage(requestURL);
		if (pageContent == null)
			return null;

		String tmps;
		String isbn;
		String editors;
		String coverUrl;
		String booktitle;
		int articleNum = 0;
		int pos = 0;

		Map<String, String> bookAttrs = new HashMap<String, String>();

		// find isbn
		pos = pageContent.indexOf("ISBN ");
		if (pos > 0) {
			int endPos = pageContent.indexOf("<BR>", pos);
			isbn = pageContent.substring(pos + 5, endPos);
			bookAttrs.put("isbn", isbn);
		}

		// find booktitle
		pos = pageContent.lastIndexOf("<H1>");
		if (pos > 0) {
			int endPos = pageContent.indexOf("</H1>", pos);
			if (pos > 0 && endPos > 0) {
				booktitle = pageContent.substring(pos + 4, endPos);
				bookAttrs.put("booktitle", booktitle);

				// find cover image URL
				pos = pageContent.indexOf("<IMG SRC=\"..", endPos);
				if (pos > 0) {
					endPos = pageContent.indexOf("\"", pos + 12);
					coverUrl = baseURL
							+ pageContent.substring(pos + 12, endPos);
					bookAttrs.put("coverUrl", coverUrl);
				}
			}
		}

		// find editors
		pos = pageContent.lastIndexOf("<H3>Editors</H3><B>");
		if (pos > 0) {
			int endPos = pageContent.indexOf("</B><P><HR>", pos);
			// +19 skips the editors heading, and the " (ed.)" markers are removed so that
			// formatAuthorNames later sees plain names.
			editors = pageContent.substring(pos + 19, endPos);
			editors = editors.replace(" (ed.)", "");
			bookAttrs.put("editors", editors);
		}

		List<Map<String, String>> articles = new ArrayList<Map<String, String>>();

		// find metadata of articles in current volume
		pos = pageContent.indexOf("<h4 class=\"articles\"");
		if (pos > 0) {
			// +20 is the length of <h4 class="articles", so the article search starts after that
			// marker.
			pos += 20;

			// Each pass handles one <LI> entry; the loop ends once indexOf finds no further <LI>
			// and gives -1.
			while (pos > 0) {

				// create new map of attributes for current article
				Map<String, String> attrs = new HashMap<String, String>();
				// The map joins the list before it is filled, and any parse error below returns
				// null for the whole book, dropping every article.
				articles.add(attrs);
				attrs.putAll(bookAttrs);

				pos = pageContent.indexOf("<LI>", pos);
				int endPos = pageContent.indexOf("pdf\">Full Text</A>", pos);
				if (endPos < 1) {
					System.err
							.println("Error: did not find end of article data "
									+ pageContent);
					return null;
				}
				int tmpPos;
				// The entry text runs from after <LI> to the end of the "pdf" before the Full Text
				// link, so the PDF file name lies inside it.
				tmps = pageContent.substring(pos + 4, endPos + 3);

				// find author list
				tmpPos = tmps.indexOf("<BR>");
				if (tmpPos < 1) {
					System.err.println("Error: did not find end of author list "
							+ tmps);
					return null;
				}
				String authors = tmps.substring(0, tmpPos);
				attrs.put("authors", authors);

				// find title
				tmpPos = tmps.indexOf("<I>");
				endPos = tmps.indexOf("</I>");
				if (tmpPos < 0) {
					System.err.println("Error: did not find start of title "
							+ tmps);
					return null;
				}
				if (endPos < 0) {
					System.err.println("Error: did not find end of title "
							+ tmps);
					return null;
				}
				String title = tmps.substring(tmpPos + 3, endPos);
				attrs.put("title", title);

				// find pages
				tmpPos = tmps.indexOf("<BR>Pages: ");
				if (tmpPos > 0) {
					endPos = tmps.indexOf("...", tmpPos);
					// +11 skips "<BR>Pages: "; the value is the text up to the next "...", and it
					// is left out when there is no pages line.
					String pages = tmps.substring(tmpPos + 11, endPos);
					attrs.put("pages", pages);
				}

				// find article number
				tmpPos = tmps.indexOf("Proceedings" + bookNum + "/article");
				if (tmpPos > 0) {
					// Takes the text between "article" and ".html", e.g.
					// Proceedings270/article12.html gives "12". articleNum keeps the last parsed
					// value across entries, but below it is used only when this entry's map has an
					// article key.
					tmpPos = tmps.indexOf("article", tmpPos);
					endPos = tmps.indexOf(".html", tmpPos);
					String articleNumString = tmps.substring(tmpPos + 7, endPos);
					attrs.put("article", articleNumString);
					articleNum = Integer.parseInt(articleNumString);
				} else {
					System.err
							.println("Error: did not find article number "
									+ tmps);
				}

				// find pdf name
				tmpPos = tmps.indexOf(".pdf", endPos);
				if (tmpPos > 0) {
					// Keeps at most the three characters before ".pdf" and strips everything up to
					// a slash, e.g. ".../270/12.pdf" gives "/12" and then "12".
					String pdfName = tmps.substring(tmpPos - 3, tmpPos);
					while (pdfName.indexOf("/") >= 0) {
						pdfName = pdfName.substring(1, pdfName.length());
					}
					attrs.put("pdfName", pdfName + ".pdf");
					attrs.put("pdfUrl",
							baseURL + "/Proceedings/Proceedings"
									+ bookNum + "/" + pdfName + ".pdf");
				} else {
					System.err
							.println("Error: did not find pdf reference " + tmps);
				}

				// load detail page of this article, if its number was found
				Map<String, String> newAttrs = null;
				if (attrs.containsKey("article"))
					newAttrs = loadAndParseDetailPage(bookNum, articleNum);
				if (newAttrs != null)
					attrs.putAll(newAttrs);

				// Searching from pos + 4 moves past the current <LI>, so the next entry is found.
				pos = pageContent.indexOf("<LI>", pos + 4);
			}

			return articles;
		}

		return articles;
	}

	/**
	 * load and parse information of given article detail page
	 */
	public Map<String, String> loadAndParseDetailPage(int bookNum,
			int articleNum) {
		String requestURL = baseURL + "/Proceedings/Proceedings"
				+ bookNum + "/article" + articleNum + ".html";
		String pageContent = loadWebPage(requestURL);
		if (pageContent == null)
			return null;

		Map<String, String> attrs = new HashMap<String, String>();

		int pos;

		// parse abstract
		pos = pageContent.indexOf("<h4>Abstract</h4><br><div><p>");
		if (pos > 0) {
			// +29 is the length of the abstract marker; the abstract is the HTML between it and
			// the next </p></div>.
			pos += 29;
			int endPos = pageContent.indexOf("</p></div>", pos);
			String abstractString = pageContent.substring(pos, endPos);
			attrs.put("abstract", abstractString);
		} else {
			System.err
					.println("Error: did not find abstract for article "
							+ articleNum);
		}

		// Without an abstract marker the map comes back empty, and the article keeps its other
		// attributes.
		return attrs;
	}

	public Map<String, String> parseDetailPage(String pageContent) {

		Map<String, String> attrs = new HashMap<String, String>();

		return attrs;
	}

	protected String loadWebPage(String urlString) {
		System.out.println("load web page from " + urlString);
		HttpGet request = new HttpGet(urlString);

		// check response status message
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response;
		int statusCode = 0;
		try {
			response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 gives null without logging, which is the same result
			// callers get for a network error.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}

			return IOUtils.toString(response.getEntity().getContent(),
					Charset.forName("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Turns a comma-separated list of "First Last" names into "Last, First" form, splitting each
	 * name at its last space, e.g. "Ada M Lovelace, Alan Turing" gives "Lovelace, Ada M||Turing, Alan".
	 * The names are joined with "||", the separator of multiple values that MetaDataTool splits on.
	 * Names without a space are dropped, and a missing list gives an empty string.
	 */
	protected String formatAuthorNames(String tmps) {
		if (tmps == null) return "";
		StringBuffer result = new StringBuffer("");
		String[] authors = tmps.split(",");
		for (int i = 0; i < authors.length; i++) {
			String author = authors[i].trim();
			int pos = author.lastIndexOf(" ");
			if (pos > 0) {
				if (result.length() > 0) result.append("||");
				String firstname = author.substring(0, pos);
				String lastname = author.substring(pos + 1);
				result.append(lastname).append(", ").append(firstname);
			}
		}
		
		return result.toString();
	}
}
