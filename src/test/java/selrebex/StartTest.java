/*
 * Starts the application and checks the main window's fixed look, which command-line arguments
 * become tiles, and the settings file written on close and read at the next start.
 */
package selrebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class StartTest extends FxTest {

	@Test
	void startOpensTheWindowAndSlidesInItsButtons() throws Exception {
		start();
		assertEquals("Selrebex", on(stage::getTitle));
		assertFalse(on(stage::isResizable));
		// The stage carries six icon images.
		assertEquals(6, (int) on(() -> stage.getIcons().size()));
		List<String> tips = on(() -> {
			List<String> texts = new ArrayList<>();
			List<Node> buttons = buttonPane().getChildren();
			assertEquals(8, buttons.size());
			for (int i = 0; i < buttons.size(); i++) {
				Button b = (Button) buttons.get(i);
				assertNotNull(((ImageView) b.getGraphic()).getImage());
				// Once the slide-in has ended, each button sits 67 pixels below the previous one,
				// e.g. button 3 at 201.
				assertEquals(67.0 * i, b.getTranslateY(), 0.01, "button " + i + " slid back in place");
				texts.add(((Tooltip) b.getProperties().get("javafx.scene.control.Tooltip")).getText());
			}
			return texts;
		});
		assertEquals(List.of("New Selrebex project", "Open Selrebex project", "Save Selrebex project",
				"Save As Selrebex project", "Import images", "Export project as an icon (.ico)",
				"Export project as separate images", "Get help with Selrebex"), tips);
	}

	@Test
	void imageArgumentsAreImportedAndOthersIgnored() throws Exception {
		String a = png().getPath(), b = jpg().getPath(), c = bmp().getPath();
		// notes.txt has no image extension and is skipped, while the upper-case .BMP name still
		// counts as an image, which leaves three tiles.
		start(a, new File(dir, "notes.txt").getPath(), b, c.replace(".bmp", ".BMP"));
		loaded(3);
		assertEquals(List.of("a.png", "b.jpg", "c.BMP"), on(() -> win.getTiles().stream().map(t -> t.imgSrc.getName()).toList()));
		assertTrue(Main.isSupported("photo.JPEG"));
		// Neither a bare extension nor a name that is only a dot and an extension counts as an
		// image, and only the last extension decides.
		assertFalse(Main.isSupported("png"));
		assertFalse(Main.isSupported(".png"));
		assertFalse(Main.isSupported("project.gpf.txt"));
		// The project check also ignores case but needs a dot before gpf.
		assertTrue(Main.isGPF("Project.GPF"));
		assertFalse(Main.isGPF("gpf"));
	}

	/**
	 * The export choices are kept even when the dialog is cancelled, so JPG (index 1) and 37
	 * appear in the settings written on close.
	 */
	@Test
	void settingsAreWrittenOnCloseAndReadAtTheNextStart() throws Exception {
		start();
		Pane dialog = exportDialog(dir);
		on(() -> {
			((ChoiceBox<?>) dialog.lookup(".choice-box")).getSelectionModel().select(1);
			((Slider) dialog.lookup(".slider")).setValue(37);
			return null;
		});
		press(dialog, "Cancel");
		idle();
		closeMain();

		File prefs = new File(HOME, "SelrebexSettings.guav");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(prefs)))) {
			assertEquals(1.01f, in.readFloat());
			// Four folder paths come first; none was changed, so each is still the home folder
			// FxTest set as user.home.
			for (int i = 0; i < 4; i++) assertEquals(HOME.getPath(), in.readUTF());
			assertEquals(dir.getPath(), in.readUTF());
			// Then come the chosen format index and the slider's quality.
			assertEquals(1, in.readInt());
			assertEquals(37.0, in.readDouble());
		}

		start();
		assertEquals(dir, get("lastExport"));
		Pane again = exportDialog(dir);
		assertEquals("JPG", on(() -> ((ChoiceBox<?>) again.lookup(".choice-box")).getValue()));
		assertEquals(37.0, on(() -> ((Slider) again.lookup(".slider")).getValue()));
	}
}
