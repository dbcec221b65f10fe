/*
 * Starts the JavaFX window. main stores the command-line arguments in a static field. start keeps
 * only the arguments whose extension isSupported accepts, loads the main FXML layout and passes
 * the stage and the filtered list to its controller's prepare, then applies the stylesheet and
 * icons and shows the stage. Any failure during startup prints the message and ends the process
 * with status 1.
 */
package selrebex;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class Main extends Application {

	/**
	 * Carries the raw arguments from main to start, because launch runs start on a separate
	 * Application instance. start sets it back to null once the arguments are filtered.
	 */
	private static String[] arguments = null;
	
	
	public static void main(String[] args) {
		arguments = args;
		launch(args);
	}
	
	@Override
	public void start(Stage primaryStage) {
		List<String> args = new ArrayList<String>();
		for (String arg:arguments) if (isSupported(arg)) args.add(arg);
		arguments = null;
		try {
			FXMLLoader loader = new FXMLLoader(Main.class.getResource("/selrebex/resources/fxml/GuavaMain.fxml"));
			Pane mainPane = loader.load();
			((SelrebexMainWin)loader.getController()).prepare(primaryStage,args);
			Scene scene = new Scene(mainPane);
			scene.getStylesheets().add(Main.class.getResource("/selrebex/resources/fxml/SelrebexTheme.css").toExternalForm());
			primaryStage.setScene(scene);
			primaryStage.getIcons().addAll(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_16_32bit.png"),
										   new Image("/selrebex/resources/gfx/GuavacadoIcon_72_24_32bit.png"),
										   new Image("/selrebex/resources/gfx/GuavacadoIcon_72_32_32bit.png"),
										   new Image("/selrebex/resources/gfx/GuavacadoIcon_72_48_32bit.png"),
										   new Image("/selrebex/resources/gfx/GuavacadoIcon_72_64_32bit.png"),
										   new Image("/selrebex/resources/gfx/GuavacadoIcon_72_72_32bit.png")
										  );
			primaryStage.setTitle("Selrebex");
			primaryStage.show();
			/* making the stage non-resizable can change the scene size;
			 * restore the original scene size and stage position */
	        double tmpW = scene.getWidth();
	        double tmpH = scene.getHeight();
	        double tmpX = primaryStage.getX();
	        double tmpY = primaryStage.getY();
	        primaryStage.setResizable(false);
	        // Example: a 400-wide scene that becomes 410 wide after setResizable shrinks the stage
	        // by 10 and moves it back to its old x.
	        if (tmpW != scene.getWidth()) {
	            primaryStage.setWidth(primaryStage.getWidth() - (scene.getWidth()-tmpW));
	            primaryStage.setX(tmpX);
	        }
	        if (tmpH != scene.getHeight()) {
	            primaryStage.setHeight(primaryStage.getHeight() - (scene.getHeight()-tmpH));
	            primaryStage.setY(tmpY);
	        }
		} catch (Exception e) {
			System.out.println("Unable to start Selrebex due to the following error:");
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
	
	public static boolean isGPF(String file) {
		int i = file.lastIndexOf(".");
		// An index below 1 means there is no dot, or only a leading dot as in ".gpf". Both cases
		// count as having no extension. The comparison ignores case, so "a.GPF" matches.
		if (i < 1) return false;
		return file.substring(i + 1).toLowerCase().equals("gpf");
	}
	
	public static boolean isSupported(String file) {
		int i = file.lastIndexOf(".");
		if (i < 1) return false;
		switch(file.substring(i + 1).toLowerCase()) {
		case "bmp":
		case "jpg":
		case "jpeg":
		case "png":
		case "gpf":
			return true;
		}
		return false;
	}
}
