/*
 * Fills the editor's properties table with one read-only text row for each entry of the
 * zpe.properties file in the .zpe_tools folder under the user's home, each row shown as 'key =
 * value'.
 */
package solnotra.zpe.editor;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import solnotra.HelperFunctions;

/**
 * The controller for the properties window used in the editor.
 */
public class ZPEEditorPropertiesController {
    @FXML
    private TableView<String> maintable;
    @FXML
    private TableColumn<String, String> propcolumn;

    /**
     * Loads the properties into the pane
     */
    protected void loadProps(){
        ObservableList<String> list = FXCollections.observableArrayList();
        // The list is attached before it is filled, so the table shows rows as they are added.
        maintable.setItems(list);
        propcolumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue()));
        HelperFunctions.ReadProperties(System.getProperty("user.home") + "/.zpe_tools/" + "zpe.properties").forEach((k, v) -> list.add(k + " = " + v));
    }

}
