/*
 * Exercises single tiles in the main window's list: what import shows for each image, how the
 * scale boxes filter input and follow the aspect lock, duplicate and remove with their slide, and
 * New clearing everything. Rows sit 83 pixels apart below a top offset of 24, and the list's
 * preferred height is 48 plus 83 per row. enter fires the Enter key release that commits a typed
 * size, and ExportTest and ProjectTest use it too.
 */
package selrebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class TileTest extends FxTest {

	/**
	 * The scale boxes commit a size on the release of Enter, so this one key-released event is
	 * enough.
	 */
	static void enter(TextField field) {
		field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
	}

	@Test
	void importShowsEachImagesSizeDepthAndChoices() throws Exception {
		start();
		List<IconTile> tiles = load(png(), jpg(), bmp(), bad());
		on(() -> {
			assertEquals("Resolution:  100x50", tiles.get(0).imageRes.getText());
			assertEquals("Bit Depth:  32", tiles.get(0).imageBDepth.getText());
			// The output depth choices stop at the source depth: 32 for the PNG, 24 for the JPEG
			// and 8 for the indexed BMP.
			assertEquals(List.of(1, 4, 8, 16, 24, 32), tiles.get(0).bitDepthSelector.getItems());
			assertEquals(32, tiles.get(0).getOutputBpp());
			assertEquals("Resolution:  40x40", tiles.get(1).imageRes.getText());
			assertEquals(List.of(1, 4, 8, 16, 24), tiles.get(1).bitDepthSelector.getItems());
			assertEquals("Bit Depth:  8", tiles.get(2).imageBDepth.getText());
			assertEquals(List.of(1, 4, 8), tiles.get(2).bitDepthSelector.getItems());
			assertFalse(tiles.get(2).isError());
			assertTrue(tiles.get(3).isError());
			assertEquals("Error Loading", tiles.get(3).progressLabel.getText());
			assertEquals("Resolution:  ?x?", tiles.get(3).imageRes.getText());
			assertTrue(tiles.get(3).scaleWidth.isDisabled());
			// With four rows the height is 4 * 83 + 48 = 380.
			assertEquals(4 * 83.0 + 48.0, win.getListPane().getPrefHeight());
			return null;
		});

		// Closing the window while images still load ends that load, and the next start loads again
		File big = image("big.png", 1500, 1500, BufferedImage.TYPE_INT_ARGB, "png");
		on(() -> {
			// Two imports of a 1500x1500 image leave reading in progress when the window closes
			// just after.
			win.beginImport(List.of(big));
			win.beginImport(List.of(big));
			return null;
		});
		closeMain();
		start();
		// A fresh import after the restart must still finish loading.
		load(jpg());
	}

	@Test
	void scaleBoxesKeepDigitsAndFollowTheAspectLock() throws Exception {
		start();
		IconTile tile = load(png()).get(0);
		on(() -> {
			// Non-digits are dropped as they are typed, so 5x0 becomes 50.
			tile.scaleWidth.setText("5x0");
			assertEquals("50", tile.scaleWidth.getText());
			enter(tile.scaleWidth);
			// The lock keeps the 100:50 ratio, so width 50 gives 25.
			assertEquals("25", tile.scaleHeight.getText());
			tile.scaleHeight.setText("-7");
			// The minus sign is dropped, and Enter on height 7 then gives width 14.
			assertEquals("7", tile.scaleHeight.getText());
			enter(tile.scaleHeight);
			assertEquals("14", tile.scaleWidth.getText());
			tile.scaleHeight.setText("0");
			// A lone 0 is cleared.
			assertEquals("", tile.scaleHeight.getText());
			tile.scaleWidth.setText("abc");
			assertEquals("", tile.scaleWidth.getText());
			enter(tile.scaleWidth);
			// Enter on an empty width falls back to the source size, 100x50.
			assertEquals(100, tile.getScaledWidth());
			assertEquals(50, tile.getScaledHeight());

			tile.lockRes.fire();
			assertFalse(tile.lockRes.isSelected());
			assertSame(SelrebexMainWin.avacadoToggleUnlockedSmall, ((ImageView) tile.lockRes.getGraphic()).getImage());
			tile.scaleWidth.setText("80");
			tile.scaleHeight.setText("10");
			enter(tile.scaleWidth);
			// While unlocked, the height keeps the typed 10.
			assertEquals("10", tile.scaleHeight.getText());
			tile.lockRes.fire();
			assertTrue(tile.lockRes.isSelected());
			// Locking again derives the height from the width: 80 * 50 / 100 = 40.
			assertEquals("40", tile.scaleHeight.getText());

			tile.bitDepthSelector.getSelectionModel().select(Integer.valueOf(16));
			assertEquals(16, tile.getOutputBpp());
			// 16 bits can be chosen for image output, but the icon entry uses 24.
			assertEquals(24, tile.getOutputBppICO());
			tile.pngCompress.fire();
			assertTrue(tile.pngOutput());
			return null;
		});
	}

	/**
	 * Duplicate inserts a copy directly after its original, and closing a tile removes it and
	 * slides the rows below up one step.
	 */
	@Test
	void duplicateCopiesSettingsAndRemoveSlidesTheRestUp() throws Exception {
		start();
		List<IconTile> tiles = load(png(), jpg());
		IconTile first = tiles.get(0), second = tiles.get(1);
		on(() -> {
			first.scaleWidth.setText("50");
			enter(first.scaleWidth);
			first.bitDepthSelector.getSelectionModel().select(Integer.valueOf(8));
			first.pngCompress.setSelected(true);
			first.lockRes.fire();
			first.duplicateButton.fire();
			return null;
		});
		IconTile copy = on(() -> tiles.get(1));
		on(() -> {
			assertEquals(3, tiles.size());
			assertSame(second, tiles.get(2));
			assertEquals(first.imgSrc, copy.imgSrc);
			assertEquals("50", copy.scaleWidth.getText());
			assertEquals("25", copy.scaleHeight.getText());
			assertEquals(8, copy.getOutputBpp());
			assertTrue(copy.pngOutput());
			// The copy takes the original's unlocked state.
			assertFalse(copy.lockRes.isSelected());
			assertEquals(100, copy.imageWidth);
			return null;
		});
		// Rows move to 24 + index * 83, so the copy ends at 107 and the second tile at 190.
		until(() -> second.container.getTranslateY() == 24 + 2 * 83 && copy.container.getTranslateY() == 24 + 83);

		on(() -> {
			first.closeButton.fire();
			return null;
		});
		// After the close, the copy and the second tile slide to 24 and 107, and the first tile's
		// container leaves the pane.
		until(() -> tiles.size() == 2 && copy.container.getTranslateY() == 24 && second.container.getTranslateY() == 24 + 83
				&& !win.getListPane().getChildren().contains(first.container));
		assertSame(copy, on(() -> tiles.get(0)));
	}

	@Test
	void newProjectClearsTheTilesAndTitle() throws Exception {
		start();
		load(png(), jpg());
		on(() -> {
			stage.setTitle("Selrebex - old");
			win.newProject(null);
			return null;
		});
		until(() -> win.getTiles().isEmpty() && win.getListPane().getChildren().isEmpty());
		assertEquals("Selrebex", on(stage::getTitle));
		// With no tiles the list is still sized for one row: 48 + 83 = 131.
		assertEquals(131.0, on(() -> win.getListPane().getPrefHeight()));
	}
}
