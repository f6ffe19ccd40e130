/*
 * Runs YASS code for the editor's console window and shows its output there. interpret redirects
 * standard output and error into the text area, runs the code with the editor's current options,
 * and remembers it so rerun can repeat it. The other handlers clear, save or close the window.
 */
package solnotra.zpe.editor;

import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ZPEEditorConsoleController {

    @FXML
    private TextArea console_out;

    Stage thisStage = null;
    ZPEEditorController ownerController = null;

    String lastCode = "";
    String[] lastArgs = new String[0];

    /**
     * Interprets the code that was passed
     *
     * @param code The YASS code to run
     * @param args Arguments to take with this code
     */
    protected void interpret(String code, String[] args) {

        // Each write is posted to the JavaFX application thread as an updateText, since JavaFX
        // controls may only be changed on that thread.
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                Platform.runLater(new updateText(String.valueOf((char) b)));
            }

            public void write(byte[] b, int off, int len) throws IOException {
                Platform.runLater(new updateText(new String(b, off, len)));
            }

            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }
        };

        PrintStream stream = new PrintStream(out, true);
        // The redirection applies to the whole process and stays in place after the run, so later
        // printing anywhere in the program also lands in this console.
        System.setOut(stream);
        System.setErr(stream);

        YASSRuntimeInterpreter yass = new YASSRuntimeInterpreter();

        Stage prevFrame = ZPEEditorStart.GetOwnerFrame();
        try {
            // During the run the editor's owner stage is this console's stage. The finally block
            // restores the previous one even if interpretation throws.
            ZPEEditorStart.SetOwnerFrame(thisStage);
            boolean case_insensitive = true;

            if (ownerController.clearbeforerun.isSelected()) {
                console_out.clear();
            }
            // Copies the type-checking checkbox into the global Main.TYPED flag, which stays set
            // after the run.
            Main.TYPED = ownerController.typechecked.isSelected();
            // These are stored before interpreting, so rerun repeats the last attempt even when it
            // failed.
            lastCode = code;
            lastArgs = args;
            yass.Interpret(code, args, case_insensitive, false);
            console_out.selectPositionCaret(console_out.getText().length());
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        } finally {
            ZPEEditorStart.SetOwnerFrame(prevFrame);
        }

    }

    /**
     * Closes the console window
     */
    public void close() {
        // Clears the owner's handle to this controller so the owner no longer sees an open
        // console.
        ownerController.consoleWindowController = null;
        thisStage.close();
    }

    /**
     * Clears the console
     */
    public void clearconsole() {
        console_out.setText("");
    }

    /**
     * Saves the output from the console window
     */
    public void saveoutput() {

        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        fileChooser.setTitle("Compile YASS file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Text files", "*.txt"),
                new FileChooser.ExtensionFilter("All files", "*.*")
        );

        // Show save file dialog
        File file = fileChooser.showSaveDialog(thisStage);

        if (file != null) {
            String s = console_out.getText();
            try {
                // Any failure while writing is shown as an error alert rather than thrown.
                HelperFunctions.WriteFile(file.getAbsolutePath(), s, false);
            } catch (Exception e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Save file");
                alert.setHeaderText("YASS Editor save file error");
                alert.setContentText("There was an error saving this file.");
                alert.show();
            }
        }
    }

    /**
     * Reruns the previous command
     */
    public void rerun() {
        interpret(lastCode, lastArgs);
    }

    //Appends text to the console on the FX application thread
    class updateText implements Runnable {
        String s = "";

        updateText(String text) {
            s = text;
        }

        public void run() {
            console_out.appendText(s);
            // Moving the caret to the end keeps the newest output in view; deselect then drops the
            // selection that this call leaves.
            console_out.selectPositionCaret(console_out.getText().length());
            console_out.deselect();
        }
    }
}
