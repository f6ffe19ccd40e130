/*
 * Backs the main editor window of a YASS code editor: a JavaFX controller whose public methods are
 * menu and toolbar actions on one shared TextArea. startup() must run after the FXML fields and
 * mainStage are set; it restores window state from gui.properties in the user's home folder and
 * builds the command menus. doExit() writes that state back through setProp and save_gui_settings,
 * which only write when propsChanged is set. Cloud actions share login_username and
 * login_password, which goLogin clears when the server rejects them. run() lazily opens a console
 * window and hands the current code and command_args to it.
 */
package solnotra.zpe.editor;

import de.codecentric.centerdevice.MenuToolkit;

import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenJSONParser;
import solnotra.types.ZPEAssociativeArray;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSCompiler;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.zen.ZENWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.print.PrinterJob;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

/**
 * This class is the main controller for the ZPE Editor.
 *
 */
public class ZPEEditorController {
    /**
     * Runtime arguments passed to the console interpreter on each run; starts empty and is
     * replaced as a whole by set_runtime_arguments().
     */
    private String[] command_args = new String[0];
    /**
     * Absolute path of the file last opened or saved as; the empty string means no file, which
     * makes save() fall back to saveas().
     */
    String last_open = "";
    @FXML
    private GridPane gp;
    @FXML
    private TextArea code_area;
    @FXML
    private CheckMenuItem warnings;
    @FXML
    private CheckMenuItem case_insensitive_compile;
    @FXML
    CheckMenuItem clearbeforerun;

    @FXML
    CheckMenuItem typechecked;
    @FXML
    private Label mainlabel;
    @FXML
    private Menu menufile;
    @FXML
    private MenuItem newfile;
    @FXML
    private MenuItem mylogin;
    @FXML
    private ToolBar maintoolbar;
    @FXML
    private VBox vboxmain;
    @FXML
    private MenuBar mainmenu;
    @FXML
    private Menu commandsMenu;
    @FXML
    private MenuItem startwebserveritem;

    private final static String nl = System.lineSeparator();

    /**
     * Template put in the editor by newfile(): an empty main function with three blank lines
     * between its header and its end line.
     */
    private static final String defaultText = "function main()" + nl + nl + nl + nl + "end function";
    // Login details
    String login_username = "";
    /**
     * Holds either the typed password or, after startup, the login token saved under
     * login_passcode; either way it is sent as the password field.
     */
    String login_password = "";
    /**
     * Name of the cloud file last chosen in openfromcloud(), offered as the default name by
     * savetocloud().
     */
    String last_cloudopen = "";

    /**
     * Set by setdefaultfile() but only written to the properties, as default_file, when doExit()
     * runs.
     */
    String defaultFilePath = null;

    /**
     * Console window stage; it is replaced when a new console is built but not cleared when the
     * console closes.
     */
    Stage consoleStage = null;
    /**
     * Null until the first run and again after the console window is closed, which makes the next
     * run build a fresh console.
     */
    ZPEEditorConsoleController consoleWindowController = null;

    /**
     * Settings loaded from gui.properties by startup() and written back by save_gui_settings();
     * keys used here are the login pair, clear_console_auto, window size, position, maximised and
     * default_file.
     */
    Properties thisprops = new Properties();
    /**
     * Gate for save_gui_settings(): nothing is written unless some setProp call or the
     * missing-file case in startup() set it.
     */
    boolean propsChanged = false;
    /**
     * Every settings change goes through here so that the dirty flag is raised together with the
     * value.
     */
    private void setProp(String key, String value){
        thisprops.setProperty(key, value);
        propsChanged = true;
    }

    /**
     * Must be set before startup() and doExit() run, since both read and write its size, position
     * and maximised state.
     */
    Stage mainStage;

    /**
     * Outer instance reference handed to the console controller from inside the inner Runnable
     * class.
     */
    ZPEEditorController thisController = this;
    ZENWebServer currentServer = null;

    /**
     * Restores saved settings into the window, fills the commands menu from the interpreter's
     * command list, and adds platform-specific menu items.
     */
    void startup() {
        String lastCategory = "";

        String path = System.getProperty("user.home") + "/.zpe_tools/" + "gui.properties";
        File f = new File(path);
        // On first launch an empty properties file is written so the read below has a file; the
        // flag is raised first because save_gui_settings() skips writing otherwise.
        if(!f.exists()){
            propsChanged = true;
            save_gui_settings(new Properties());
        }

        thisprops = HelperFunctions.ReadProperties(path);

        // Either key is enough to enter this branch; a key that is absent makes getProperty return
        // null for that field.
        if(thisprops.containsKey("login_username")||thisprops.containsKey("login_passcode")){
            login_username = thisprops.getProperty("login_username");
            login_password = thisprops.getProperty("login_passcode");
        }

        // Only the exact text true ticks the box; any other stored value leaves it unticked.
        if(thisprops.containsKey("clear_console_auto")){
            if(thisprops.getProperty("clear_console_auto").equals("true")) {
                clearbeforerun.setSelected(true);
            }
        }

        if(thisprops.containsKey("height")){
            mainStage.setHeight(HelperFunctions.StringToDouble(thisprops.get("height").toString()));
        }

        if(thisprops.containsKey("width")){
            mainStage.setWidth(HelperFunctions.StringToDouble(thisprops.get("width").toString()));
        }

        if(thisprops.containsKey("xpos")){
            mainStage.setX(HelperFunctions.StringToDouble(thisprops.get("xpos").toString()));
        }

        if(thisprops.containsKey("ypos")){
            mainStage.setY(HelperFunctions.StringToDouble(thisprops.get("ypos").toString()));
        }

        if(thisprops.containsKey("maximised")){
            mainStage.setMaximized(HelperFunctions.ToBoolean(thisprops.get("maximised").toString()));
        }

        // If the saved default file cannot be read, the exception is swallowed and the editor
        // keeps its current text.
        if(thisprops.containsKey("default_file")){
            try {

                String c = HelperFunctions.ReadFileAsString(thisprops.getProperty("default_file"),"utf-8");
                code_area.setText(c);

            } catch (IOException e) {
            }
        }

        // Builds one submenu per run of consecutive commands sharing a category. For categories A,
        // A, B, A the menu gets three submenus, A, B and A again, because a submenu is only closed
        // when the category changes.
        YASSRuntimeInterpreter yass = new YASSRuntimeInterpreter();
        Menu currentMenu = null;
        // currentMenu is added to commandsMenu when the next category starts, so the final submenu
        // is added after the loop.
        for(String s : yass.GetAllCommands()){
            if(!lastCategory.equals(yass.getInternalMethod(s).Category())){
                if(currentMenu!=null) {
                    commandsMenu.getItems().add(currentMenu);
                }
                lastCategory = yass.getInternalMethod(s).Category();
                currentMenu = new Menu();
                currentMenu.setText(lastCategory);
            }
            MenuItem mnu = new MenuItem();
            mnu.setMnemonicParsing(false);
            mnu.setText(s);
            // Captured once here; choosing the item replaces the current selection, or inserts at
            // the caret when nothing is selected, with the command's manual header text.
            String replacement = yass.getInternalMethod(s).ManualHeader();
            mnu.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    code_area.replaceSelection(replacement);
                }
            });
            currentMenu.getItems().add(mnu);
        }
        if(currentMenu!=null) {
            commandsMenu.getItems().add(currentMenu);
        }

        // Menu item that opens the project website; placed under a More submenu on macOS or at the
        // end of menu 7 elsewhere.
        MenuItem jbsite = new MenuItem();
        jbsite.setText("Visit zpe.example");

        jbsite.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                HelperFunctions.OpenWebsite("https://www.zpe.example/projects/zpe/");
            }
        });

        // Preferences item; only added to the menu bar on platforms other than macOS.
        MenuItem prefs = new MenuItem();
        prefs.setText("Preferences");
        prefs.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                HelperFunctions.OpenWebsite("https://www.zpe.example/projects/zpe/");
            }
        });

        // On macOS the grid row holding the in-window menu is collapsed to zero height and the
        // menus move to the system menu bar.
        if(HelperFunctions.isMac()){
            gp.getRowConstraints().get(0).setMinHeight(0);
            gp.getRowConstraints().get(0).setPrefHeight(0);
            gp.getRowConstraints().get(0).setMaxHeight(0);

            // MenuToolkit supplies the native application menu and standard Window menu items for
            // macOS.
            MenuToolkit tk = MenuToolkit.toolkit ();

            Menu defaultApplicationMenu = tk.createDefaultApplicationMenu ("ZPE Editor");


            Menu more = new Menu();
            more.setText("More");
            more.getItems().add(jbsite);

            // Index 5 and 6 assume the default application menu already has at least five items;
            // add throws IndexOutOfBoundsException otherwise.
            defaultApplicationMenu.getItems().add(5, new SeparatorMenuItem());
            defaultApplicationMenu.getItems().add(6, more);

            Menu windowMenu = new Menu ("Window");
            windowMenu.getItems ().addAll(
                    tk.createMinimizeMenuItem (), //minimise menu item
                    tk.createCycleWindowsItem (), //menu item that handles cycling between windows of your application
                    new SeparatorMenuItem (), //a separator
                    tk.createBringAllToFrontItem () );
            tk.autoAddWindowMenuItems (windowMenu);

            // Inserting at index 7 requires the FXML menu bar to hold at least seven menus.
            mainmenu.getMenus().add(7, windowMenu);

            tk.setApplicationMenu (defaultApplicationMenu);

            mainmenu.useSystemMenuBarProperty().set(true);
        }
        else {
            // Appends to the eighth menu of the bar, so the FXML must define at least eight menus
            // on this path.
            mainmenu.getMenus().get(7).getItems().add(new SeparatorMenuItem());
            mainmenu.getMenus().get(7).getItems().add(jbsite);

            // Places a separator and Preferences at positions 5 and 6 of the first menu, which
            // must already hold at least five items.
            mainmenu.getMenus().get(0).getItems().add(5, new SeparatorMenuItem());
            mainmenu.getMenus().get(0).getItems().add(6, prefs);
        }

        mainlabel.setText("Copyright © Sam Sample 2019 " + Main.VersionNumber());

    }

    /**
     * Checks for updates for ZPE/YASS
     */
    public void updates(){
        // Any exception from the update check is printed to standard error and not shown to the
        // user.
        try {
            Main.Update();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Save GUI settings to the disk if any have changed
     * @param prop the properties to store
     */
    private void save_gui_settings(Properties prop){

        // A save request is ignored unless some setting changed since startup.
        if(propsChanged) {
            String path = System.getProperty("user.home") + "/.zpe_tools/" + "gui.properties";

            // The try-with-resources closes the stream even when store fails; any failure, such as
            // a missing folder, shows an alert instead of propagating.
            try (OutputStream output = new FileOutputStream(path)) {
                prop.store(output, null);
            } catch (Exception io) {
                ZPEEditorHelperFunctions.ShowInfoAlert("ZPE GUI", "Settings not saved", "The editor settings could not be saved to " + path + ".");
            }
        }
    }

    /**
     * Searches and replaces all occurrences of a string
     */
    public void searchandreplace(){
        // An empty search term ends the action without asking for a replacement.
        String word = ZPEEditorHelperFunctions.ShowTextInputDialog("Search and replace", "Search term", "Value");
        if(!word.equals("")) {
            String replacement = ZPEEditorHelperFunctions.ShowTextInputDialog("Search and replace", "Replace with", "Value");

            // First pass swaps each match for a placeholder and resumes searching after the
            // placeholder, so text inserted by the swap is never matched again. For text cat cat
            // and term cat, the matches at 0 and then at 12 become placeholders.
            for(int i = code_area.getText().indexOf(word); i != -1; i = code_area.getText().indexOf(word, i+"<[REPLACE]>".length())){
                code_area.selectRange(i, i+word.length());
                code_area.replaceSelection("<[REPLACE]>");
            }

            // Second pass turns each placeholder into the replacement, always taking the first one
            // left. Doing it in two passes means a replacement that contains the search term, such
            // as cat to cats, cannot be matched and replaced a second time.
            while(code_area.getText().contains("<[REPLACE]>")){
                int i = code_area.getText().indexOf("<[REPLACE]>");
                code_area.selectRange(i, i+"<[REPLACE]>".length());
                code_area.replaceSelection(replacement);
            }
        }
    }

    /**
     * Set the default file to be opened when the ZPE GUI launches
     */
    public void setdefaultfile(){
        // Only records the chosen path; the file is not read now, and a cancelled dialog or a
        // missing file leaves the previous choice in place.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Compile YASS file");

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All supported files", "*.txt", "*.zpe"),
                new FileChooser.ExtensionFilter("Text files", "*.txt"),
                new FileChooser.ExtensionFilter("ZPE files", "*.yass", "*.zpe"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = fileChooser.showOpenDialog(ZPEEditorStart.GetOwnerFrame());
        if(file!=null){
            if(file.exists()){
                defaultFilePath = file.getAbsolutePath();
            }
        }
    }

    /**
     * Quit ZPE
     */
    public void doExit() {
        // Window settings are stored before the quit prompt, so they are saved even if the user
        // then cancels quitting.
        if(clearbeforerun.isSelected()){
            setProp("clear_console_auto", "true");
        } else {
            setProp("clear_console_auto", "false");
        }

        // Numbers are turned into text by string concatenation; startup() reads them back with
        // StringToDouble.
        setProp("height", mainStage.getHeight() + "");
        setProp("width", mainStage.getWidth() + "");
        setProp("xpos", mainStage.getX() + "");
        setProp("ypos", mainStage.getY() + "");

        setProp("maximised", mainStage.maximizedProperty().getValue().toString());

        // With no default file chosen in this session, any default_file already loaded from disk
        // stays as it was.
        if(defaultFilePath!=null){
            setProp("default_file", defaultFilePath);
        }

        // Writes the whole loaded properties set, so keys this class does not touch are kept.
        save_gui_settings(thisprops);

        // System.exit follows close so the process ends even if other windows, such as the
        // console, are still open.
        if(ZPEEditorHelperFunctions.ShowYesNoAlert("ZPE GUI", "Quit ZPE?", "Are you sure you want to quit?")) {
            ZPEEditorStart.SetOwnerFrame(null);
            mainStage.close();
            System.exit(0);
        }
    }

    /**
     * Opens the console window on first use and runs the editor's text in it; run() calls this
     * Runnable directly rather than on a new thread.
     */
    public class miniInterpret implements Runnable{



        @Override
        public void run() {
            try {

                // The console is built only when none is open; later runs reuse the same
                // controller and window.
                if (consoleWindowController == null) {


                    // The controller is set in code before load, so the FXML file must not declare
                    // its own controller.
                    FXMLLoader fxm = new FXMLLoader(getClass().getResource("ZPEEditorConsole.fxml"));
                    ZPEEditorConsoleController controller = new ZPEEditorConsoleController();
                    fxm.setController(controller);

                    Stage stage = new Stage();
                    stage.setTitle("ZPE Editor console");

                    Parent root = fxm.load();

                    Scene scene = new Scene(root, 450, 450);

                    // console.css is always added, followed by a dark or light application sheet
                    // chosen by the system theme.
                    scene.getStylesheets().add(this.getClass().getResource("console.css").toExternalForm());

                    if (HelperFunctions.IsDarkMode()) {
                        scene.getStylesheets().add(this.getClass().getResource("application.dark.css").toExternalForm());
                    } else {
                        scene.getStylesheets().add(this.getClass().getResource("application.light.css").toExternalForm());
                    }


                    stage.initOwner(ZPEEditorStart.GetOwnerFrame());
                    stage.setAlwaysOnTop(true);
                    stage.setScene(scene);
                    stage.show();

                    Platform.setImplicitExit(true);
                    // Closing the console only clears the controller reference, which makes the
                    // next run build a new window.
                    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

                        @Override
                        public void handle(WindowEvent event) {
                            consoleWindowController = null;
                        }
                    });


                    // The console controller gets its own stage and this editor controller so it
                    // can reach back to the editor.
                    controller.thisStage = stage;
                    controller.ownerController = thisController;

                    consoleStage = stage;
                    consoleWindowController = controller;
                }

                // The shared owner frame is pointed at the console while the code runs, so
                // anything that asks for the owner frame during interpretation gets the console
                // stage.
                Stage prevFrame = ZPEEditorStart.GetOwnerFrame();

                ZPEEditorStart.SetOwnerFrame(consoleStage);
                String code = code_area.getText();
                consoleWindowController.interpret(code, command_args);


                // Restores the owner frame after interpretation; this is skipped if interpret
                // throws.
                ZPEEditorStart.SetOwnerFrame(prevFrame);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Show the properties viewer
     */
    public void showpropswindow(){
        // Turns off the system menu bar on macOS before the properties window opens.
        mainmenu.useSystemMenuBarProperty().set(false);

        FXMLLoader fxm = new FXMLLoader(getClass().getResource("ZPEEditorProperties.fxml"));
        ZPEEditorPropertiesController controller = new ZPEEditorPropertiesController();
        fxm.setController(controller);

        Stage stage = new Stage();
        stage.setTitle("ZPE properties editor");

        try {
            Parent root = fxm.load();

            Scene scene = new Scene(root, 450, 450);

            stage.initOwner(ZPEEditorStart.GetOwnerFrame());
            stage.setAlwaysOnTop(true);
            stage.setScene(scene);
            stage.show();

            // Properties are loaded after the window is shown, so the scene graph exists when
            // loadProps fills it.
            controller.loadProps();

            Platform.setImplicitExit(true);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void hidetoolbar(){
        System.out.println(vboxmain.heightProperty());
        System.out.println(maintoolbar.heightProperty());

        // Hiding alone would leave an empty gap; setManaged(false) below also takes the toolbar
        // out of layout so the VBox gives its space to the other children.
        maintoolbar.setVisible(false);

        maintoolbar.prefHeight(1);
        maintoolbar.maxHeight(1);
        maintoolbar.minHeight(1);

        maintoolbar.setManaged(false);
        System.out.println(vboxmain.heightProperty());
        System.out.println(maintoolbar.heightProperty());

    }
    /**
     * Run the copy of the ZPE console
     */
    public void run(){
        // Runs the console on the calling thread, so the editor waits until interpret returns.
        new miniInterpret().run();
    }

    /**
     * Sets the runtime arguments
     */
    public void set_runtime_arguments(){
        // The current arguments are joined with single spaces and offered as the dialog's default
        // text.
        String joined = "";
        for(Object s : command_args){
            joined += " " + s.toString();
        }

        String args = ZPEEditorHelperFunctions.ShowTextInputDialog("YASS Editor", "Runtime arguments", "Specify runtime arguments here. Separate each with a space.", joined.trim()).trim();
        // Trimmed input is split on runs of spaces, so a  b becomes two arguments, a and b. Empty
        // input still yields one argument, the empty string, because splitting an empty string
        // returns one element.
        String[] new_args = new String[args.split(" +").length];
        int i=0;
        for(String s : args.split(" +")){
            new_args[i] = s;
            i++;
        }
        command_args = new_args;
    }

    /**
     * Delete the selected text
     */
    public void delete(){
        code_area.replaceSelection("");
    }
    /**
     * Analyse the source code
     */
    public void analyse(){
        // A fresh interpreter is created for each check, so no state carries over from earlier
        // runs.
        YASSRuntimeInterpreter yass = new YASSRuntimeInterpreter();
        Alert a = new Alert(AlertType.INFORMATION);
        a.setTitle("ZPE Code Analyser");
        a.setHeaderText("Code validation result");
        // Only the boolean result of Validate is shown; no location or detail of the problem is
        // reported.
        if(yass.Validate(code_area.getText())){
            a.setContentText("Code is valid.");
        } else {
            a.setContentText("Code is invald. Check syntax and order of symbols.");
        }
        a.showAndWait();
    }

    /**
     * Give information about byte codes used to execute the source code
     */
    public void bytecodes(){
        YASSRuntimeInterpreter yass = new YASSRuntimeInterpreter();
        String text = "";
        // Each opcode byte is printed as a signed decimal followed by a space, so values above 127
        // show as negatives.
        for(byte s : yass.ParseToBytes(code_area.getText())){
            text += s + " ";
        }
        ZPEEditorHelperFunctions.ShowExpandedDialog(AlertType.INFORMATION, "YASS Byte Codes", "YASS Byte Codes", "The following is a list of all opcodes for the given code.", text);
    }

    /**
     * About menu option
     */
    public void about(){

        Alert a = new Alert(AlertType.INFORMATION);
        a.initOwner(ZPEEditorStart.GetOwnerFrame());

        ButtonType okBtn = new ButtonType("OK");
        ButtonType websiteBtn = new ButtonType("Visit website");
        ButtonType changelogBtn = new ButtonType("Changelog");


        // Replaces the default buttons; OK has no action of its own below.
        a.getButtonTypes().setAll(okBtn, websiteBtn, changelogBtn);

        a.setTitle("About YASS Editor");
        a.setHeaderText("About YASS Editor");
        a.setContentText("The YASS Editor is copyright Sam Sample 2017 - 2019. The ZenithEngine, Zenith Parsing Engine, the YASS language and all associated content are also copyright 2011 - 2019 Sam Sample. There is more at www.zpe.example.");

        Optional<ButtonType> result = a.showAndWait();

        // Buttons are compared by identity with the local ButtonType objects created above.
        if(result.get() == websiteBtn){
            HelperFunctions.OpenWebsite("https://www.zpe.example/projects/zpe/");
        } else if(result.get() == changelogBtn){
            // The changelog is fetched from the network when the button is pressed and shown in an
            // expanded dialog.
            String changelog = HelperFunctions.ReadString("https://www.zpe.example/projects/zpe/changelog.txt");
            ZPEEditorHelperFunctions.ShowExpandedDialog(Alert.AlertType.INFORMATION, "ZPE/YASS Changelog", "ZPE/YASS Changelog", "Changelog", changelog);
        }
    }

    /**
     * Documentation sub-menu option
     */
    public void documentation(){
        HelperFunctions.OpenWebsite("https://www.zpe.example/projects/zpe/documentation/");
    }

    /**
     * Posts the stored credentials to the login endpoint and expects a JSON object whose result
     * field is 1 on success. Failure clears both credentials and returns null; success sets the
     * login menu item to Logout and returns the parsed object. Network, parse and cast errors
     * propagate to the caller.
     */
    public ZPEAssociativeArray goLogin() throws Exception {
        Map<String, String> arguments = new HashMap<>();

        arguments.put("username", login_username);

        arguments.put("password", login_password);
        String s = HelperFunctions.MakePOSTRequest("https://online.zpe.example/get.php?type=login", arguments);

        ZenJSONParser p = new ZenJSONParser();
        Object parsed = p.ParseJSONString(s);
        ZPEAssociativeArray a = (ZPEAssociativeArray)parsed;

        // Success is exactly the integer 1; any other value counts as a rejected login.
        if (HelperFunctions.StringToInteger(a.get("result").toString()) != 1) {

            login_username = "";
            login_password = "";
            return null;
        } else {
            // The menu text doubles as the login state that testlogin() checks.
            mylogin.setText("Logout");
            return a;
        }
    }

    /**
     * Login subroutine
     * @return Whether you logged in successfully or not
     */
    public boolean login() {
        // A null result means the dialog was cancelled, and the method returns false without
        // touching the stored credentials.
        Pair<String, String> dialog = ZPEEditorHelperFunctions.ShowUsernameAndPasswordInputDialog("Insert your username and password", "Password", "Password");
        if (dialog != null) {
            login_username = dialog.getKey();
            login_password = dialog.getValue();

            try {
                ZPEAssociativeArray login = goLogin();
                if (login != null) {
                    ZPEEditorHelperFunctions.ShowInfoAlert("Login", "Log in successful", "You could have been logged in successfully.");

                    if (ZPEEditorHelperFunctions.ShowYesNoAlert("Save log in details?", "Save login details?", "Do you want to save your login details?")) {
                        setProp("login_username", login_username);
                        // What gets saved is the login_token from the server response rather than
                        // the typed password; startup() later loads it into login_password.
                        setProp("login_passcode", login.get("login_token").toString());

                        save_gui_settings(thisprops);
                    }
                    return true;

                } else {

                    ZPEEditorHelperFunctions.ShowInfoAlert("Login", "Log in failed", "You could not be logged in with this information.");
                    return false;
                }
            } catch (Exception e) {
                login_username = "";
                login_password = "";
                ZPEEditorHelperFunctions.ShowInfoAlert("Login", "Log in failed", "You could not be logged in with this information.");
                System.out.println(e);
                return false;
            }
        }

        return false;

    }



    /**
     * Test to see if the credentials given are correct
     */
    public void testlogin(){

        // The menu text decides the action: Login means attempt a login, anything else means log
        // out.
        if(mylogin.getText().equals("Login")) {
            // With no stored credentials the user is asked for them; otherwise the stored pair is
            // checked against the server again.
            if (login_username.equals("") && login_password.equals("")) {
                login();
            } else {

                try {
                    ZPEAssociativeArray res = goLogin();
                    if (res != null) {
                        ZPEEditorHelperFunctions.ShowInfoAlert("Login", "Log in successful", "You could have been logged in successfully.");
                    } else {
                        login_username = "";
                        login_password = "";

                        ZPEEditorHelperFunctions.ShowInfoAlert("Login", "Log in failed", "You could not be logged in with this information.");
                    }
                } catch (Exception e) {
                    login_username = "";
                    login_password = "";
                    ZPEEditorHelperFunctions.ShowInfoAlert("Login", "Log in failed", "You could not be logged in with this information.");
                }
            }
        } else {
            // Logging out only clears the in-memory credentials; any values saved in the
            // properties file are left as they are.
            login_username = "";
            login_password = "";
            mylogin.setText("Login");
        }
    }

    /**
     * Save code to the ZPE online
     */
    public void savetocloud(){
        // Short-circuit: login() is only called when the credentials are incomplete, and a failed
        // or cancelled login stops the save.
        if((!login_username.equals("")&&!login_password.equals(""))||login()) {
            String path = "";
            if(!last_cloudopen.equals("")) {
                path = ZPEEditorHelperFunctions.ShowTextInputDialog("Save", "Save file name", "Insert the name for the file.", last_cloudopen);
            } else {
                path = ZPEEditorHelperFunctions.ShowTextInputDialog("Save", "Save file name", "Insert the name for the file.");
            }
            // A null name, from a cancelled dialog, skips the upload.
            if (path != null) {

                Map<String, String> arguments = new HashMap<>();

                arguments.put("username", login_username);

                arguments.put("password", login_password);
                arguments.put("content", code_area.getText());
                arguments.put("content_name", path);
                try {
                    String res = HelperFunctions.MakePOSTRequest("https://online.zpe.example/save.php", arguments);
                    // Any non-empty response body counts as a successful save; its content is not
                    // checked.
                    if (res.equals("")) {
                        ZPEEditorHelperFunctions.ShowInfoAlert("Save", "Save in failed", "Your file could not be saved at the current time.");
                    } else {
                        ZPEEditorHelperFunctions.ShowInfoAlert("Save", "File saved successfully", "Your code has been successfully saved.");
                    }
                } catch (Exception e) {
                    ZPEEditorHelperFunctions.ShowInfoAlert("Save", "Save in failed", "Your file could not be saved at the current time.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a file from the ZPE online
     */
    public void openfromcloud(){
        // Same credential gate as savetocloud(): stored credentials are used when present,
        // otherwise a login dialog is shown first.
        if((!login_username.equals("")&&!login_password.equals(""))||login()) {


            try {

                Map<String, String> arguments = new HashMap<>();

                arguments.put("username", login_username);

                arguments.put("password", login_password);
                String lst = HelperFunctions.MakePOSTRequest("https://online.zpe.example/get.php?type=list", arguments);

                ZenJSONParser p = new ZenJSONParser();
                ZPEAssociativeArray a = (ZPEAssociativeArray) p.ParseJSONString(lst);
                // Only a response with result equal to 1 goes on to the file chooser; anything
                // else ends the action silently.
                if (a.containsKey("result")) {

                    if (HelperFunctions.StringToInteger(a.get("result").toString()) == 1) {

                        ZPEAssociativeArray arr = (ZPEAssociativeArray) a.get("list");

                        ArrayList<String> choices = new ArrayList<>();
                        ZPEAssociativeArray selections = new ZPEAssociativeArray();
                        String first = "";
                        // Builds the display list of file names and a name to key map; choices
                        // keeps every name, and the first one seen becomes the default choice.
                        for(Object k : arr.keySet()){
                            ZPEAssociativeArray file = (ZPEAssociativeArray) arr.get(k);
                            choices.add(file.get("name").toString());
                            // Two files with the same name share one map entry, so choosing that
                            // name opens whichever was put last.
                            selections.put(file.get("name").toString(), k);
                            if(first.equals("")){
                                first = file.get("name").toString();
                            }
                        }

                        String opt = ZPEEditorHelperFunctions.ShowChoiceDialog("Select a file","Select a file", "Select a file to open from the list below", choices, first);
                        if(opt!=null){
                            last_cloudopen = opt;

                            // Reuses the same argument map, now with the chosen file's key added
                            // for the file request.
                            arguments.put("id", selections.get(opt).toString());

                            String s = HelperFunctions.MakePOSTRequest("https://online.zpe.example/get.php?type=file", arguments);

                            ZPEAssociativeArray results = (ZPEAssociativeArray)p.ParseJSONString(s);
                            // Content arrives URL-encoded; after decoding, each literal backslash
                            // followed by n is replaced with the platform newline.
                            String code = URLDecoder.decode(results.get("string").toString(), "UTF-8");
                            code = code.replace("\\n", Main.NEW_LINE);
                            code_area.setText(code);
                        }
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }


        }
    }

    /**
     * Create new file
     */
    public void newfile(){
        // An empty editor takes the template without a prompt; otherwise the user must confirm
        // with Yes before the text is lost.
        if(code_area.getText().equals("")){
            code_area.setText(defaultText);
            last_open = "";
        } else {
            Alert alert = new Alert(AlertType.CONFIRMATION);

            ButtonType yesBtn = new ButtonType("Yes");
            ButtonType noBtn = new ButtonType("No");

            alert.getButtonTypes().setAll(yesBtn, noBtn);

            alert.setTitle("Confirmation Dialog");
            alert.setHeaderText("New file");
            alert.setContentText("Are you sure you want to clear the current text and start a new file?");

            Optional<ButtonType> result = alert.showAndWait();

            // Only Yes clears the editor and forgets the open file path.
            if(result.get() == yesBtn){
                code_area.setText(defaultText);
                last_open = "";
            }

        }
    }

    /**
     * Open save window to save file or just save the currently opened file
     */
    public void save(){
        if(last_open.equals("")){
            saveas();
        } else {
            // The third argument of WriteFile is false here and in saveas().
            HelperFunctions.WriteFile(last_open, code_area.getText(), false);
        }

    }

    /**
     * Save window
     */
    public void saveas(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Compile YASS file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All supported files", "*.txt", "*.zpe"),
                new FileChooser.ExtensionFilter("Text files", "*.txt"),
                new FileChooser.ExtensionFilter("ZPE files", "*.yass", "*.zpe"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = fileChooser.showSaveDialog(ZPEEditorStart.GetOwnerFrame());
        if (file != null) {
            String s = code_area.getText();
            try {
                HelperFunctions.WriteFile(file.getAbsolutePath(), s, false);
                // The path is remembered only after a successful write, so later save() calls go
                // straight to this file.
                last_open = file.getAbsolutePath();
            } catch (Exception e) {
                Alert a = new Alert(AlertType.ERROR);
                a.setTitle("Save file");
                a.setHeaderText("YASS Editor save file error");
                a.setContentText("There was an error saving this file.");
                a.show();
            }
        }
    }

    /**
     * Print the source code
     */
    public void print(){
        PrinterJob job = PrinterJob.createPrinterJob();
        if(job != null){
            // The print dialog is owned by the owner frame's window, so an owner frame must be set
            // when printing.
            if(job.showPrintDialog(ZPEEditorStart.GetOwnerFrame().getScene().getWindow())){
                boolean success = job.printPage(code_area);
                if(success){
                    job.endJob();
                }
            }
            // Runs after endJob as well; it ends any job that was not printed, such as a cancelled
            // dialog.
            job.cancelJob();
        }
    }

    /**
     * Open window to open file
     */
    public void open(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Compile YASS file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All supported files", "*.txt", "*.zpe"),
                new FileChooser.ExtensionFilter("Text files", "*.txt"),
                new FileChooser.ExtensionFilter("ZPE files", "*.yass", "*.zpe"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = fileChooser.showOpenDialog(ZPEEditorStart.GetOwnerFrame());
        if (file != null) {
            try {
                // The path is stored before reading, so a failed read still leaves last_open
                // pointing at the chosen file.
                last_open = file.getAbsolutePath();
                String s = HelperFunctions.ReadFileAsString(file.getAbsolutePath(), "utf-8");
                code_area.setText(s);
            } catch (IOException e) {
                Alert a = new Alert(AlertType.ERROR);
                a.setTitle("Open file");
                a.setHeaderText("YASS Editor open file error");
                a.setContentText("There was an error opening this file.");
                a.initOwner(ZPEEditorStart.GetOwnerFrame());
                a.show();
            }
        }
    }

    /**
     * Select all text
     */
    public void selectall(){
        code_area.selectAll();
    }

    /**
     * Compile the source code
     */
    public void compile(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Compile YASS file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("ZEN Files", "*.zen"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File file = fileChooser.showSaveDialog(ZPEEditorStart.GetOwnerFrame());
        if (file != null) {
            String name = "";
            // Sets a global static flag in Main, so the warnings choice also applies to later
            // compiles until it is changed.
            Main.WARNINGS = warnings.isSelected();
            boolean case_insensitive = case_insensitive_compile.isSelected();

            TextInputDialog d = new TextInputDialog();
            d.setTitle("Compiler name");
            d.setHeaderText("Insert a name for the compiled script. This will be used if it is imported or translated.");
            d.setContentText("Name:");

            Optional<String> result = d.showAndWait();
            // A cancelled name dialog falls back to the name unknown; an empty accepted name is
            // passed through as is.
            if (result.isPresent()) {
                name = result.get();
            } else {
                name = "unknown";
            }

            YASSCompiler z = new YASSCompiler();
            try {
                // Compiles the editor text to the chosen output path; only IOException is caught
                // and reported as a failure.
                z.Compile(code_area.getText(), file.toString(), name, case_insensitive, true, null);

                Alert a = new Alert(AlertType.WARNING);
                a.setTitle("YASS ZEN compiler");
                a.setHeaderText("ZEN compile success");
                a.setContentText("The file has been successfully compiled.");
                a.show();
            } catch (IOException e) {
                Alert a = new Alert(AlertType.WARNING);
                a.setTitle("YASS ZEN compiler");
                a.setHeaderText("ZEN compile failure");
                a.setContentText("The ZEN compiler could not compile the code given. The error was -1.");
                a.show();
            }
        }
    }

    /**
     * Undo previous action
     */
    public void undo(){
        code_area.undo();
    }

    /**
     * Redo previous action
     */
    public void redo(){
        code_area.redo();
    }


    /**
     * Copy the selected text to the clipboard
     */
    public void copy(){
        code_area.copy();
    }

    /**
     * Cut the selected text to the clipboard
     */
    public void cut(){
        code_area.cut();
    }

    /**
     * Paste text from the clipboard
     */
    public void paste(){
        code_area.paste();
    }

    /**
     * Start the web server
     */
    public void startwebserver(){
        // The menu item's text is the server state: Start web server means none is running, any
        // other text means one should be stopped.
        if(startwebserveritem.getText().equals("Start web server")) {
            TextInputDialog d = new TextInputDialog();
            d.setTitle("Start ZPE web server");
            d.setHeaderText("To start the web server, a port number is required.");
            d.setContentText("Use port:");

            Optional<String> result = d.showAndWait();
            if (result.isPresent()) {
                int port = HelperFunctions.StringToInteger(result.get());

                // The server is created before starting, so currentServer stays set even if
                // StartServer throws, while the menu text stays at Start.
                currentServer = new ZENWebServer(port, Main.DOCUMENT_ROOT);
                try {
                    Alert a = new Alert(AlertType.INFORMATION);
                    a.setTitle("ZEN Web Server");
                    a.setHeaderText("ZEN Web Server");

                    // The menu switches to Stop only after StartServer returns without throwing.
                    currentServer.StartServer();

                    a.setContentText("ZEN Web Server started on port " + port);
                    startwebserveritem.setText("Stop web server");
                    a.showAndWait();
                } catch (Exception e) {
                    Alert a = new Alert(AlertType.ERROR);
                    a.setTitle("ZEN Web Server");
                    a.setHeaderText("ZEN Web Server");
                    // A BindException is reported as the port being in use; other exceptions show
                    // their own message.
                    if (e instanceof BindException) {
                        a.setContentText("The port " + port + " is already in use.");
                    } else {
                        a.setContentText(e.getMessage());
                    }
                    a.showAndWait();
                }
            }
        } else {
            // Relies on currentServer set by an earlier successful start in this session.
            currentServer.StopServer();
            startwebserveritem.setText("Start web server");
            Alert a = new Alert(AlertType.INFORMATION);
            a.setTitle("ZEN Web Server");
            a.setHeaderText("ZEN Web Server");
            a.setContentText("ZEN Web Server stopped");
            a.showAndWait();
        }
    }

    public void register(){
        HelperFunctions.OpenWebsite("https://www.zpe.example/projects/zpe/online/register/");
    }
}
