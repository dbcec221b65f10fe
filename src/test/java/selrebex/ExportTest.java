/*
 * Drives the main window through its two export paths, a single .ico and a folder of separate
 * images, and reads every written file back with image4j or ImageIO to check sizes, depths and
 * names. Each test starts the window, loads images made by FxTest, changes tile controls on the FX
 * thread, and then triggers the export through the same private steps the buttons reach. It waits
 * with idle before reading any file. The error tile made by bad() never produces output, so the
 * counts and names skip it.
 */
package selrebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;
import net.sf.image4j.codec.ico.ICOImage;

import org.junit.jupiter.api.Test;

class ExportTest extends FxTest {

	@Test
	void icoHoldsEveryLoadedTileAtItsSizeAndDepth() throws Exception {
		start();
		// The left half has alpha 0xC8 and the right half alpha 0x01, so the icon's one-bit
		// transparency mask gets one clear case on each side, which the last two asserts check.
		BufferedImage semi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) semi.setRGB(x, y, x < 8 ? 0xC8FF0000 : 0x010000FF);
		}
		File semiFile = new File(dir, "semi.png");
		ImageIO.write(semi, "png", semiFile);
		// There are six tiles and index 4 is the error tile, so the icon should hold five images
		// in tile order: 0 to 3, then 5.
		List<IconTile> tiles = load(png(), jpg(), bmp(), bmp(), bad(), semiFile);
		on(() -> {
			tiles.get(5).bitDepthSelector.getSelectionModel().select(Integer.valueOf(8));
			// The aspect lock is on by default, so width 15 on the 30x20 bitmap becomes 15x10 once
			// Enter is released.
			tiles.get(3).scaleWidth.setText("15");
			TileTest.enter(tiles.get(3).scaleWidth);
			// Width 32 on the 100x50 PNG gives 32x16, and this entry is also PNG-compressed.
			tiles.get(0).scaleWidth.setText("32");
			TileTest.enter(tiles.get(0).scaleWidth);
			tiles.get(0).pngCompress.setSelected(true);
			// The icon is not written at 16 bits, so this JPEG entry comes back at 24, as
			// getOutputBppICO reports.
			tiles.get(1).bitDepthSelector.getSelectionModel().select(Integer.valueOf(16));
			tiles.get(2).bitDepthSelector.getSelectionModel().select(Integer.valueOf(4));
			return null;
		});
		File ico = new File(dir, "icon.ico");
		// This is the step the ICO button reaches once its file chooser has answered: a progress
		// popup that writes the icon to this file.
		call("createProgressWindow", SelrebexMainWin.PROGRESSTYPE_EXPORTICO, ico);
		idle();

		List<ICOImage> images = ICODecoder.readExt(ico);
		// The count is five, not six, because the error tile is left out.
		assertEquals(5, images.size());
		assertIcon(images.get(0), 32, 16, 32, true);
		assertIcon(images.get(1), 40, 40, 24, false);
		assertIcon(images.get(2), 30, 20, 4, false);
		assertIcon(images.get(3), 15, 10, 8, false);
		assertIcon(images.get(4), 16, 16, 8, false);
		// the AND mask keeps mostly opaque pixels and drops nearly transparent ones
		assertEquals(0xFF, images.get(4).getImage().getRGB(0, 0) >>> 24);
		assertEquals(0, images.get(4).getImage().getRGB(15, 0) >>> 24);
	}

	/**
	 * This compares one decoded icon entry with the expected width, height, colour depth and PNG
	 * compression.
	 */
	static void assertIcon(ICOImage icon, int width, int height, int depth, boolean png) {
		assertEquals(width, icon.getWidth());
		assertEquals(height, icon.getHeight());
		assertEquals(depth, icon.getColourDepth());
		assertEquals(png, icon.isPngCompressed());
	}

	/** The export popup: a format, a quality, then Okay. */
	void exportTo(File folder, String format, double quality) throws Exception {
		Pane dialog = exportDialog(folder);
		on(() -> {
			((ChoiceBox<?>) dialog.lookup(".choice-box")).getSelectionModel().select(List.of("PNG", "JPG", "BMP").indexOf(format));
			((Slider) dialog.lookup(".slider")).setValue(quality);
			return null;
		});
		// The dialog closes and the export starts, so callers still need idle before reading
		// files.
		press(dialog, "Okay");
	}

	/**
	 * This gives the bits per pixel of the file as read back, which shows the depth the writer
	 * really used, e.g. 24 for a JPEG.
	 */
	static int depth(File file) throws Exception {
		return ImageIO.read(file).getColorModel().getPixelSize();
	}

	/**
	 * This exports the same tiles three times to one folder, once at quality 100 and twice at
	 * quality 5, checking names, sizes and the overwrite prompt.
	 */
	@Test
	void batchExportNamesEachFileAndAsksBeforeOverwriting() throws Exception {
		start();
		File a = png();
		// a is loaded twice, so two outputs want the same name, and bad() gives an error tile that
		// is not exported.
		List<IconTile> tiles = load(a, a, jpg(), bmp(), bad());
		on(() -> {
			tiles.get(0).scaleWidth.setText("50");
			TileTest.enter(tiles.get(0).scaleWidth);
			tiles.get(1).scaleWidth.setText("50");
			TileTest.enter(tiles.get(1).scaleWidth);
			return null;
		});
		File out = new File(dir, "out");
		out.mkdir();
		exportTo(out, "JPG", 100);
		idle();
		// A name is the source base name, size, depth and extension; the second a at the same size
		// gets (0) appended instead of replacing the first.
		File first = new File(out, "a_50x25_24bit.jpg"), copy = new File(out, "a_50x25_24bit(0).jpg");
		// The unscaled 40x40 JPEG's name carries 40 alone, while the unscaled bitmap's name
		// carries 30x20 and its source depth of 8.
		File b = new File(out, "b_40_24bit.jpg"), c = new File(out, "c_30x20_8bit.jpg");
		assertEquals(List.of(first.getName(), copy.getName(), b.getName(), c.getName()).stream().sorted().toList(),
				List.of(out.list()).stream().sorted().toList());
		BufferedImage img = ImageIO.read(first);
		assertEquals(50, img.getWidth());
		assertEquals(25, img.getHeight());
		assertEquals(24, depth(first));
		assertEquals(40, ImageIO.read(b).getWidth());
		// This is the size at quality 100, the reference for the two runs at quality 5.
		long best = first.length();

		exportTo(out, "JPG", 5);
		// The Overwrite popup names every file already in the folder, since each one would be
		// replaced.
		String asked = message("Overwrite");
		for (String name : out.list()) assertTrue(asked.contains(name), name);
		press(window("Overwrite").getScene().getRoot(), "Cancel");
		idle();
		// Cancel writes nothing, so the file keeps its quality-100 size.
		assertEquals(best, first.length());

		exportTo(out, "JPG", 5);
		message("Overwrite");
		press(window("Overwrite").getScene().getRoot(), "Okay");
		idle();
		assertTrue(first.length() < best, "written again at the lower quality");
		// Overwriting replaces files in place, so there are still four files and no further
		// numbered copies.
		assertEquals(4, out.list().length);
	}

	/**
	 * PNG writes each tile at its chosen depth, from 32 down to 4; BMP writes the unscaled 32-bit
	 * a at 24, while the 8-bit and 4-bit tiles keep their depths.
	 */
	@Test
	void pngKeepsTheChosenDepthAndBmpStopsAt24() throws Exception {
		start();
		List<IconTile> tiles = load(png(), png(), bmp(), bmp());
		on(() -> {
			// The second bitmap at width 15 becomes 15x10 and keeps its source depth of 8, as the
			// name c_15x10_8bit shows.
			tiles.get(3).scaleWidth.setText("15");
			TileTest.enter(tiles.get(3).scaleWidth);
			tiles.get(1).scaleWidth.setText("50");
			TileTest.enter(tiles.get(1).scaleWidth);
			tiles.get(1).bitDepthSelector.getSelectionModel().select(Integer.valueOf(8));
			tiles.get(2).bitDepthSelector.getSelectionModel().select(Integer.valueOf(4));
			return null;
		});
		File pngs = new File(dir, "png"), bmps = new File(dir, "bmp");
		pngs.mkdir();
		bmps.mkdir();
		exportTo(pngs, "PNG", 90);
		idle();
		assertEquals(32, depth(new File(pngs, "a_100x50_32bit.png")));
		assertEquals(8, depth(new File(pngs, "a_50x25_8bit.png")));
		// The 8-bit file still has the scaled size, 50x25.
		assertEquals(25, ImageIO.read(new File(pngs, "a_50x25_8bit.png")).getHeight());
		assertEquals(4, depth(new File(pngs, "c_30x20_4bit.png")));
		assertEquals(8, depth(new File(pngs, "c_15x10_8bit.png")));

		exportTo(bmps, "BMP", 90);
		idle();
		// BMP output does not go above 24 bits, so the 32-bit tile comes back at 24.
		assertEquals(24, depth(new File(bmps, "a_100x50_24bit.bmp")));
		assertEquals(8, depth(new File(bmps, "a_50x25_8bit.bmp")));
		assertEquals(4, depth(new File(bmps, "c_30x20_4bit.bmp")));
		assertEquals(8, depth(new File(bmps, "c_15x10_8bit.bmp")));
	}
}
