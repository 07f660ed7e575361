/*
 * Shows HTML or Markdown in a read-only, scrollable editor pane. The content comes from a URL,
 * from a file resolved through DOOCSParameter, from literal text, or from string values monitored
 * at a DOOCS address. Setters store the source fields, and setRunMode(true) tries them in order: a
 * valid URL, then a file, then a monitored address, with text shown whenever the URL and file
 * cases did not apply. Each shown source is recorded in the oldLinks history, which the Back
 * button and the popup menu walk backwards. Address monitoring runs startMonitors on a new thread,
 * and dataCallback then pushes changed text into the pane while keeping the scroll position. The
 * flags stopState and init and the field oldText are shared between the setters, the monitor
 * threads and the callback, and every restart clears the previous monitor first.
 */
package JalveZo;

import CyvoTec.CyvoTecAxis;

import JSVNBrowser.JSVNFileInfo;

import editor.URIValidator;
import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.front.matter.YamlFrontMatterExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.heading.anchor.HeadingAnchorExtension;
import org.commonmark.ext.image.attributes.ImageAttributesExtension;
import org.commonmark.ext.ins.InsExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;

/**
 * Implements DOOCSComponent so the editor can read, set and save its properties by name.
 * Implements EqCallback so monitors started by startMonitors deliver their values to dataCallback.
 */
public class DOOCSHtmlAreaSwing extends JComponent implements DOOCSComponent, EqCallback
{
	private final JScrollPane scrollPane;
	private final JEditorPane editorPane;
	protected final JLabel filenameLabel;
	private final JButton backButton;
	/**
	 * History of shown sources, with the most recent last. Entries are URLs, file paths, full
	 * addresses, or text prefixed with "text:". The Back handler tells them apart by testing in
	 * that order.
	 */
	private ArrayList<String> oldLinks;
	private final JPanel buttonPanel;
	private final JButton updateButton;
	/**
	 * Right-click popup listener on the editor pane. It is attached only in run mode, and hasPopup
	 * records whether it is currently attached.
	 */
	private final MouseAdapter listener;
	private boolean hasPopup = false;
	/**
	 * Holds the first error text received in run mode. Once it is set, dataCallback neither logs
	 * nor shows later errors.
	 */
	private String errorMessage = null;

	/**
	 * Monitoring client. Its monitor id is kept in adrDataId. ed and data are passed to
	 * get_monitor, and all three are freed in dispose.
	 */
	private final EqCall eq = new EqCall();
	private final EqData ed = new EqData();
	private final EqData data = new EqData();
	/**
	 * Built from fullDoocsAddress, and set back to null when that address is invalid, so that
	 * startMonitors does nothing.
	 */
	private EqAdr adrData = null;
	private int adrDataId = 0;
	/**
	 * Cancellation flag read by monitor threads before and after startMonitors. Each restart or
	 * address change sets it to true, so a thread that finishes late removes the monitor it just
	 * created.
	 */
	protected boolean stopState = false;

	/**
	 * Either showURL, showFile, showText or showAdr. It selects the parameter list that is edited
	 * and saved. setDoocsFile and setDoocsAddress switch it themselves.
	 */
	private String doocsFunction = "showURL";
	private String doocsURL = null;
	private String doocsFile = null;
	private String doocsAddress = null;
	private String doocsText = null;
	private String doocsScrollPosition = "TOP"; // TOP or BOTTOM
	private boolean doocsShowInfoBar = false;
	/**
	 * The address actually monitored, set through setFullDoocsAddress. doocsAddress is only the
	 * configured property and is never monitored directly.
	 */
	private String fullDoocsAddress = null;
	private float doocsUpdateTime = 0.0f;

	/**
	 * Last text handled by dataCallback, used to skip unchanged values. setRunMode resets it to
	 * null, so the first value after a restart is always shown.
	 */
	private String oldText = null;
	private String doocsToolTipText = null;

	private boolean doocsScale = true;
	private String doocsLayer = "NONE";
	private boolean doocsRunMode = false;

	private Rectangle m_initialBounds;
	/**
	 * True until dataCallback has done its first scroll to the bottom. It is set again on every
	 * run start, so each start scrolls once.
	 */
	private boolean init = true;

	public DOOCSHtmlAreaSwing()
	{
		// history of shown links, updates the back button on each add
		oldLinks = new ArrayList()
		{
			// The state is checked before the element is added. With [A] present, adding B enables
			// Back with the tooltip "back to A", the entry Back would load. Adding to an empty
			// list disables the button. remove is not overridden, so after Back the following add
			// refreshes the button.
			@Override
			public boolean add(Object s)
			{
					if(!oldLinks.isEmpty())
					{
						backButton.setEnabled(true);
						backButton.setToolTipText("back to " + oldLinks.get(oldLinks.size() - 1));
					}
					else
					{
						backButton.setEnabled(false);
						backButton.setToolTipText(null);
					}
				return super.add(s);
			}
		};
		// Default size of 250 by 150 pixels, used until bounds are set.
		setPreferredSize(new Dimension(250, 150));
		setSize(new Dimension(250, 150));
		setLayout(new BorderLayout());

		editorPane = new JEditorPane()
		{
			@Override
			public void paintComponent(Graphics g)
			{
				// Turns on antialiasing for every paint of the pane's text.
				Graphics2D graphics2d = (Graphics2D)g;
				graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				super.paintComponent(g);
			}
		};
		editorPane.setEditorKit(new DOOCSHtmlEditorKit(this));
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new HTMLListener());
		DefaultCaret caret = (DefaultCaret)editorPane.getCaret();
		// NEVER_UPDATE keeps setText from moving the caret and scrolling the view. Scrolling is
		// then left to dataCallback and scrollToReference.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		//scrollPane
		scrollPane = new JScrollPane();
		scrollPane.getViewport().add(editorPane);
		add(scrollPane, BorderLayout.CENTER);

		//panel
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout(10, 10));
		buttonPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		// Hidden until setDoocsShowInfoBar(true) is called.
		buttonPanel.setVisible(false);

		//filename label
		filenameLabel = new JLabel();
		buttonPanel.add(filenameLabel, BorderLayout.CENTER);
		// button
		updateButton = new JButton("Update");
		updateButton.setPreferredSize(new Dimension(90, 18));
		// Update reloads the current source through setRunMode(true), which also clears and
		// restarts any address monitor.
		updateButton.addActionListener(e -> setRunMode(true));
		buttonPanel.add(updateButton, BorderLayout.EAST);

		backButton = new JButton("Back");
		backButton.setPreferredSize(new Dimension(70, 18));
		backButton.setEnabled(false);
		backButton.addActionListener(e -> {
			// Needs at least two entries: the last is the page now shown, and the one before it is
			// the target. Example: with [A, B, C], B is loaded. C and B are removed, leaving [A],
			// and the reload adds B back, giving [A, B].
			if (oldLinks.size() > 1)
			{
				String oldLink = oldLinks.get(oldLinks.size() - 2);
				// Clears all sources first, so setRunMode sees only the restored one.
				clearFields();
				// The link type is decided in order: URI, then valid address, then the "text:"
				// prefix, and anything else counts as a file. For example, "text:Hello" restores
				// doocsText as "Hello".
				if (oldLink != null && oldLink.length() > 3 && URIValidator.isValidURI(oldLink))
				{
					doocsURL = oldLink;
				}
				else if (oldLink != null && oldLink.length() > 5 && EqAdr.isValidAdr(oldLink))
				{
					fullDoocsAddress = oldLink;
				}
				else if (oldLink != null && oldLink.length() > 5 && oldLink.startsWith("text:"))
				{
					doocsText = oldLink.substring(5);
				}
				else
				{
					doocsFile = oldLink;
				}
				// Removes both the current entry and the target, because the reload adds the
				// target again. Its deduplication would otherwise leave the target in the list
				// twice.
				oldLinks.remove(oldLinks.size() - 1);
				oldLinks.remove(oldLinks.size() - 1);
				setRunMode(true);
			}
		});
		buttonPanel.add(backButton, BorderLayout.WEST);
		add(buttonPanel, BorderLayout.SOUTH);

		// create popUp listener
		listener = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Shown only for a single right click in run mode. The Back item appears only when
				// there is an entry to go back to. Each item clicks the matching button, so it
				// follows the same logic.
				if (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e))
				{
					if(doocsRunMode)
					{
						JPopupMenu popup = new JPopupMenu();
						if(oldLinks.size() > 1)
						{
							JMenuItem mib = new JMenuItem("Back");
							mib.addActionListener(ae -> backButton.doClick());
							popup.add(mib);
						}
						JMenuItem miu = new JMenuItem("Update");
						miu.addActionListener(ae -> updateButton.doClick());
						popup.add(miu);
						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		};
	}

	/**
	 * Resets the four source fields so that only the next one set decides what setRunMode loads.
	 * doocsAddress is kept.
	 */
	private void clearFields()
	{
		doocsURL = null;
		doocsFile = null;
		fullDoocsAddress = null;
		doocsText = null;
	}

	/**
	 * Handles link events in the pane. Links starting with "#" scroll within the page. PDF files
	 * and http or file links open in the external browser. Any other link is resolved as a DOOCS
	 * file and loaded into this pane.
	 */
	private class HTMLListener implements HyperlinkListener
	{
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			{
				String link = e.getDescription();
				if(link.startsWith("#"))
				{
					editorPane.scrollToReference(link.substring(1));
				}
				else if (link.endsWith(".pdf"))
				{
					// The scroll pane was added to this component, so its parent is this
					// component. If the file cannot be resolved, the click is ignored.
					JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(link, (DOOCSHtmlAreaSwing) scrollPane.getParent());
					if(fInfo == null || fInfo.filepath == null)
					{
						return;
					}
					BrowserControl.displayURL(fInfo.filepath);
				}
				else if (link.startsWith("http") || link.startsWith("file:"))
				{
					BrowserControl.displayURL(link);
				}
				else
				{
					JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(link, (DOOCSHtmlAreaSwing) scrollPane.getParent());
					if(fInfo == null || fInfo.filepath == null)
					{
						return;
					}
					// When the resolved path is a URL, doocsURL is set so that setRunMode loads it
					// through the URL branch. Otherwise doocsURL is cleared so the file branch is
					// used. Either way doocsFile or doocsURL is set, so the address branch cannot
					// fire. A running monitor is therefore cleared and not restarted.
					if(fInfo.filepath.startsWith("http") || fInfo.filepath.startsWith("file:"))
					{
						doocsFile = link;
						doocsURL = fInfo.filepath;
					}
					else
					{
						doocsURL = null;
						doocsFile = fInfo.filepath;
					}
					setRunMode(true);
				}
			}
			else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED)
			{
				// The tooltip shows the link target while the mouse is over the link, and is
				// removed on exit.
				editorPane.setToolTipText(e.getDescription());
			}
			else if (e.getEventType() == HyperlinkEvent.EventType.EXITED)
			{
				editorPane.setToolTipText(null);
			}
		}
	}

	/**
	 * Drag-and-drop text is not used here. The setter ignores its value and the getter returns
	 * null.
	 */
	public void setDnDText(String text)
	{
	}

	public String getDnDText()
	{
		return null;
	}

	public String toString()
	{
		return this.getName();
	}

	/**
	 * Returns the pane's current content as produced by its editor kit, not the original source.
	 */
	public String getText()
	{
		return editorPane.getText();
	}

	/**
	 * Clears every source field, so any URL, file or text set before the function is lost. The
	 * function must be set before the source.
	 */
	public void setDoocsFunction(String function)
	{
		doocsFunction = function;
		clearFields();
	}

	public String getDoocsFunction()
	{
		return doocsFunction;
	}

	/**
	 * Stores the configured address. For values longer than 3 characters it switches the function
	 * to showAdr and the scroll position to BOTTOM, unless showAdr is already selected. It does
	 * not start monitoring.
	 */
	public void setDoocsAddress(String address)
	{
		doocsAddress = address;
		if(address != null && address.length() > 3 && !doocsFunction.equalsIgnoreCase("showAdr"))
		{
			doocsFunction = "showAdr";
			setDoocsScrollPosition("BOTTOM"); // scroll to bottom by default
		}
	}

	public String getDoocsAddress()
	{
		return doocsAddress;
	}

	/**
	 * Changes only when the function is showAdr and the address differs from the current one,
	 * ignoring case. The old monitor is cleared and the flag cancels pending threads. An invalid
	 * address leaves adrData null, so nothing is monitored.
	 */
	public void setFullDoocsAddress(String address)
	{
		if(address == null)
		{
			return;
		}
		if(!doocsFunction.equalsIgnoreCase("showAdr"))
		{
			return;
		}
		if(fullDoocsAddress == null || !address.equalsIgnoreCase(fullDoocsAddress))
		{
			fullDoocsAddress = address;
			if (adrData != null)
			{
				eq.clear_monitor(adrDataId);
			}
			stopState = true;
			adrData = new EqAdr(fullDoocsAddress);

			if (!EqAdr.isValidAdr(fullDoocsAddress))
			{
				adrData = null;
			}
			else
			{
				if (doocsRunMode)
				{
					// A file or URL source takes precedence. The address is stored but not
					// monitored, and stopState stays true.
					if(doocsFile != null && doocsFile.length() > 3)
					{
						return;
					}
					else if(doocsURL != null && doocsURL.length() > 3 && URIValidator.isValidURI(doocsURL))
					{
						return;
					}
					stopState = false;
					// A fresh start, so the first value may scroll to the bottom.
					init = true;

					Thread thread = new Thread()
					{
						public void run()
						{
							try
							{
								// The thread skips its work if a cancel came before it ran. If a
								// cancel came while startMonitors ran, it removes the monitor just
								// created. Exceptions are only printed.
								if(stopState)
								{
			    					System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
								}
								else
								{							
			    					startMonitors();
			    					if(adrData != null && stopState)
			    					{
				    					eq.clear_monitor(adrDataId);
				    					System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
			    					}
								}
							}
							catch (Exception e)
							{
		    					System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
							}
						}
					};
					thread.setName("startMonitor");
					thread.start();
				}
			}
		}
	}

	public String getFullDoocsAddress()
	{
		return fullDoocsAddress;
	}

	/**
	 * Expected to be TOP or BOTTOM. dataCallback checks only for BOTTOM, ignoring case, and
	 * applies it to the first value after each start.
	 */
	public void setDoocsScrollPosition(String sp)
	{
		doocsScrollPosition = sp;
	}

	public String getDoocsScrollPosition()
	{
		return doocsScrollPosition;
	}

	public void setDoocsShowInfoBar(boolean sib)
	{
		doocsShowInfoBar = sib;
		if (doocsShowInfoBar)
		{
			buttonPanel.setVisible(true);
		}
		else
		{
			buttonPanel.setVisible(false);
		}
	}

	public boolean getDoocsShowInfoBar()
	{
		return doocsShowInfoBar;
	}

	/**
	 * Read when a monitor starts: zero selects monitor mode 1 and any other value selects mode 3.
	 * A change takes effect only at the next start.
	 */
	public void setDoocsUpdateTime(float time)
	{
		doocsUpdateTime = time;
	}

	public float getDoocsUpdateTime()
	{
		return doocsUpdateTime;
	}

	/**
	 * Reloads at once when already in run mode. The file field is not cleared, but setRunMode
	 * tries the URL first.
	 */
	public void setDoocsUrl(String url)
	{
		doocsURL = url;
		if(isRunMode())
		{
			setRunMode(true);
		}
	}

	public String getDoocsUrl()
	{
		return doocsURL;
	}

	/**
	 * Clears the URL so that setRunMode takes the file branch. File names longer than 3 characters
	 * switch the function to showFile.
	 */
	public void setDoocsFile(String file)
	{
		doocsFile = file;
		doocsURL = null;
		if(file != null && file.length() > 3 && !doocsFunction.equalsIgnoreCase("showFile"))
		{
			doocsFunction = "showFile";
		}
		if (isRunMode())
		{
			setRunMode(true);
		}
	}

	public String getDoocsFile()
	{
		return doocsFile;
	}

	/**
	 * Shown only when longer than 3 characters and only when no URL or file source is used.
	 */
	public void setDoocsText(String text)
	{
		doocsText = text;
		if (isRunMode())
		{
			setRunMode(true);
		}
	}

	public String getDoocsText()
	{
		return doocsText;
	}

	/**
	 * The scale, tooltip and layer values are only stored here. They are read back through
	 * getDOOCSParameter and the XML output.
	 */
	public void setDoocsScale(boolean scale)
	{
		doocsScale = scale;
	}

	public boolean getDoocsScale()
	{
		return doocsScale;
	}

	public void setDoocsToolTipText(String ttt)
	{
		doocsToolTipText = ttt;
	}

	public String getDoocsToolTipText()
	{
		return doocsToolTipText;
	}

	public void setDoocsLayer(String layer)
	{
		doocsLayer = layer;
	}

	public String getDoocsLayer()
	{
		return doocsLayer;
	}

	/**
	 * Every call sets oldText to null, clears the current monitor and marks running monitor
	 * threads as cancelled. With true, it loads the first usable source: a URL of more than 3
	 * characters that is a valid URI, then a file of more than 3 characters, then an address of
	 * more than 5 characters with no URL or file set. Text of more than 3 characters is also shown
	 * when the URL and file cases did not return. With false, only the popup listener is removed
	 * and the content stays.
	 */
	public void setRunMode(boolean bRun)
	{
		doocsRunMode = bRun;
		// remove func from server: a stop, and a link, Back or Update that replace the page, end the
		// address's earlier monitor; its text is shown again when the address is started anew.
		oldText = null;
		if (adrData != null)
		{
			eq.clear_monitor(adrDataId);
		}
		stopState = true;
		if (bRun)
		{
			// add popUp listener
			init = true;
			// setRunMode(true) runs on every reload, so this flag keeps the listener from being
			// added more than once.
			if (!hasPopup)
			{
				editorPane.addMouseListener(listener);
				hasPopup = true;
			}
			if (doocsURL != null && doocsURL.length() > 3 && URIValidator.isValidURI(doocsURL))
			{
				// The pane and the history are changed on the Swing event thread. The URL is read
				// when the task runs, not when it is queued.
				SwingUtilities.invokeLater(() -> {
					try
					{
						if(doocsURL.endsWith(".md"))
						{
							// read markdown
							URL url = new URL(doocsURL);
							// The "\\A" delimiter matches only at the start of input, so next()
							// returns the whole stream as one string. setPage then renders it as
							// Markdown unless it contains "<html".
							String txt = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
							filenameLabel.setText(doocsURL);
							// Adds the entry only when it differs from the last one, ignoring
							// case, so Update does not grow the history. Example: [A] reloaded as
							// A stays [A].
							if (oldLinks.isEmpty() || ! oldLinks.get(oldLinks.size() - 1).equalsIgnoreCase(doocsURL))
							{
								oldLinks.add(doocsURL);
							}
							setPage(txt);
						}
						else
						{
							// load html page; without the old page's URL, setPage reloads the page
							// a link, Back or Update comes back to
							editorPane.getDocument().putProperty(Document.StreamDescriptionProperty, null);
							editorPane.setPage(doocsURL);
							filenameLabel.setText(doocsURL);
							if (oldLinks.isEmpty() || ! oldLinks.get(oldLinks.size() - 1).equalsIgnoreCase(doocsURL))
							{
								oldLinks.add(doocsURL);
							}
						}
					}
					catch (IOException ex)
					{
						// The exception is only printed. The pane keeps its old content and the
						// history is not changed.
						System.out.println("DOOCSHtmlAreaSwing.setRunMode: " + ex);
					}
				});
				return;
			}
			else if (doocsFile != null && doocsFile.length() > 3)
			{
				// read html page
				JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(doocsFile, this);
				SwingUtilities.invokeLater(() -> {
					if (fInfo != null && fInfo.buf != null)
					{
						// Decodes the bytes with the platform default charset.
						String txt = new String(fInfo.buf);
						filenameLabel.setText(fInfo.filepath);
						if (oldLinks.isEmpty() || ! oldLinks.get(oldLinks.size() - 1).equalsIgnoreCase(fInfo.filepath))
						{
							oldLinks.add(fInfo.filepath);
						}
						setPage(txt);
					}
					else
					{
						editorPane.setText("");
						filenameLabel.setText("");
					}
				});
				return;
			}
			else if (fullDoocsAddress != null && fullDoocsAddress.length() > 5 && doocsURL == null && doocsFile == null)
			{
				// start monitor
				stopState = false;
				Thread thread = new Thread()
				{
					public void run()
					{
						try
						{
							if(stopState)
							{
		    					System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
							}
							else
							{							
		    					startMonitors();
		    					if(adrData != null && stopState)
		    					{
			    					eq.clear_monitor(adrDataId);
			    					System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
		    					}
							}
						}
						catch (Exception e)
						{
	    					System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
						}
					}
				};
				thread.setName("startMonitor");
				thread.start();
			}

			// When an address is also being monitored, this text is shown first and the monitor's
			// later values overwrite it.
			if (doocsText != null && doocsText.length() > 3)
			{
				// show text
				SwingUtilities.invokeLater(() -> {
					filenameLabel.setText("");
					// The "text:" prefix lets the Back handler recognise the entry and restore
					// doocsText from it.
					if (oldLinks.isEmpty() || ! oldLinks.get(oldLinks.size() - 1).equalsIgnoreCase("text:" + doocsText))
					{
						oldLinks.add("text:" + doocsText);
					}
					setPage(doocsText);
				});
			}
		}
		else
		{
			// remove popUp listener
			editorPane.removeMouseListener(listener);
			hasPopup = false;
		}
	}

	/**
	 * Content containing "<html" (case-sensitive) is set as HTML directly. Anything else is parsed
	 * as CommonMark and wrapped in a fixed page with styles. Example: "# Title" becomes an h1
	 * element inside that page's body.
	 */
	private void setPage(String txt)
	{
		if(txt.contains("<html"))
		{
			editorPane.setText(txt);
		}
		else
		{
			// parse plain text as MarkDown formatted text
			List<Extension> extensions = Arrays.asList(
					TablesExtension.create(),
					InsExtension.create(),
					ImageAttributesExtension.create(),
					StrikethroughExtension.create(),
					AutolinkExtension.create(),
					HeadingAnchorExtension.create(),
					TaskListItemsExtension.create(),
					YamlFrontMatterExtension.create()
			);
			// The parser and the renderer share one extension list, so every extension node the
			// parser creates can also be rendered.
			Parser parser = Parser.builder().extensions(extensions).build();
			Node document = parser.parse(txt);
			            
			// write converted html
			HtmlRenderer renderer = HtmlRenderer.builder().softbreak("<br/>").extensions(extensions).build();
			String markdowntxt = renderer.render(document);
			// add default style
			editorPane.setText("<!doctype html>\n" +
					"        <html>\n" +
					"          <head>\n" +
					"            <meta charset=\"utf-8\"/>\n" +
					"            <meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>\n" +
					"            <style type=\"text/css\">\n" +
					"              body { font-family: \"Helvetica Neue\", Helvetica, Arial, sans-serif; font-size: 10px; line-height: 1.42857143; padding: 5px 5px;}\n" +
					"              img { max-height: 35%; max-width: 35%; width :auto; height: auto; vertical-align: middle; border: 0;}\n" +
					"              table { display:block; overflow:auto; border-collapse: collapse; border-spacing: 0; }\n" +
					"              table th { font-weight: 600; background-color: #f6f8fa;}\n" +
					"              table td, table th { border: 1px solid #86888a; padding 6px 13px; }\n" +
					"              blockquote { color:#666666; margin:0; padding-left: 3em; border-left: 0.5em #EEE solid }\n" +
					"              pre { display: block; padding: 5px; margin: 0 0 10px; color: #333; background-color: #f5f5f5; box-sizing: border-box; border: 1px solid #ccc; border-radius: 4px; word-break: break-all; word-wrap: break-word; font-family: \"Courier New\", monospace; font-size: 10px }\n" +
					"              code { padding: 2px 2px; font-size: 90%; color: #c7254e; background-color: #f9f2f4; border-radius: 4px; font-family: Menlo, Monaco, Consolas, \"Courier New\", monospace; box-sizing: border-box }\n" +
					"            </style>\n" +
					"          </head>\n" +
					"          <body>\n" +
					markdowntxt +
					"          </body>\n" +
					"        </html>");
		}
	}

	public boolean isRunMode()
	{
		return doocsRunMode;
	}

	public void setInitialBounds(Rectangle bounds)
	{
		m_initialBounds = bounds;
	}

	public Rectangle getInitialBounds()
	{
		return m_initialBounds;
	}

	 /**
	  * Returns an array of DOOCSParameter.
	  *
	  * @return An array of supported DOOCSParameter.
	  **/
	 public DOOCSParameter[] getDOOCSParameterList()
	 {
		// The four lists differ only in their source parameter (url, text, adr or file), and
		// showAdr also has updateTime. Any unknown function gets the file list. Their order also
		// sets the order of elements in the XML output.
		if(doocsFunction.equalsIgnoreCase("showURL"))
		{
			DOOCSParameter[] parameters =
			{
				new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
				new DOOCSParameter("function", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("url", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
				new DOOCSParameter("scrollPosition", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("showInfoBar", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
				new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
		  	    new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
		   	    new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
		        new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
			};
			return parameters;
		}
		else if(doocsFunction.equalsIgnoreCase("showText"))
		{
			DOOCSParameter[] parameters =
			{
				new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
				new DOOCSParameter("function", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("text", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
				new DOOCSParameter("scrollPosition", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("showInfoBar", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
				new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
		  	    new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
		   	    new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
		        new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
			};
			return parameters;
		}
		else if(doocsFunction.equalsIgnoreCase("showAdr"))
		{
			DOOCSParameter[] parameters =
			{
				new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
				new DOOCSParameter("function", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
				new DOOCSParameter("scrollPosition", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("showInfoBar", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
				new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
				new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
		  	    new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
		   	    new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
		        new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
			};
			return parameters;
		}
		else
		{
			DOOCSParameter[] parameters =
			{
				new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
				new DOOCSParameter("function", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("file", jddd.ParameterTypes.FILE, jddd.Levels.NORMAL),
				new DOOCSParameter("scrollPosition", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
				new DOOCSParameter("showInfoBar", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
				new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
		  	    new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
		   	    new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
		        new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
			};
			return parameters;
		}
	 }

	 /**
      * Returns the allowed values of the given DOOCSParameter.
      *
      * @param parameter The DOOCSParameter.
      * @return The allowed values.
     **/
    public String[] getDOOCSPropertyAllowedValues(String parameter)
    {
		// Choices for the CHOICE-type parameters. Any other parameter gets null.
		if(parameter.equalsIgnoreCase("function"))
        {
			String[] allowedValues = {"showURL", "showFile", "showText", "showAdr"};
			return allowedValues;
        }
		if(parameter.equalsIgnoreCase("scrollPosition"))
		{
			String[] allowedValues = {"TOP", "BOTTOM"};
			return allowedValues;
		}
        return null;
    }

	/**
	* Returns the tagged XML-StringBuffer, which describes this component.
	* This is used, to save the XML-configuration.
	*
	* @return The String- buffer of the XML-description.
	**/
	public StringBuffer getDOOCSXmlStructure()
	{
		// name and bounds are written as attributes. The other parameters of the current function
		// follow as child elements, so sources of other functions are not saved. Example: showAdr
		// with adr "X", BOTTOM and update time 0 writes function, adr and scrollPosition, and
		// leaves out updateTime.
		StringBuffer xmlStructure = new StringBuffer("<DOOCSHtmlAreaSwing ");
		xmlStructure.append("name=\"").append(DOOCSParameter.correct(this.getName())).append("\" ");
		xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(this.getBounds())).append("\">");

		DOOCSParameter[] param = getDOOCSParameterList();
		for(int i=0; i<param.length; i++)
		{
			// get object's parameter
		  	if(param[i].parameter.equalsIgnoreCase("name") ||
			   param[i].parameter.equalsIgnoreCase("bounds"))
			{
				continue;
			}
			Object paramValue = this.getDOOCSParameter(param[i].parameter);

			// skip null and default values
			if(paramValue == null ||
					(param[i].parameter.equalsIgnoreCase("function") && paramValue.toString().equalsIgnoreCase("showURL")) ||
					(param[i].parameter.equalsIgnoreCase("url") && paramValue.toString().equalsIgnoreCase("")) ||
					(param[i].parameter.equalsIgnoreCase("file") && paramValue.toString().equalsIgnoreCase("")) ||
					(param[i].parameter.equalsIgnoreCase("text") && paramValue.toString().equalsIgnoreCase("")) ||
					(param[i].parameter.equalsIgnoreCase("adr") && paramValue.toString().equalsIgnoreCase("")) ||
					(param[i].parameter.equalsIgnoreCase("scrollPosition") && paramValue.toString().equalsIgnoreCase("TOP")) ||
					(param[i].parameter.equalsIgnoreCase("showInfoBar") && paramValue.toString().equalsIgnoreCase("false")) ||
					(param[i].parameter.equalsIgnoreCase("updateTime") && paramValue.toString().equalsIgnoreCase("0.0")) ||
					(param[i].parameter.equalsIgnoreCase("toolTipText") && paramValue.toString().equalsIgnoreCase("")) ||
					(param[i].parameter.equalsIgnoreCase("layer") && paramValue.toString().equalsIgnoreCase("NONE")) ||
					(param[i].parameter.equalsIgnoreCase("scale") && paramValue.toString().equalsIgnoreCase("true")))
			{
				continue;
			}

			xmlStructure.append("<").append(param[i].parameter).append(">");
			// Text uses the two-argument form of correct, and every other value uses the
			// one-argument form.
			if(param[i].parameter.equalsIgnoreCase("text"))
			{
				xmlStructure.append(DOOCSParameter.correct(paramValue.toString(), false));
			}
			else
			{
			xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
			}
			xmlStructure.append("</").append(param[i].parameter).append(">");
		}
		xmlStructure.append("</DOOCSHtmlAreaSwing>\n");
		return xmlStructure;
	}

    /**
     * The editor pane fills the centre of the component and receives mouse events there. The
     * listener is therefore added to both the component and the pane.
     */
    public void addDOOCSMouseListener(MouseInputListener ml)
    {
    	addMouseListener(ml);
    	addMouseMotionListener(ml);
 		editorPane.addMouseListener(ml);
		editorPane.addMouseMotionListener(ml);
    }

    /**
     * Sets the corresponding DOOCSParameter value.
     *
	 * @param parameter The name of the DOOCSParameter.
	 * @param value The value of the DOOCSParameter.
     */
    public void setDOOCSParameter(String parameter, String value)
    {
    	// Names are matched ignoring case. Booleans are parsed so that only "true", in any case,
    	// gives true. A bad updateTime string makes parseFloat throw NumberFormatException.
    	// Unknown names are printed. The component is repainted after every call.
    	if (parameter.equalsIgnoreCase("name"))
		{
			this.setName(value);
		}
  	    else if (parameter.equalsIgnoreCase("function"))
		{
  	  	    this.setDoocsFunction(value);
	    }
    	else if (parameter.equalsIgnoreCase("url"))
		{
  	  	    this.setDoocsUrl(value);
	    }
    	else if (parameter.equalsIgnoreCase("file"))
		{
	  	  	this.setDoocsFile(value);
	    }
		else if (parameter.equalsIgnoreCase("adr"))
	    {
            this.setDoocsAddress(value);
		}
		else if (parameter.equalsIgnoreCase("scrollPosition"))
   	    {
        	this.setDoocsScrollPosition(value);
   	    }
        else if (parameter.equalsIgnoreCase("showInfoBar"))
        {
            this.setDoocsShowInfoBar(Boolean.parseBoolean(value));
        }
        else if (parameter.equalsIgnoreCase("text"))
        {
        	this.setDoocsText(value);
        }
        else if (parameter.equalsIgnoreCase("updateTime"))
    	{
			this.setDoocsUpdateTime(Float.parseFloat(value));
    	}
       	else if (parameter.equalsIgnoreCase("toolTipText"))
    	{
    	  	this.setDoocsToolTipText(value);
    	}
        else if (parameter.equalsIgnoreCase("layer"))
    	{
    	  	this.setDoocsLayer(value);
    	}
        else if (parameter.equalsIgnoreCase("scale"))
    	{
    	  	this.setDoocsScale(Boolean.parseBoolean(value));
    	}
  	    else if (parameter.equalsIgnoreCase("bounds"))
		{
			this.setBounds(DOOCSParameter.convertToBounds(value));
		}
		else if (parameter.equalsIgnoreCase("size"))
		{
			this.setSize(DOOCSParameter.convertToSize(value));
		}
	    else if (parameter.equalsIgnoreCase("runMode"))
		{
	    	// Lets the host start or stop display through the same path as the Update button.
	    	this.setRunMode(Boolean.parseBoolean(value));
		}
		else
		{
			System.out.println("DOOCSHtmlAreaSwing.setDOOCSParameter: wrong parameter "+parameter);
		}
		this.repaint();
	}

    /**
     * Returns the corresponding DOOCSParameter value.
     *
	 * @param parameter The name of the DOOCSParameter.
	 * @return The value of the DOOCSParameter.
     */
    public Object getDOOCSParameter(String parameter)
    {
		// Uses the same names as setDOOCSParameter. Booleans and the float come back boxed, bounds
		// and size as formatted strings, and unknown names as null.
		if (parameter.equalsIgnoreCase("name"))
		{
			return this.getName();
		}
		else if (parameter.equalsIgnoreCase("function"))
		{
  	  	    return this.getDoocsFunction();
	    }
  	    else if (parameter.equalsIgnoreCase("url"))
		{
  	  	    return this.getDoocsUrl();
		}
		else if (parameter.equalsIgnoreCase("file"))
		{
  	  	    return this.getDoocsFile();
			}
			else if (parameter.equalsIgnoreCase("adr"))
		{
  	  	    return this.getDoocsAddress();
		}
        else if (parameter.equalsIgnoreCase("text"))
        {
        	return this.getDoocsText();
        }
   	    else if (parameter.equalsIgnoreCase("scrollPosition"))
   	    {
        	return this.getDoocsScrollPosition();
   	    }
        else if (parameter.equalsIgnoreCase("showInfoBar"))
        {
            return this.getDoocsShowInfoBar();
        }
		else if (parameter.equalsIgnoreCase("updateTime"))
    	{
			return this.getDoocsUpdateTime();
    	}
		else if (parameter.equalsIgnoreCase("toolTipText"))
    	{
    	  	return this.getDoocsToolTipText();
    	}
        else if (parameter.equalsIgnoreCase("layer"))
    	{
    	  	return this.getDoocsLayer();
    	}
        else if (parameter.equalsIgnoreCase("scale"))
    	{
    	  	return this.getDoocsScale();
    	}
		else if (parameter.equalsIgnoreCase("bounds"))
		{
		    return DOOCSParameter.getDoocsBounds(this.getBounds());
		}
		else if (parameter.equalsIgnoreCase("size"))
		{
		    return DOOCSParameter.getDoocsSize(this.getSize());
		}
		else if (parameter.equalsIgnoreCase("runMode"))
		{
			return this.isRunMode();
		}
		else if (parameter.equalsIgnoreCase("adr"))
		{
			return null;
		}
		else
		{
			return null;
		}
	}
    
	/**
	 * Runs on a monitor thread. It resets the output data, starts the monitor, and keeps its id so
	 * setRunMode and setFullDoocsAddress can clear it later.
	 */
	private void startMonitors()
	{
		if(adrData == null)
		{
			return;
		}
		data.init();

		// monitor mode 1 without update time, mode 3 with update time
		if(doocsUpdateTime == 0.0)
		{
			adrDataId = eq.get_monitor(adrData, ed, data, 1, doocsUpdateTime, this, null);
		}
		else
		{
			adrDataId = eq.get_monitor(adrData, ed, data, 3, doocsUpdateTime, this, null);
		}
	}
    
	/**
	 * Builds the shown text from each value. Array elements are joined with no separator, so
	 * ["<b>", "x", "</b>"] gives "<b>x</b>". Only the first error in run mode is logged and shown
	 * in the label and the pane. Later errors give empty text.
	 */
	public void dataCallback(EqData dataOut, Object userData)
	{
    	StringBuffer buffer = new StringBuffer("");
    	if(dataOut.error() == 0)
		{
	   		if(dataOut.array_length() > 1) // STRING array
			{
    			for(int i=0; i<dataOut.array_length(); i++)
    			{
    				buffer.append(dataOut.get_string_arg(i));
    			}
    		}
    		else // single STRING
    		{
    			buffer.append(dataOut.get_string());
    		}
    	}
		else 
		{
			if (errorMessage == null && doocsRunMode == true) // only at first time get error message!
			{
				errorMessage = dataOut.get_string_arg();
				System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + errorMessage);
				filenameLabel.setText(errorMessage);
    			buffer.append(errorMessage);
			}
    	}
        final String htmlText = new String(buffer);

		// check if text is the same
		if(htmlText.equalsIgnoreCase(oldText))
		{
			return;
		}

		// update editorPane
		SwingUtilities.invokeLater(() -> {
			// remember whether the scrollBar is at the end of the page
			JScrollBar vertical = scrollPane.getVerticalScrollBar();
			// Measured before setText. Value plus extent equals the maximum only when the view is
			// at the bottom. Example: with maximum 500, value 400 and extent 100, the sum is 500,
			// so the view is at the bottom.
			int maxCursor = vertical.getModel().getMaximum();
			int actCursor = vertical.getModel().getValue() + vertical.getModel().getExtent();
			boolean isAtBottom = (maxCursor == actCursor);

			editorPane.setText(htmlText);
			// Lays out the new content before the scroll bar is moved.
			this.validate();
			filenameLabel.setText(fullDoocsAddress);
			if (oldLinks.isEmpty() || ! oldLinks.get(oldLinks.size() - 1).equalsIgnoreCase(fullDoocsAddress))
			{
				oldLinks.add(fullDoocsAddress);
			}

			// do last scroll to bottom
			if(init && doocsScrollPosition.equalsIgnoreCase("BOTTOM") && ! htmlText.equalsIgnoreCase("ill. address"))
			{
				vertical.setValue(vertical.getMaximum());
				init = false;
			}
			// stay at bottom
			if(isAtBottom)
			{
				vertical.setValue(vertical.getMaximum());
			}
		});
		// Recorded on the callback's thread straight away, before the queued update runs, so the
		// next callback compares against this text.
		oldText = htmlText;
    }

	/**
	 * Flips and rotations add no property changes for this component, so the change list is
	 * returned as it came in.
	 */
	public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change)
	{
		return change;
	}
	public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change)
	{
		return change;
	}
	public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change)
	{
		return change;
	}
	public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change)
	{
		return change;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void reconnect()
	{
	}

	
	/**
	 * Empties the text cache and the history, then frees the client and both data objects.
	 */
	public void dispose()
	{
		oldText = null;
		oldLinks.clear();
		eq.free();
		ed.free();
		data.free();
	}	// end dispose
}
