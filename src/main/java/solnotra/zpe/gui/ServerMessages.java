/*
 * Opens a window whose black, read-only, scrollable text area receives the program's redirected
 * System output, with a menu to exit the program or clear the text.
 */
package solnotra.zpe.gui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * ServerMessages.
 * <p>
 * Shows a window with server messages, including direct output from ZPE.
 * </p>
 */
public class ServerMessages extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the frame.
	 */
	public ServerMessages() {
		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane);
		
		JTextArea textArea = new JTextArea();
		textArea.setForeground(Color.WHITE);
		textArea.setEditable(false);
		textArea.setBackground(Color.BLACK);
		scrollPane.setViewportView(textArea);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBackground(new Color(51, 51, 51));
		setJMenuBar(menuBar);
		
		JMenu mnServer = new JMenu("Server");
		menuBar.add(mnServer);
		
		JMenuItem mntmClose = new JMenuItem("Close");
		mntmClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close ends the whole JVM rather than just hiding this frame.
				System.exit(0);
			}
		});
		mnServer.add(mntmClose);
		
		JMenu mnWindow = new JMenu("Window");
		menuBar.add(mnWindow);
		
		JMenuItem mntmClearConsole = new JMenuItem("Clear console");
		mntmClearConsole.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the displayed text is emptied; the redirect set up at the end of the
				// constructor stays in place.
				textArea.setText("");
			}
		});
		mnWindow.add(mntmClearConsole);

		// Runs last, once the text area is built and placed in the scroll pane.
		HelperFunctions.RedirectSystemOutput(textArea);
	}
}
