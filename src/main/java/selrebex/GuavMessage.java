/*
 * Controls a message dialog: prepare keeps the stage and sets the title label and text area, and
 * dismiss closes that stage, so prepare must come first.
 */
package selrebex;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class GuavMessage {
	private Stage thisStage;
	
	@FXML
	private Label messageTitle;
	@FXML
	private TextArea messageText;
	
	protected void prepare(Stage thisStage, String title, String message) {
		this.thisStage = thisStage;
		
		messageTitle.setText(title);
		messageText.setText(message);
	}
	
	@FXML
	protected void dismiss(ActionEvent event) {
		thisStage.close();
	}
}
