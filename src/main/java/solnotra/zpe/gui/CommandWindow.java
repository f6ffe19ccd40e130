/*
 * Provides a small always-on-top command bar that runs each entered line through the interpreter
 * and shows printed output below it. The constructor builds a 500x94 strip with a large text field
 * and a read-only console, places it 100 px above screen centre, adds a tray icon with an Exit
 * item and redirects System output into the console. Enter grows the window to 500x400 and runs
 * the line; releasing any other key shrinks it back, hiding the console until the next Enter.
 */
package solnotra.zpe.gui;

import solnotra.HelperFunctions;
import solnotra.zpe.core.YASSRuntimeInterpreter;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * CommandWindow.
 * <p>
 * Used to show an instant runner utility for ZPE which can show an output
 * console.
 * </p>
 */
public class CommandWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Dimension defaultDimension = new Dimension(500, 94);
	private static final Dimension resizeDimension = new Dimension(500, 400);
	/**
	 * Static, so each new window overwrites them; they are set once in the constructor and not
	 * updated if the window is moved.
	 */
	private static Point defaultLocation;
	private static Point resizeLocation;
	private JTextField txtCommand;
	private JTextArea outputConsole;
	final JFrame me = this;
	/**
	 * One interpreter is reused for every command entered here.
	 */
	YASSRuntimeInterpreter z = new YASSRuntimeInterpreter();

	public CommandWindow() {

		super();
		setType(Window.Type.POPUP);
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setAlwaysOnTop(true);
		setSize(defaultDimension);
		setTitle("ZPE Command Window");
		getContentPane().setForeground(Color.WHITE);
		getContentPane().setBackground(Color.DARK_GRAY);

		JPanel panel = new JPanel();
		panel.setBackground(Color.DARK_GRAY);
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BorderLayout(0, 0));

		txtCommand = new JTextField();
		txtCommand.setForeground(Color.LIGHT_GRAY);
		txtCommand.setBackground(Color.DARK_GRAY);
		txtCommand.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					collect();
				} else {
					hideContent();
				}
			}
		});
		// Centres using the 500x94 size set above; the offsets below start from this position.
		setLocationRelativeTo(null);

		panel.add(txtCommand);
		txtCommand.setToolTipText("Insert a command in here.");
		txtCommand.setFont(new Font("Lucida Grande", Font.PLAIN, 61));
		txtCommand.setColumns(10);
		txtCommand.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.white));

		outputConsole = new JTextArea();
		outputConsole.setForeground(Color.LIGHT_GRAY);
		outputConsole.setBackground(Color.DARK_GRAY);
		outputConsole.setFont(new Font("Lucida Grande", Font.PLAIN, 22));
		outputConsole.setEditable(false);
		outputConsole.setMargin(new Insets(25, 25, 25, 25));

		getContentPane().add(outputConsole, BorderLayout.CENTER);

		setBackground(Color.DARK_GRAY);
		setForeground(Color.WHITE);
		setResizable(false);

		Point loc = new Point(getLocation().x, getLocation().y - 100);
		defaultLocation = loc;
		setLocation(defaultLocation);

		// Height grows by 306 px, so moving up 152, about half that, keeps the larger frame near
		// the same centre: a centred y of 500 gives 400 by default and 248 when resized.
		resizeLocation = new Point(loc.x, loc.y - 152);
		genTray();
		HelperFunctions.RedirectSystemOutput(outputConsole);
	}

	private void collect() {
		showContent();
		String currentLine = txtCommand.getText();

		// A one-function script whose main takes $command and prints the result of run_command;
		// the typed text is the only argument passed.
		String code = "function main($command) print(run_command($command)) end function";
		z.Interpret(code, new Object[] {currentLine});
	}
	
	boolean toShow = false;

	private void showContent() {
		setLocation(resizeLocation);
		setSize(resizeDimension);
		toShow = true;
	}

	private void hideContent() {
		if (toShow) {
			toShow = false;
		}
		setLocation(defaultLocation);
		setSize(defaultDimension);
	}
	
	
	private void genTray() {
		// Without tray support the window still runs; only the icon and its Exit item are skipped.
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			return;
		}
		final PopupMenu popup = new PopupMenu();
		ImageIcon icon = new ImageIcon(HelperFunctions.GetResource("/files/tray.gif"));
		final TrayIcon trayIcon = new TrayIcon(icon.getImage());
		final SystemTray tray = SystemTray.getSystemTray();
		MenuItem exitItem = new MenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		popup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

			}
		});

		popup.add(exitItem);

		trayIcon.setPopupMenu(popup);

		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
		}
	}
}
