package solnotra.zpe.editor;

import solnotra.HelperFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The JavaFX application of the ZPE editor, launched by {@link ZPEEditorStart#Start(String[])}.
 */
public class ZPEEditorMain extends Application {

    /**
     * The main view, beside this class
     */
    static final String MAIN_VIEW = "ZPEEditorMain.fxml";

    @Override
    public void start(Stage stage) throws Exception {
        CreateEditor(stage);
        stage.show();
    }

    /**
     * Loads the main view into the stage with a new controller, starts the controller, makes the
     * stage the owner frame and sends the window's close request to the controller's doExit().
     * The stage is not shown.
     *
     * @param stage The stage to put the editor in
     * @return The controller of the editor
     * @throws IOException If the view cannot be loaded
     */
    static ZPEEditorController CreateEditor(Stage stage) throws IOException {
        // gui.properties is kept in ~/.zpe_tools: the folder must exist for the controller to write it,
        // and the file for startup() to read it
        File tools = new File(System.getProperty("user.home"), ".zpe_tools");
        tools.mkdirs();
        File guiProperties = new File(tools, "gui.properties");
        if (!guiProperties.exists()) {
            HelperFunctions.SaveProperties(new Properties(), guiProperties.getAbsolutePath());
        }

        FXMLLoader loader = new FXMLLoader(ZPEEditorMain.class.getResource(MAIN_VIEW));
        ZPEEditorController controller = new ZPEEditorController();
        loader.setController(controller);
        Parent root = loader.load();

        Scene scene = new Scene(root, 800, 600);
        if (HelperFunctions.IsDarkMode()) {
            scene.getStylesheets().add(ZPEEditorMain.class.getResource("application.dark.css").toExternalForm());
        } else {
            scene.getStylesheets().add(ZPEEditorMain.class.getResource("application.light.css").toExternalForm());
        }

        stage.setTitle("ZPE Editor");
        stage.setScene(scene);

        controller.mainStage = stage;
        controller.startup();

        ZPEEditorStart.SetOwnerFrame(stage);

        stage.setOnCloseRequest(event -> {
            // doExit() closes the window itself when the user confirms
            event.consume();
            controller.doExit();
        });

        return controller;
    }
}
