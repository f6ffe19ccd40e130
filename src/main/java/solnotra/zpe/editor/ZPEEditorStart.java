package solnotra.zpe.editor;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The class used to start the ZPE editor
 */
public class ZPEEditorStart {

    /**
     * The owner stage
     */
    static Stage OWNER_FRAME_FX = null;

    /**
     * Sets the owner stage being used by the editor
     * @param frame The owner stage
     */
    public static void SetOwnerFrame(Stage frame) {
        OWNER_FRAME_FX = frame;
    }

    /**
     * Returns the owner stage in use by the editor
     * @return The owner frame
     */
    public static Stage GetOwnerFrame() {
        return OWNER_FRAME_FX;
    }

    /**
     * Starts the ZPE editor
     * @param args Arguments passed into the program
     */
    public static void Start(String[] args) {
        Platform.setImplicitExit(true);
        Application.launch(ZPEEditorMain.class, args);
    }

}
