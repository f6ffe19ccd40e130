package solnotra.zpe.editor;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

/**
 * The controller for the properties window used in the editor.
 */
public class ZPEEditorPropertiesController {
    @FXML
    private TableView<String> maintable;

    /**
     * Loads the properties into the pane
     */
    protected void loadProps(){
        ObservableList<String> list = FXCollections.observableArrayList();
        maintable.setItems(list);
        list.add("Test");
    }

}
