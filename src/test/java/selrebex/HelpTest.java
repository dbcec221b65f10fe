/*
 * Opens help from the main window and checks that its About, Import/Edit and Export buttons swap
 * what #helpArea shows, then that Close hides the window.
 */
package selrebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class HelpTest extends FxTest {

	@Test
	void helpOpensOnAboutAndSwitchesSections() throws Exception {
		start();
		on(() -> {
			win.help(null);
			return null;
		});
		// The help window appears asynchronously, so the test waits for it before looking it up.
		until(() -> window("Selrebex Help") != null);
		Parent root = on(() -> window("Selrebex Help").getScene().getRoot());
		VBox area = on(() -> (VBox) root.lookup("#helpArea"));
		assertEquals("Selrebex", on(() -> ((Label) area.getChildren().get(0)).getText()));

		press(root, "Import/Edit");
		assertTrue(on(() -> ((Label) area.getChildren().get(1)).getText()).startsWith("Import images to your project"));
		// The Import/Edit picture is the same Image as the graphic on the fifth main button,
		// Import images.
		assertEquals(on(() -> ((ImageView) ((Button) buttonPane().getChildren().get(4)).getGraphic()).getImage()),
				on(() -> ((ImageView) area.getChildren().get(0)).getImage()));

		press(root, "Export");
		assertTrue(on(() -> ((Label) area.getChildren().get(1)).getText()).startsWith("To export your project"));
		press(root, "About");
		assertEquals("Selrebex", on(() -> ((Label) area.getChildren().get(0)).getText()));

		press(root, "Close");
		until(() -> window("Selrebex Help") == null);
	}
}
