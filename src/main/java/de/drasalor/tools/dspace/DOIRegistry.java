/*
 * Registers DOIs with a DOI service over HTTP, using Basic authentication built from the shared
 * static doiUser and doiPw, which have to be set before any call. registerDOI first posts the
 * metadata XML. Only when the service answers 201 Created does it hand over to updateDOIUrl, which
 * posts the DOI and its target URL as a form. getDOIUrl looks a DOI up and returns the response
 * status line. Each method prints failures to standard error and returns null instead of throwing.
 */
package de.drasalor.tools.dspace;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public class DOIRegistry {

	static String apiURL = System.getProperty("doi.apiURL", "https://mds.datacite.org/");
	/**
	 * Credentials shared by every request; if left null, the header encodes the literal text
	 * "null:null".
	 */
	static public String doiUser = null;
	static public String doiPw = null;

	/**
	 * query the given DOI and return the response status line
	 */
	static String getDOIUrl(String doi) {

		String requestURL = apiURL + "doi/" + doi;

		HttpGet request = new HttpGet(requestURL);
		// The header is "Basic " plus Base64 of user:password, e.g. user "a" and password "b" give
		// "Basic YTpi".
		String auth = doiUser + ":" + doiPw;
		String authHeader = "Basic "
				+ DatatypeConverter.printBase64Binary(auth.getBytes(Charset
						.forName("ISO-8859-1")));
		request.setHeader("Authorization", authHeader);

		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response;
		int statusCode;
		try {
			response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			System.err.println(statusCode + " (OK: " + HttpStatus.SC_OK + ")");
			// Returns the status line text, e.g. "HTTP/1.1 200 OK", and never reads the body; an
			// exception leads to the null below.
			return response.getStatusLine().toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return null;
	}

	static String registerDOI(String metadataxml, String doi, String url) {

		String requestURL = apiURL + "metadata";

		HttpPost request = new HttpPost(requestURL);

		// set authorization header
		String auth = doiUser + ":" + doiPw;
		String authHeader = "Basic "
				+ DatatypeConverter.printBase64Binary(auth.getBytes(Charset
						.forName("UTF-8")));
		request.setHeader("Authorization", authHeader);

		try {
			request.setEntity(new StringEntity(metadataxml, "UTF-8"));
		} catch (Exception e) {
			System.err.println("Failed setting content for doi metadata upload ... "
					+ e.toString());
			return null;
		}

		// check response status message
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response;
		int statusCode = 0;
		try {
			response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();

			// Only 201 Created counts as success; any other status, 200 included, logs the status
			// and the metadata and stops before the DOI URL is set.
			if (statusCode != HttpStatus.SC_CREATED) {
				System.err.println("Failed uploading metadata: "
						+ response.getStatusLine().toString());
				System.err.println("Metadata: " + metadataxml);
				return null;
			}
		} catch (Exception e) {
			System.err.println("Failed uploading metadata: " + e.toString());
			return null;
		}
		
		// The DOI URL is set only after its metadata was accepted, and updateDOIUrl's result
		// becomes this method's result.
		return updateDOIUrl(doi, url);
	}

	static String updateDOIUrl(String doi, String url) {
		// now register doi
		String requestURL = apiURL + "doi";

		HttpPost request = new HttpPost(requestURL);

		// set authorization header
		String auth = doiUser + ":" + doiPw;
		String authHeader = "Basic "
				+ DatatypeConverter.printBase64Binary(auth.getBytes(Charset
						.forName("UTF-8")));
		request.setHeader("Authorization", authHeader);

		try {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("doi", doi));
			urlParameters.add(new BasicNameValuePair("url", url));
			// doi and url go out as an application/x-www-form-urlencoded body in UTF-8.
			request.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
		} catch (Exception e) {
			System.err.println("Failed setting content ... " + e.toString());
			return null;
		}

		// check response status message
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response;
		int statusCode = 0;
		try {
			response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			// On 201 Created the given url is echoed back as the success value; every other
			// outcome returns null.
			if (statusCode == HttpStatus.SC_CREATED)
				return url;
			
			System.err.println("Failed minting doi: "
					+ response.getStatusLine().toString());
		} catch (Exception e) {
			System.err.println("Failed minting doi: " + e.toString());
		}

		return null;
	}

}
