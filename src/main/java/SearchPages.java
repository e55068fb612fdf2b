import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

// This class will do the actual searching for matching text

class SearchPages extends Thread {
	// Top level searches are used to find FRAME and HREF tags on the top level pages
	// and then search the next level
	final byte FIND_TOP_LEVEL_PAGES = 0;
	final byte SEARCH_TOP_LEVEL_PAGES = 1;
	final byte SEARCH_OTHER_PAGES = 2;
	String hostName;
	HomePageSearch app;
	String textToFind;
	int maxPages; // Maximum number of pages to search
	int hitsFound = 0;
	static final byte URLCOUNT = 2;
	boolean pageOpened = false;
	boolean proxyDetected = false;
	// Several candidate index pages are tried and the first one to open will be used.
	// Links parsed are put in a Vector, rather than searching them as they are found
	int topLevelSearch; // The current top level search
	Vector topLevelPages; // Pages linked from the index page
	Vector nextLevelPages; // Pages linked from the top level pages
	

	SearchPages(HomePageSearch app, String hostName, String textToFind, int maxPages) {
		this.app = app;
		this.hostName = hostName;
		this.textToFind = textToFind;
		this.maxPages = maxPages;
	}
	

	// The 'main' method invoked when this thread gets started
	public void run() {
		topLevelSearch = FIND_TOP_LEVEL_PAGES;
		topLevelPages = new Vector();
		nextLevelPages = new Vector();
		// This must come before startSearch, because the candidate URLs and every later link
		// depend on proxyDetected.
		proxyDetected = detectProxyServer();
		startSearch();
		app.enableButtons();
		app.abort.disable();
		if (hitsFound == 0 && pageOpened)
			app.statusArea.setText("No matches found");
		else if (hitsFound == 1)
			app.statusArea.setText(hitsFound + " match found");
		else if (pageOpened)
			app.statusArea.setText(hitsFound + " matches found");
	}
	

	// First method called to check whether a proxy server maybe used for the access
	final boolean detectProxyServer() {
		// Try to open the sites index page. Failure is taken to mean a proxy is being used
		URL url = null;
		String page = "";
		if (app.server == null) {
			if (app.indexName == null)
				page = "http://www." + hostName + ".demon.co.uk/index.html";
			else page = "http://www." + hostName + ".demon.co.uk/" + app.indexName;
		} else 
			if (app.indexName == null)
				page = app.server + "index.html";
			else page = app.server + app.indexName;	
		try {
			url = new URL(page);
			new DataInputStream(url.openStream()).close();
		} catch (Exception e) {
			// Any failure, including a malformed URL, is treated as a proxy.
			return true;
		} 
		return false;
	} 
	

	// Start looking for the domain record
	final void startSearch() {
		DataInputStream in = null;
		String URLs[] = new String[URLCOUNT];
		String page = "";
		URLs[0] = "";
		URLs[1] = "";
		// Specify the URL to open. First time around assume the index page has a demon domain
		// in the form www.<companyname>.demon.co.uk. If this is not the case then the server name should be
		// supplied as an argument to the program.
		// After that try index.htm
		if (app.server == null) {
			if (app.indexName == null) {
				URLs[0] = "http://www." + hostName + ".demon.co.uk/index.html";
				URLs[1] = "http://www." + hostName + ".demon.co.uk/index.htm";
			} else {
				URLs[0] = "http://www." + hostName + ".demon.co.uk/" + app.indexName;
				// With a named index page there is only one candidate; the empty second entry
				// cannot form a URL, and the catch below skips it.
				URLs[1] = "";
			}
		} else 
			if (app.indexName == null) {
				URLs[0] = app.server + "index.html";
				URLs[1] = app.server + "index.htm";
			} else {
				URLs[0] = app.server + app.indexName;
				URLs[1] = "";	
			}
		// When a proxy was detected and an address is known, both candidates are replaced, so the
		// server name is ignored from here on.
		if (proxyDetected && app.IPAddress != null) {
			if (app.indexName == null) {
				URLs[0] = "http://" + app.IPAddress + "/index.html";
				URLs[1] = "http://" + app.IPAddress + "/index.htm";
			} else {
				URLs[0] = "http://" + app.IPAddress + "/" + app.indexName;
				URLs[1] = "";	
			}
		}
		for (int i = 0; i < URLCOUNT; i++) {
			try {
				// The name is recorded before the open so that, once the loop stops, `page` names
				// the page whose stream is in `in`.
				page = URLs[i];
				URL url = new URL(URLs[i]);
				in = new DataInputStream(url.openStream());
			} catch (Exception e) {
				System.out.println("StartSearch(): Exception: " + e + " Page= " + URLs[i]);
				continue;	
			}
			if (in != null) {
				pageOpened = true;
				// Setting i to URLCOUNT ends the loop at the first page that opens, so `in` and
				// `page` refer to that page and later candidates are never tried.
				i = URLCOUNT;
			} 
		}		
		if (!pageOpened) { 
			app.statusArea.setText("Cannot connect to server");
			System.out.println("StartSearch(): No pages to search");		
			return;	
		}
		searchPage(in, page);
		// Now search each of the top-level pages for text
		topLevelSearch = SEARCH_TOP_LEVEL_PAGES;
		for (int i = 0; i < topLevelPages.size(); i++) {
			checkLink((String) topLevelPages.elementAt(i));
			// The limit is checked only after each page finishes.
			if (app.getTotalPages() >= maxPages)
				return;
		}
		topLevelSearch = SEARCH_OTHER_PAGES;
		for (int i = 0; i < nextLevelPages.size(); i++) {
			checkLink((String) nextLevelPages.elementAt(i));
			if (app.getTotalPages() >= maxPages)
				return;
		}
	}
	

	// This method will search a page at a time
	// It does this by examining each line of every page it finds and searching for text
	final void searchPage(DataInputStream in, String page) {
		String line;
		String title = "";
		String tag;
		int matches = 0; // Matches per page
		try {
			while ((line = in.readLine()) != null) {
				String capLine = line.toUpperCase();
				// Is there a <TITLE> tag. If so collect up the text following it up to the tag
				tag = parseForTitle(line, capLine, in);
				if (tag != null && tag.length() > 0)
					title = tag;
				// If a title has been found then check if there is any text in this line that
				// requires searching
				if (title.length() > 0 && tag == null) 
					if (checkMatch(line, page, title))
						matches++;
				// If this page contains any links to other pages then add them to the search list
				tag = parseForLink(capLine, line);
				if (tag != null) {	
					// Only allow up to the maximum number of pages to be searched. The page's
					// matches so far are still listed below
					if (app.getTotalPages() >= maxPages)
						break;
					// The phase decides where a link goes: FIND_TOP_LEVEL_PAGES queues it as a top level
					// page, SEARCH_TOP_LEVEL_PAGES queues it for the next level, and SEARCH_OTHER_PAGES
					// follows it at once through checkLink.
					if (topLevelSearch == FIND_TOP_LEVEL_PAGES)
						topLevelPages.addElement(tag);
					else if (topLevelSearch == SEARCH_TOP_LEVEL_PAGES)
						nextLevelPages.addElement(tag);
					else checkLink(tag);
				}
			}
			// If verbose mode is off then add an entry to the output window for every page
			// with matches, otherwise it will have been done before
			if (!app.verbose && matches > 0)
				app.addToList(page, matches, title);
		} catch (IOException ioe) {
			System.out.println("searchPage(): Exception: " + ioe + " on Page: " + page);
		} finally {
			// The page's stream is closed however the page ends
			try {
				in.close();
			} catch (IOException ioe) {
				System.out.println("searchPage(): Exception: " + ioe + " on Page: " + page);
			}
		}
	} 
	

	// Special method to parse for the title tag. Here we are searching for the text
	// between the tags rather than just the text in the tags
	// Extract about 25 characters of text following a <TITLE> tag
	// Return the string or null if no title is found
	final String parseForTitle(String line, String capLine, DataInputStream in) {
		int count = 0;
		int index = 0;
		StringBuffer str = new StringBuffer("");
		boolean terminate = false;
		try {
			if ((index = capLine.indexOf("<TITLE")) != -1) {
				if ((index = capLine.indexOf(">", index)) != -1) {
					// The count is only checked between lines, so a long line can add well over 25
					// characters.
					// A page that ends inside the title ends it too
					while (count <= 25 && !terminate && line != null) {
						for (int i = index + 1; i < line.length(); i++) {
							if (!terminate && line.charAt(i) != '<') {
								count++;
								str.append(line.charAt(i));
							} else terminate = true;
						}
						// If not all the text was found on this line then read the next line
						if (!terminate) {
							line = in.readLine();
							// With index at -1 the next line is copied from its first character.
							index = -1;
						}
					}
					return str.toString().trim(); // Remove leading and trailing spaces
				}
			}
		} catch (IOException ioe) {
			System.out.println("parseForTitle(): Exception: " + ioe);
		}
		return null;
	}
	

	// Check for an HREF, or FRAME tag, on the current page for linked pages
	// Return a string containing the link
	// Return null if no link found
	final String parseForLink(String capLine, String line) {
		int start;
		int finish;
		int href;
		int frame;
		if ((href = capLine.indexOf("HREF")) != -1) {
			start = capLine.indexOf("\"", href);
			finish = capLine.indexOf("\"", start + 1);
			int end = capLine.indexOf("</A>", href);
			// Runaway href ='..' ?
			if (start == -1 || finish == -1 || start > end && finish == -1) {
				// Single quotes are tried only when a double-quoted value is not found.
				start = capLine.indexOf("'", href);
				finish = capLine.indexOf("'", start + 1);
			}
			if (start != -1 && finish != -1)
				return line.substring(start + 1, finish).trim();
		}
		if ((frame = capLine.indexOf("FRAME")) != -1) {
			finish = capLine.indexOf("SRC", frame);
			if (finish != -1) {
				start = capLine.indexOf("\"", finish);
				finish = capLine.indexOf("\"", start + 1);
				// Runaway SRC ='..' ?
				if (start == -1) {
					start = capLine.indexOf("'", capLine.indexOf("SRC", frame));
					finish = capLine.indexOf("'", start + 1);
				}
				if (start != -1 && finish != -1)
					return line.substring(start + 1, finish).trim();
			}
		}
		return null;
	}
	

	// We loop thru all the lines in the file and call this method to check for a matching string
	// Return yes/no value and add it to the output list if applicable
	final boolean checkMatch(String origLine, String page, String title) {
		String line = removeHTMLTags(origLine);
		String textToFind = this.textToFind;
		if (line.length() > 0) {
			if (app.matchCase) {
				if (app.matchWord) {
					if (line.indexOf(" " + textToFind + " ") != -1      // Middle of line
						|| line.indexOf(textToFind) != -1 && line.length() == textToFind.length()	// Whole line
						|| line.indexOf(" " + textToFind) != -1 && textToFind.charAt(textToFind.length() - 1) == line.charAt(line.length() - 1)) {	// End of line	
						if (app.verbose)
							app.addToList(page, line, title);
						hitsFound++;
						return true;
					} 
				} else 
					// Look for any matching text
					if (line.indexOf(textToFind) != -1) {
						if (app.verbose)
							app.addToList(page, line, title);
						hitsFound++;
						return true;
					}
			} else {
				// Not case sensitive
				// Modify a copy of the strings but return them with case intact
				String lowerLine = line.toLowerCase();
				// Only this local copy is lowered. The field keeps its case, and `line` is passed
				// to the list unchanged.
				textToFind = textToFind.toLowerCase();
				if (app.matchWord) {
					if (lowerLine.indexOf(" " + textToFind + " ") != -1      // Whole word in middle of string
						|| lowerLine.indexOf(textToFind) != -1 && lowerLine.length() == textToFind.length()	// String is the complete line
						|| lowerLine.indexOf(" " + textToFind) != -1 && textToFind.charAt(textToFind.length() - 1) == lowerLine.charAt(lowerLine.length() - 1)) {	// String at end of line	
						if (app.verbose)
							app.addToList(page, line, title);
						hitsFound++;
						return true;
					} 
				} else 
					// Look for any matching text
					if (lowerLine.indexOf(textToFind) != -1) {
						if (app.verbose)
							app.addToList(page, line, title);
						hitsFound++;
						return true;
					}
			}
		}
		return false;
	}
	

	// Remove all text between HTML tags as we are not interested in non displayable text
	final String removeHTMLTags(String line) {
		StringBuffer newLine = new StringBuffer("");
		boolean found = false;
		// Tag state resets on each call, so a tag left open at the end of a line hides only the
		// rest of that line. For example, "a<b>c" gives "ac".
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '<')
				found = true;
			else if (line.charAt(i) == '>')
				found = false;
			else if (!found)
				newLine.append(line.charAt(i));
		}
		return newLine.toString();
	}
	

	// This method checks a link in the following way:-
	// If the link is to an 'Anchor' in a page being examined then skip it.
	// Also skip it if it equalsIgnoreCase the 'Main' page to avoid going round in circles
	// or it contains an existing page already searched
	// Maximum of two levels are searched with frame pages being allowed at the top level
	final void checkLink(String link) {
		URL url = null;
		boolean httpLink = false;
		int anchor;
		if (link.startsWith("#"))
			return;
		if ((anchor = link.indexOf("#")) != -1)
			link = link.substring(0, anchor);
		// Anchors are stripped first, so "page.html#x" and "page.html" count as the same page.
		if (app.checkAlreadyFound(link))
			return;
		// Skip links using other protocols and links to the index page
		if (link.startsWith("mailto:") || link.startsWith("wais:") || link.startsWith("gopher:")
			|| link.startsWith("newsrc:") || link.startsWith("ftp:") || link.startsWith("nntp:") || link.startsWith("telnet:") || link.startsWith("news:")
			|| link.equalsIgnoreCase(app.indexName) || link.equalsIgnoreCase("index.html") || link.equalsIgnoreCase("index.htm"))
			return;
		// Some URLs have a full http specification but may be on a different server
		if (link.indexOf("http:") != -1) {
			String host = "";
			if (app.server == null)
				host = "http://www." + hostName + ".demon.co.uk";
			else host = app.server;
			if (proxyDetected && app.IPAddress != null)
				host = "http://" + app.IPAddress;
			if (link.indexOf(host) != -1)
				httpLink = true;
			else return;
		}
		// Only look for files with a .htm, .html, .txt or .phtml extension.
		if (link.indexOf(".htm") == -1)
			if (link.indexOf(".HTM") == -1)
				if (link.indexOf(".TXT") == -1)
					if (link.indexOf(".txt") == -1)
						if (link.indexOf(".phtml") == -1)
							if (link.indexOf(".PHTML") == -1)
								return;
		// The page is counted before it is opened, so failed opens still count toward maxPages.
		app.incrementPages(link);
		try {
			if (app.server == null)
				url = new URL("http://www." + hostName + ".demon.co.uk/" + link);
			else {
				// Remove a leading '/' before appending to the server name
				if (link.startsWith("/"))
					link = link.substring(1, link.length());
				url = new URL(app.server + link);
			}
			// A full http link replaces the built URL, otherwise the proxy address does
			if (httpLink)
				url = new URL(link);
			else if (proxyDetected && app.IPAddress != null)
				url = new URL("http://" + app.IPAddress + "/" + link);
			if (app.debugMode) 
				System.out.println("Found link " + link);
			searchPage(new DataInputStream(url.openStream()), link);
		} catch (IOException ioe) {
			System.out.println("checkLink(): Exception: " + ioe + " Page: " + link);			
		}
	} 

}
