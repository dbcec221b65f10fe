/*
 * Checks the project file that Save writes and Open reads: its binary layout, that a cancelled
 * save leaves an existing file as it was, and that reopening restores tile settings. It also
 * covers the popups shown when there is nothing to save or export, when images are still loading,
 * or when the file is not a project. The layout read here is a float version and an entry count.
 * Then, for each loaded tile, it holds a UTF path, width, height and bit depth, plus booleans for
 * PNG compression and the aspect lock.
 */
package selrebex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectTest extends FxTest {

	@Test
	void saveThenOpenBringsBackTheTilesThatLoaded() throws Exception {
		start();
		File a = png(), b = jpg(), c = bmp();
		List<IconTile> tiles = load(a, b, c, bad());
		on(() -> {
			tiles.get(0).scaleWidth.setText("50");
			TileTest.enter(tiles.get(0).scaleWidth);
			tiles.get(0).bitDepthSelector.getSelectionModel().select(Integer.valueOf(8));
			tiles.get(0).pngCompress.setSelected(true);
			// b is unlocked and then given a width without Enter, so no height is derived and b is
			// saved with height -1.
			tiles.get(1).lockRes.fire();
			tiles.get(1).scaleWidth.setText("30");
			return null;
		});
		// With currentProject set, saveProject writes to this file, which is then read directly.
		File project = new File(dir, "icons.gpf");
		set("currentProject", project);
		on(() -> {
			win.saveProject(null);
			return null;
		});
		idle();

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(project)))) {
			assertEquals(1.01f, in.readFloat());
			assertEquals(3, in.readInt(), "the error tile is not counted");
			// a is saved at 50x25 and 8 bits, compressed, with the lock still on.
			assertEntry(in, a, 50, 25, 8, true, true);
			assertEntry(in, b, 30, -1, 24, false, false);
			// c was never scaled, so both sizes are -1, and its lock is on by default.
			assertEntry(in, c, -1, -1, 8, false, true);
			// Nothing follows the third entry.
			assertEquals(-1, in.read());
		}
		// A save cancelled before its entries are written leaves the file as it was
		byte[] saved = Files.readAllBytes(project.toPath());
		Constructor<ProjectSave> create = ProjectSave.class.getDeclaredConstructor(SelrebexMainWin.class);
		create.setAccessible(true);
		// A ProjectSave made through its private constructor is marked cancelled before run, so
		// run must not touch the saved file.
		ProjectSave.singleton = on(() -> create.newInstance(win));
		ProjectSave.setCancelled();
		ProjectSave.singleton.run();
		assertArrayEquals(saved, Files.readAllBytes(project.toPath()));
		closeMain();

		// c is deleted before reopening, and the reopened project ends with exactly two tiles, for
		// a and b.
		Files.delete(c.toPath());
		start(new File(dir, "dropped.png").getPath(), project.getPath());
		loaded(2);
		// The title takes the project name without its extension: icons.gpf gives Selrebex -
		// icons.
		assertEquals("Selrebex - icons", on(stage::getTitle));
		on(() -> {
			IconTile first = win.getTiles().get(0), second = win.getTiles().get(1);
			assertEquals(a, first.imgSrc);
			assertEquals("50", first.scaleWidth.getText());
			assertEquals("25", first.scaleHeight.getText());
			assertEquals(8, first.getOutputBpp());
			assertTrue(first.pngOutput());
			assertTrue(first.lockRes.isSelected());
			assertEquals(b, second.imgSrc);
			assertEquals("30", second.scaleWidth.getText());
			// b's height, saved as -1, comes back as an empty box.
			assertEquals("", second.scaleHeight.getText());
			assertEquals(24, second.getOutputBpp());
			assertFalse(second.lockRes.isSelected());
			return null;
		});
	}

	static void assertEntry(DataInputStream in, File path, int width, int height, int bpp, boolean compress, boolean lock)
			throws Exception {
		assertEquals(path.getPath(), in.readUTF());
		assertEquals(width, in.readInt());
		assertEquals(height, in.readInt());
		assertEquals(bpp, in.readInt());
		assertEquals(compress, in.readBoolean());
		assertEquals(lock, in.readBoolean());
	}

	/**
	 * Each refusal only shows an FYI popup; the last happens because beginImport has already
	 * started reading when saveProject runs in the same FX task.
	 */
	@Test
	void savingOrExportingAnEmptyOrLoadingProjectOnlyTellsSo() throws Exception {
		start();
		on(() -> {
			win.saveProject(null);
			return null;
		});
		assertEquals("There is nothing within the project to save.", message("FYI"));
		dismiss("FYI");
		on(() -> {
			win.exportIco(null);
			return null;
		});
		assertEquals("There are no loaded images to export.", message("FYI"));
		dismiss("FYI");

		// saving while an image is still being read only tells so too
		on(() -> {
			win.beginImport(List.of(png()));
			win.saveProject(null);
			return null;
		});
		assertEquals("Selrebex cannot complete this action while images are still loading.", message("FYI"));
		dismiss("FYI");
		// This lets that import finish, so the test ends with nothing loading.
		loaded(1);
	}

	/**
	 * Five arbitrary bytes given as a start argument produce an Error popup naming the file, while
	 * the window stays empty with the plain title.
	 */
	@Test
	void openingAFileThatIsNotAProjectShowsAnError() throws Exception {
		File junk = new File(dir, "junk.gpf");
		Files.write(junk.toPath(), new byte[] {1, 2, 3, 4, 5});
		start(junk.getPath());
		assertTrue(message("Error").startsWith("Selrebex was unable to open junk.gpf due to the following error:"));
		dismiss("Error");
		idle();
		assertTrue(on(() -> win.getTiles().isEmpty()));
		assertEquals("Selrebex", on(stage::getTitle));
	}
}
