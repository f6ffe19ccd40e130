package solnotra.zpe.editor;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * The dialogs used by the ZPE editor (and by the runtime while the editor is open).
 * <p>
 * Every method may be called from the JavaFX application thread or from any other thread: off the
 * FX thread the dialog is shown on the FX thread and the calling thread waits for the answer.
 * </p>
 */
public class ZPEEditorHelperFunctions {

    private ZPEEditorHelperFunctions() {
    }

    /**
     * Runs the task on the FX application thread and waits for its result.
     */
    private static <T> T onFxThread(Callable<T> task) {
        if (Platform.isFxApplicationThread()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Sets the owner of a dialog to the editor's window when there is one on screen.
     */
    private static void setOwner(Dialog<?> d) {
        Stage owner = ZPEEditorStart.GetOwnerFrame();
        if (owner != null && owner.isShowing()) {
            d.initOwner(owner);
        }
    }

    private static void setText(Dialog<?> d, String title, String header, String content) {
        d.setTitle(title);
        d.setHeaderText(header);
        d.setContentText(content);
        setOwner(d);
    }

    /**
     * Shows a dialog asking for a line of text.
     *
     * @param title   The title of the dialog
     * @param header  The header text
     * @param content The label beside the text field
     * @return The text entered, or an empty string if the dialog was cancelled
     */
    public static String ShowTextInputDialog(String title, String header, String content) {
        return ShowTextInputDialog(title, header, content, "");
    }

    /**
     * Shows a dialog asking for a line of text.
     *
     * @param title        The title of the dialog
     * @param header       The header text
     * @param content      The label beside the text field
     * @param defaultValue The text already in the field
     * @return The text entered, or an empty string if the dialog was cancelled
     */
    public static String ShowTextInputDialog(String title, String header, String content, String defaultValue) {
        return onFxThread(() -> {
            TextInputDialog d = new TextInputDialog(defaultValue == null ? "" : defaultValue);
            setText(d, title, header, content);
            Optional<String> result = d.showAndWait();
            return result.orElse("");
        });
    }

    /**
     * Shows a question with Yes and No buttons.
     *
     * @return True if Yes was chosen
     */
    public static boolean ShowYesNoAlert(String title, String header, String content) {
        Boolean answer = onFxThread(() -> {
            ButtonType yes = new ButtonType("Yes", ButtonData.YES);
            ButtonType no = new ButtonType("No", ButtonData.NO);
            Alert a = new Alert(AlertType.CONFIRMATION, content, yes, no);
            setText(a, title, header, content);
            Optional<ButtonType> result = a.showAndWait();
            return result.isPresent() && result.get() == yes;
        });
        return answer != null && answer;
    }

    /**
     * Shows a message with an OK button and waits until it is closed.
     */
    public static void ShowInfoAlert(String title, String header, String content) {
        onFxThread(() -> {
            Alert a = new Alert(AlertType.INFORMATION);
            setText(a, title, header, content);
            a.showAndWait();
            return null;
        });
    }

    /**
     * Shows an alert with a long text in an expandable area below the message.
     *
     * @param type    The kind of alert
     * @param title   The title of the dialog
     * @param header  The header text
     * @param content The message
     * @param text    The long text shown in the expandable area
     */
    public static void ShowExpandedDialog(AlertType type, String title, String header, String content, String text) {
        onFxThread(() -> {
            Alert a = new Alert(type);
            setText(a, title, header, content);

            TextArea area = new TextArea(text == null ? "" : text);
            area.setEditable(false);
            area.setWrapText(true);
            area.setMaxWidth(Double.MAX_VALUE);
            area.setMaxHeight(Double.MAX_VALUE);
            GridPane.setVgrow(area, Priority.ALWAYS);
            GridPane.setHgrow(area, Priority.ALWAYS);

            GridPane expandable = new GridPane();
            expandable.setMaxWidth(Double.MAX_VALUE);
            expandable.add(area, 0, 0);

            a.getDialogPane().setExpandableContent(expandable);
            a.getDialogPane().setExpanded(true);
            a.setResizable(true);
            a.showAndWait();
            return null;
        });
    }

    /**
     * Shows a dialog asking for a username and a password.
     *
     * @return The username (key) and password (value), or null if the dialog was cancelled
     */
    public static Pair<String, String> ShowUsernameAndPasswordInputDialog(String title, String header, String content) {
        return onFxThread(() -> {
            Dialog<Pair<String, String>> d = new Dialog<>();
            d.setTitle(title);
            d.setHeaderText(header);
            setOwner(d);

            ButtonType loginButton = new ButtonType("Login", ButtonData.OK_DONE);
            d.getDialogPane().getButtonTypes().addAll(loginButton, ButtonType.CANCEL);

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 10, 10));

            TextField username = new TextField();
            username.setPromptText("Username");
            username.setId("username");
            PasswordField password = new PasswordField();
            password.setPromptText(content == null || content.isEmpty() ? "Password" : content);
            password.setId("password");

            grid.add(new Label("Username:"), 0, 0);
            grid.add(username, 1, 0);
            grid.add(new Label("Password:"), 0, 1);
            grid.add(password, 1, 1);
            d.getDialogPane().setContent(grid);

            Platform.runLater(username::requestFocus);

            d.setResultConverter(button -> {
                if (button == loginButton) {
                    return new Pair<>(username.getText(), password.getText());
                }
                return null;
            });

            Optional<Pair<String, String>> result = d.showAndWait();
            return result.orElse(null);
        });
    }

    /**
     * Shows a dialog with a list of choices.
     *
     * @param title        The title of the dialog
     * @param header       The header text
     * @param content      The label beside the list
     * @param choices      The choices
     * @param defaultValue The choice selected at first
     * @return The choice made, or null if the dialog was cancelled
     */
    public static String ShowChoiceDialog(String title, String header, String content, List<String> choices, String defaultValue) {
        return onFxThread(() -> {
            ChoiceDialog<String> d = new ChoiceDialog<>(defaultValue, choices);
            setText(d, title, header, content);
            Optional<String> result = d.showAndWait();
            return result.orElse(null);
        });
    }
}
