import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

// The search window and the start of the program

public class HomePageSearch extends Frame implements ActionListener {
	// Set from the command line, null when not given
	String server;
	String indexName;
	String IPAddress;
	boolean debugMode = false;
	// Copied from the check boxes when a search starts
	boolean matchCase = false;
	boolean matchWord = false;
	boolean verbose = false;
	TextField siteName = new TextField(20);
	TextField textToFind = new TextField(20);
	TextField maxPages = new TextField("50", 5);
	Checkbox matchCaseBox = new Checkbox("Match case");
	Checkbox matchWordBox = new Checkbox("Whole word");
	Checkbox verboseBox = new Checkbox("Verbose");
	Button search = new Button("Search");
	Button abort = new Button("Abort");
	List results = new List(15);
	Label statusArea = new Label("Enter a site and the text to find");
	SearchPages searchPages; // The running, or last, search
	Vector pages = new Vector(); // Pages counted in this search
	

	HomePageSearch() {
		super("Home Page Search");
		Panel entries = new Panel(new GridLayout(3, 2));
		entries.add(new Label("Site name (www.NAME.demon.co.uk)"));
		entries.add(siteName);
		entries.add(new Label("Text to find"));
		entries.add(textToFind);
		entries.add(new Label("Max pages"));
		entries.add(maxPages);
		Panel options = new Panel();
		options.add(matchCaseBox);
		options.add(matchWordBox);
		options.add(verboseBox);
		options.add(search);
		options.add(abort);
		Panel top = new Panel(new BorderLayout());
		top.add("North", entries);
		top.add("South", options);
		add("North", top);
		add("Center", results);
		add("South", statusArea);
		abort.disable();
		search.addActionListener(this);
		abort.addActionListener(this);
		// Closing the window ends the program
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		setSize(600, 400);
	}
	

	// Options: -server URL (ending in /), -index PAGE, -ip ADDRESS, -debug
	public static void main(String[] args) {
		HomePageSearch app = new HomePageSearch();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-server"))
				app.server = args[++i];
			else if (args[i].equals("-index"))
				app.indexName = args[++i];
			else if (args[i].equals("-ip"))
				app.IPAddress = args[++i];
			else if (args[i].equals("-debug"))
				app.debugMode = true;
		}
		app.show();
	}
	

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == search)
			startSearch();
		else if (e.getSource() == abort)
			abortSearch();
	}
	

	// Check the entries, then start a new search thread
	void startSearch() {
		int max;
		if (textToFind.getText().length() == 0) {
			statusArea.setText("Enter the text to find");
			return;
		}
		try {
			max = Integer.parseInt(maxPages.getText().trim());
		} catch (NumberFormatException e) {
			statusArea.setText("Max pages must be a whole number");
			return;
		}
		results.removeAll();
		pages.removeAllElements();
		matchCase = matchCaseBox.getState();
		matchWord = matchWordBox.getState();
		verbose = verboseBox.getState();
		search.disable();
		abort.enable();
		statusArea.setText("Searching...");
		searchPages = new SearchPages(this, siteName.getText().trim(), textToFind.getText(), max);
		searchPages.start();
	}
	

	// The search stops through its own checks once the page count reaches its maximum,
	// then ends as usual in SearchPages.run()
	void abortSearch() {
		if (searchPages != null)
			searchPages.maxPages = 0;
	}
	

	// Called by SearchPages when a search ends
	void enableButtons() {
		search.enable();
	}
	

	int getTotalPages() {
		return pages.size();
	}
	

	// Count a page and remember it, so that it is searched only once
	void incrementPages(String link) {
		pages.addElement(link);
	}
	

	boolean checkAlreadyFound(String link) {
		return pages.contains(link);
	}
	

	// A row for a page with matches
	void addToList(String page, int matches, String title) {
		results.add(title + " | " + page + " | " + matches);
	}
	

	// In verbose mode, a row for each matching line
	void addToList(String page, String line, String title) {
		results.add(title + " | " + page + " | " + line.trim());
	}

}
