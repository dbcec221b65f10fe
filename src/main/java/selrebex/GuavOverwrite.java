/*
 * Controls a confirmation dialog that lists files an export would overwrite. prepare keeps the
 * export id and stage and fills the text, and okay or cancel then closes the stage and passes that
 * id to ImageExport to start or decline the batch.
 */
package selrebex;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class GuavOverwrite {
	private Stage thisStage;
	private int exportID;
	
	@FXML
	private TextArea messageText;
	
	protected void prepare(int exportID, Stage thisStage, List<String> files) {
		this.thisStage = thisStage;
		this.exportID = exportID;
		
		// Each file name goes on its own line after a blank line under the question.
		StringBuilder sb = new StringBuilder("Do you wish to overwrite the following files?\n");
		for(String s : files) {
			sb.append("\n");
			sb.append(s);
		}
		messageText.setText(sb.toString());
	}
	
	@FXML
	protected void okay(ActionEvent event) {
		thisStage.close();
		ImageExport.startBatchExport(exportID);
	}
	
	@FXML
	protected void cancel(ActionEvent event) {
		thisStage.close();
		ImageExport.declineBatchExport(exportID);
	}
}
