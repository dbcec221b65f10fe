package selrebex;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the JavaFX toolkit once and runs Selrebex as Main joins it, on images the tests make. */
abstract class FxTest {
	/**
	 * Set once for the whole run, before any test starts the app.
	 */
	static final File HOME;
	static {
		try {
			HOME = Files.createTempDirectory("selrebex-home").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Settings are read from and written under user.home, so this keeps them in a temporary
		// folder.
		System.setProperty("user.home", HOME.getPath());
		// Without this, closing the main window at the end of a test would end the toolkit, and
		// later runLater calls would never run.
		Platform.setImplicitExit(false);
		// Platform.startup throws if called twice, so it sits in the static block, which runs once
		// for all subclasses.
		Platform.startup(() -> {});
	}

	/**
	 * Fresh for each test; the images the tests make are written here.
	 */
	@TempDir
	File dir;
	Stage stage;
	SelrebexMainWin win;

	/**
	 * Closes every window and deletes the settings file, so the next test starts with defaults.
	 */
	@AfterEach
	void closeAll() throws Exception {
		closeMain();
		on(() -> {
			// Copied first, because hiding a window removes it from the live list being iterated.
			for (Window w : new ArrayList<>(Window.getWindows())) w.hide();
			return null;
		});
		// Removing the settings file means the next start cannot read options saved here.
		new File(HOME, "SelrebexSettings.guav").delete();
	}

	/** Closes the main window as its close button does. */
	void closeMain() throws Exception {
		// Cleared before the FX call, so a second call, such as closeAll after an explicit
		// closeMain, does nothing.
		if (stage == null) return;
		final Stage s = stage;
		stage = null;
		on(() -> {
			// Stage.close() does not send a close request, so it is fired by hand to run the
			// window's close handler, which writes the settings.
			s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
			s.close();
			return null;
		});
	}

	/**
	 * Runs the task on the FX thread and waits up to 20 seconds; its exceptions come back wrapped.
	 * It must not be called from the FX thread, or it waits for itself until the timeout.
	 */
	static <T> T on(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Polls the condition on the FX thread every 40 ms and fails after 30 seconds.
	 */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!on(condition)) {
			if (System.nanoTime() > end) fail("timed out waiting");
			Thread.sleep(40);
		}
	}

	/** Main.start on a new stage with these arguments; waits for the buttons to slide in. */
	void start(String... args) throws Exception {
		// Main reads its arguments from this static field, so the test sets it instead of
		// launching the app.
		Field arguments = Main.class.getDeclaredField("arguments");
		arguments.setAccessible(true);
		arguments.set(null, args);
		stage = on(() -> {
			Stage s = new Stage();
			new Main().start(s);
			return s;
		});
		win = ImageLoader.mainWin;
		// The button pane stays disabled until the buttons have slid in.
		until(() -> !buttonPane().isDisabled());
	}

	Pane buttonPane() {
		return (Pane) stage.getScene().lookup("#buttonPane");
	}

	/** Waits until a progress popup or export dialog is done and the buttons are back. */
	void idle() throws Exception {
		// A popup or dialog adds a third child to the root, so two children means none is open.
		until(() -> !buttonPane().isDisabled() && !(boolean) get("loading")
				&& ((Pane) stage.getScene().getRoot()).getChildren().size() == 2);
	}

	/** Opens the batch export's format popup, as the export button does once its folder is chosen. */
	Pane exportDialog(File folder) throws Exception {
		set("lastExport", folder);
		// Timeline stopped means the dialog has finished sliding in; it is then the root's third
		// child.
		call("createExportDialog");
		until(() -> ((Timeline) get("progressTimeline")).getStatus() == Animation.Status.STOPPED);
		return on(() -> (Pane) ((Pane) stage.getScene().getRoot()).getChildren().get(2));
	}

	/** Imports the files as the import button does after its file chooser; waits for them to load. */
	List<IconTile> load(File... files) throws Exception {
		on(() -> {
			win.beginImport(Arrays.asList(files));
			return null;
		});
		return loaded(files.length);
	}

	/** Waits until the window holds that many tiles, all of them loaded, and nothing else is going on. */
	List<IconTile> loaded(int count) throws Exception {
		// Error tiles count as loaded, so a bad file does not keep this waiting.
		until(() -> win.getTiles().size() == count && win.getTiles().stream().allMatch(IconTile::isLoaded));
		idle();
		return win.getTiles();
	}

	Object get(String field) throws Exception {
		Field f = SelrebexMainWin.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(win);
	}

	void set(String field, Object value) throws Exception {
		Field f = SelrebexMainWin.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(win, value);
	}

	/** Calls a private step of the main window, as its handler does once a file chooser has answered. */
	void call(String name, Object... args) throws Exception {
		// Matches by name and parameter count only; the first such method wins.
		for (Method m : SelrebexMainWin.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				on(() -> m.invoke(win, args));
				return;
			}
		}
		fail("no method " + name);
	}

	/**
	 * Null when no showing stage has that title.
	 */
	static Stage window(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) return (Stage) w;
		}
		return null;
	}

	/** Waits for the popup of that title and gives the text of its message. */
	static String message(String title) throws Exception {
		until(() -> window(title) != null);
		return on(() -> ((TextArea) window(title).getScene().lookup("#messageText")).getText());
	}

	/** Closes the popup of that title with its Okay button. */
	static void dismiss(String title) throws Exception {
		press(window(title).getScene().getRoot(), "Okay");
		until(() -> window(title) == null);
	}

	static void press(Parent root, String text) throws Exception {
		on(() -> {
			// The first button with matching text is fired; none throws, and the error comes back
			// through on().
			for (Node n : root.lookupAll(".button")) {
				if (n instanceof Button && text.equals(((Button) n).getText())) {
					((Button) n).fire();
					return null;
				}
			}
			throw new AssertionError("no button " + text);
		});
	}

	/**
	 * Gradient fill: red rises with x and green with y; alpha is 0x80 and blue 0x40, and types
	 * without alpha drop it. For example, x = 50 of 100 gives red 127.
	 */
	File image(String name, int width, int height, int type, String format) throws IOException {
		BufferedImage img = new BufferedImage(width, height, type);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) img.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80000040);
		}
		File file = new File(dir, name);
		// ImageIO.write returns false rather than throwing when no writer fits the format and
		// image type.
		if (!ImageIO.write(img, format, file)) throw new IOException("no writer for " + format);
		return file;
	}

	/**
	 * Each call rewrites the same a.png, so two calls give one path. This one is 100x50, 32-bit
	 * ARGB.
	 */
	File png() throws IOException {
		return image("a.png", 100, 50, BufferedImage.TYPE_INT_ARGB, "png");
	}

	File jpg() throws IOException {
		return image("b.jpg", 40, 40, BufferedImage.TYPE_INT_RGB, "jpg");
	}

	File bmp() throws IOException {
		// The indexed type makes an 8-bit BMP, which the tests expect as depth 8.
		return image("c.bmp", 30, 20, BufferedImage.TYPE_BYTE_INDEXED, "bmp");
	}

	/**
	 * Named like an image, so it is imported, but it cannot be decoded and becomes an error tile.
	 */
	File bad() throws IOException {
		File file = new File(dir, "bad.png");
		Files.writeString(file.toPath(), "this is text, not an image");
		return file;
	}
}
