/*
 * Runs a help window with three pages (about, import/edit and export), each built from scratch
 * into a scrollable VBox when its button is pressed. prepare must run first: it keeps the stage,
 * takes three icons from the caller's button list, makes the content track the viewport width,
 * locks focus to the current page's button and shows the about page. The helpIndex field is shared
 * by all of these: each populate method returns early if its page is already shown, and the focus
 * listeners read it to decide which button keeps focus.
 */
package selrebex;

import javafx.scene.control.skin.ScrollPaneSkin;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class GuavHelp {
	/**
	 * Page ids; each populate method stores its own id in helpIndex, and the focus listeners
	 * compare against them.
	 */
	private static final int
		ABOUT = 0,
		IMPORT = 1,
		EXPORT = 2;
		
	/**
	 * Null until prepare runs, so dismiss depends on prepare having been called.
	 */
	private Stage thisStage;
	
	@FXML
	private ScrollPane helpScrollPane; 
	@FXML
	private VBox helpArea;
	@FXML
	private Button aboutButton, importButton, exportButton;
	
	/**
	 * Starts at -1, which matches no page, so the first populate call always builds its page;
	 * after that it holds the id of the page on screen.
	 */
	private int helpIndex = -1;
	/**
	 * Icons copied from the caller's buttons in prepare and reused as pictures on the import and
	 * export pages.
	 */
	private Image importImage, exportImage, exportBatchImage;
	
	/**
	 * Needs at least seven entries in buttons, with entries 4, 5 and 6 being Buttons whose graphic
	 * is an ImageView; otherwise the casts or get calls throw before any listener is wired.
	 */
	protected void prepare(Stage thisStage, List<Node> buttons) {
		this.thisStage = thisStage;
		// Setting both horizontal bounds to 0 collapses the horizontal scroll range to the single
		// value 0.
		helpScrollPane.setHmax(0.0);
		helpScrollPane.setHmin(0.0);
		
		importImage = ((ImageView) ((Button) buttons.get(4)).getGraphic()).getImage();
		exportImage = ((ImageView) ((Button) buttons.get(5)).getGraphic()).getImage();
		exportBatchImage = ((ImageView) ((Button) buttons.get(6)).getGraphic()).getImage();
		
		// The skin's children are read in the shown handler, after the control has been displayed,
		// rather than here in prepare.
		thisStage.setOnShown(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				ScrollPaneSkin skin = (ScrollPaneSkin) helpScrollPane.getSkin();
				// Any StackPane child of the skin gets a listener that copies its width into
				// helpArea's min, max and pref width, so wrapped labels fill the visible width and
				// do not grow past it.
				for(Node node: skin.getChildren()) {
					if(node instanceof StackPane) {
						((StackPane) node).widthProperty().addListener(new ChangeListener<Number>() {
							@Override
							public void changed(ObservableValue<? extends Number> observable, Number oldVal, Number newVal) {
								helpArea.setMinWidth(newVal.doubleValue());
								helpArea.setMaxWidth(newVal.doubleValue());
								helpArea.setPrefWidth(newVal.doubleValue());
							}
						});
					}
				}
			}
		});
		
		// Each button takes focus back whenever it loses it while its page is shown, so the
		// focused button always marks the current page.
		exportButton.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if(!newVal && helpIndex == EXPORT) exportButton.requestFocus();
			}
		});
		importButton.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if(!newVal && helpIndex == IMPORT) importButton.requestFocus();
			}
		});
		aboutButton.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if(!newVal && helpIndex == ABOUT) aboutButton.requestFocus();
			}
		});
		
		// helpIndex is still -1 here, so this always builds the about page; the null event is
		// never read.
		populateAbout(null);
	}
	
	@FXML
	protected void dismiss(ActionEvent event) {
		// Closes only this window; page state stays as it was.
		thisStage.close();
	}
	
	@FXML
	protected void populateAbout(ActionEvent event) {
		// Pressing the button of the page already shown does nothing, so its scroll position is
		// kept.
		if(helpIndex != ABOUT) {
			helpIndex = ABOUT;
			
			// Scrolls to the top before rebuilding so the new page opens at its start.
			helpScrollPane.setVvalue(0.0);
			aboutButton.requestFocus();
			
			// Every node of the previous page is dropped; nothing is reused between pages.
			helpArea.getChildren().clear();
			
			Label about = new Label("Selrebex");
			// -fx-green is a looked-up color, resolved from the scene's stylesheets rather than
			// defined here.
			about.setStyle("-fx-text-fill: linear-gradient(from 0% 0% to 0% 100%, -fx-green, -fx-green 41%, derive(-fx-green, -40%) 62%, derive(-fx-green, -40%) 75%, -fx-green);" +
			               "-fx-font-size: 22px;" +
			               "-fx-font-weight: bold;");
			about.setWrapText(false);
			helpArea.getChildren().add(about);
			VBox.setMargin(about, new Insets(0,0,13,0));
			
			HBox versionBox = new HBox();
			versionBox.setSpacing(5.0);
			Label versionLabel = new Label("Version:");
			versionLabel.setStyle("-fx-text-fill: linear-gradient(from 0% 0% to 0% 100%, -fx-green, -fx-green 41%, derive(-fx-green, -40%) 62%, derive(-fx-green, -40%) 75%, -fx-green);" +
			               "-fx-font-size: 12px;" +
			               "-fx-font-weight: bold;");
			versionLabel.setWrapText(false);
			versionBox.getChildren().add(versionLabel);
			// Formatted with two decimals in the default locale, so a VERSION of 1.5 shows as
			// 1.50, or 1,50 where the comma is the decimal separator.
			Label version = new Label(String.format("%.2f", SelrebexMainWin.VERSION));
			version.setStyle("-fx-text-fill: rgb(107, 107, 107);" +
			               "-fx-font-size: 12px;");
			version.setWrapText(false);
			versionBox.getChildren().add(version);
			helpArea.getChildren().add(versionBox);
			
			HBox authorBox = new HBox();
			authorBox.setSpacing(7.0);
			Label authorLabel = new Label("Author:");
			authorLabel.setStyle("-fx-text-fill: linear-gradient(from 0% 0% to 0% 100%, -fx-green, -fx-green 41%, derive(-fx-green, -40%) 62%, derive(-fx-green, -40%) 75%, -fx-green);" +
			               "-fx-font-size: 12px;" +
			               "-fx-font-weight: bold;");
			authorLabel.setWrapText(false);
			authorBox.getChildren().add(authorLabel);
			Label author = new Label("J. Doe");
			author.setStyle("-fx-text-fill: rgb(107, 107, 107);" +
			               "-fx-font-size: 12px;");
			author.setWrapText(false);
			authorBox.getChildren().add(author);
			helpArea.getChildren().add(authorBox);
			
			HBox siteBox = new HBox();
			siteBox.setSpacing(20.0);
			Label siteLabel = new Label("Web:");
			siteLabel.setStyle("-fx-text-fill: linear-gradient(from 0% 0% to 0% 100%, -fx-green, -fx-green 41%, derive(-fx-green, -40%) 62%, derive(-fx-green, -40%) 75%, -fx-green);" +
			               "-fx-font-size: 12px;" +
			               "-fx-font-weight: bold;");
			siteLabel.setWrapText(false);
			siteBox.getChildren().add(siteLabel);
			Hyperlink site = new Hyperlink("http://author-site.example");
			site.setWrapText(false);
			siteBox.getChildren().add(site);
			helpArea.getChildren().add(siteBox);
			
			site.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {	
					// Any failure to open the link, whether an IOException or an
					// UnsupportedOperationException, is swallowed, so the click then gives no
					// feedback.
					try {
						String os = System.getProperty("os.name").toLowerCase();
						// The Desktop browse action is used when AWT supports it; otherwise a
						// platform command is chosen by substring of the lowercased os.name: win,
						// mac, or nix/nux. Any other name opens nothing.
						if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							try {
								Desktop.getDesktop().browse(URI.create("http://author-site.example"));
							} catch (IOException e) { /* ignore error */ }
						}
						else {
							// Fall back to the platform's own URL opener
							try {
								if(os.indexOf("win") >= 0) {

									// exec with a single string splits the command on whitespace,
									// so the URI becomes its own argument.
									Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + 
											URI.create("http://author-site.example"));

								} else if(os.indexOf("mac") >= 0) {

									Runtime.getRuntime().exec("open " + URI.create("http://author-site.example"));

								} else if(os.indexOf("nix") >=0 || os.indexOf("nux") >=0) {

									Runtime.getRuntime().exec("xdg-open " + URI.create("http://author-site.example"));
								}
							} catch(IOException ioe) { /* ignore exception */ }
						}
					} catch(UnsupportedOperationException e) { /* ignore exception */ }   
				}
			});
		}
	}
	
	@FXML
	protected void populateImportEdit(ActionEvent event) {
		// Same guard as the about page: a repeat press keeps the current page and its scroll
		// position.
		if(helpIndex != IMPORT) {
			helpIndex = IMPORT;
			
			helpScrollPane.setVvalue(0.0);
			importButton.requestFocus();
			
			helpArea.getChildren().clear();
			// Shows the icon taken from buttons entry 4 in prepare.
			helpArea.getChildren().add(new ImageView(importImage));
			
			Label l1 = new Label("Import images to your project by clicking the import button pictured above.  "
					          + "Upon clicking the import button you will be presented with a file browser window, "
					          + "navigate to the images you'd like to import, select one or more and then click the open button."
					          + "  You should see one or more image tiles slide into the main project view area.  Selrebex "
					          + "will display a progress indicator in place of the image thumbnail on each image tile until the "
					          + "image has been loaded.");
			l1.setWrapText(true);
			helpArea.getChildren().add(l1);
			
			HBox closeBox = new HBox();
			closeBox.setSpacing(12.0);
			closeBox.setAlignment(Pos.CENTER_LEFT);
			closeBox.getChildren().add(new ImageView(IconTile.closeTileIcon));
			l1 = new Label("Remove an image from your project by clicking the close button.");
			l1.setWrapText(true);
			closeBox.getChildren().add(l1);
			helpArea.getChildren().add(closeBox);
			
			// Margin applies to closeBox as a child of helpArea: 15 above, 7 below.
			VBox.setMargin(closeBox, new Insets(15,0,7,0));
			
			HBox duplicateBox = new HBox();
			duplicateBox.setSpacing(12.0);
			duplicateBox.setAlignment(Pos.CENTER_LEFT);
			duplicateBox.getChildren().add(new ImageView(IconTile.duplicateTileIcon));
			l1 = new Label("Duplicate an image in your project by clicking the duplicate button.");
			l1.setWrapText(true);
			duplicateBox.getChildren().add(l1);
			helpArea.getChildren().add(duplicateBox);
			
			VBox.setMargin(duplicateBox, new Insets(0,0,20,0));
			
			// Loaded from the classpath again on every visit, since the previous page's nodes were
			// cleared.
			helpArea.getChildren().add(new ImageView(new Image("/selrebex/resources/gfx/TextArea.png")));
			
			l1 = new Label("You can modify the width and height resolution of the image by clicking in one of "
					     + "the left most text boxes, pictured above, within the image tile.  The top box refers "
					     + "to the image width while the box just below that is used to modify the image height.  "
					     + "Leaving one or more of these boxes blank will indicate that the width, height or "
					     + "both should not be resized.");
			l1.setWrapText(true);
			helpArea.getChildren().add(l1);
			
			// l1 is reassigned for each paragraph, so each setMargin applies to the label just
			// added.
			VBox.setMargin(l1, new Insets(5,0,20,0));
			
			HBox avacadoBox = new HBox();
			avacadoBox.setSpacing(7.0);
			avacadoBox.getChildren().addAll(new ImageView(SelrebexMainWin.avacadoToggleLockedSmall), new ImageView(SelrebexMainWin.avacadoToggleUnlockedSmall));
			helpArea.getChildren().add(avacadoBox);
			
			l1 = new Label("To the immediate left of the scale boxes you should see an avacado.  "
				         + "Clicking the avacado to reveal a sliced open avacado (above right) will indicate that "
					     + "the width/height scales can be edited independently of one another while a closed, "
					     + "whole, avacado (above left) indicates that the two are aspect ratio dependent "
					     + "therefore editing one will change the other so that the width/height ratio of the output "
					     + "image will match the input image.");
			l1.setWrapText(true);
			helpArea.getChildren().add(l1);
			
			VBox.setMargin(l1, new Insets(5,0,20,0));
			
			helpArea.getChildren().add(new ImageView(new Image("/selrebex/resources/gfx/BitDepthBox.png")));
			
			l1 = new Label("Use the bit depth drop down box to modify the bit depth of your output image.  Not "
				         + "all bit depths are supported by all of Guavacados supported formats, see the Export "
				         + "section for more information.");
			l1.setWrapText(true);
			helpArea.getChildren().add(l1);
			
			VBox.setMargin(l1, new Insets(5,0,20,0));
			
			helpArea.getChildren().add(new ImageView(new Image("/selrebex/resources/gfx/CheckBox.png")));
			
			l1 = new Label("The compression box is used only for .ico export.  When selected the output image will "
			        	 + "use PNG compression when written to the icon file.  Icons with PNG compression are only "
				         + "supported in Windows Vista and later.");
			l1.setWrapText(true);
			helpArea.getChildren().add(l1);
			
			VBox.setMargin(l1, new Insets(5,0,20,0));
		}
	}
	
	@FXML
	protected void populateExport(ActionEvent event) {
		// Same guard as the other pages: a repeat press leaves the export page untouched.
		if(helpIndex != EXPORT) {
			helpIndex = EXPORT;
			
			helpScrollPane.setVvalue(0.0);
			exportButton.requestFocus();
			
			helpArea.getChildren().clear();
			// Shows the icon taken from buttons entry 6 in prepare.
			helpArea.getChildren().add(new ImageView(exportBatchImage));
			
			Label l1 = new Label("To export your project as seperate images in the PNG, JPG or BMP "
					           + "format select the batch export button pictured above.  You will be presented with a "
					           + "directory chooser window, navigate to the directory you wish to save the "
					           + "images in and click Select Folder.  At this point you will be asked to choose "
					           + "the output format, either PNG, JPG or BMP and, if applicable, the quality "
					           + "of the resulting image.");
			l1.setWrapText(true);
			helpArea.getChildren().add(l1);
			
			VBox.setMargin(l1, new Insets(5,0,20,0));
			
			
			// Each label gets its own variable here, unlike the import page, which reuses l1.
			Label l2 = new Label("The PNG file format does not support 16-bit depths, exporting an image to PNG "
				               + "with the 16-bit option selected will result in an image that has been reduced "
				               + "to 16-bit color depth, but written to disk as 24-bit.  When selecting JPG "
				               + "output the output image will be  converted to the selected bit-depth, but will "
				               + "be written to disk as 24-bit with the exception of 32-bit, selecting 32-bit "
				               + "output with JPG compression will result in an image converted to and written as "
				               + "24-bit.  BMP will match all bit-depths with the exception of 32-bit, any image "
				               + "selected with 32-bit depth will be converted to 24-bit.");
			l2.setWrapText(true);
			helpArea.getChildren().add(l2);
			
			VBox.setMargin(l2, new Insets(0,0,20,0));
			
			// Shows the icon taken from buttons entry 5 in prepare.
			helpArea.getChildren().add(new ImageView(exportImage));
			
			Label l3 = new Label("Click the export project as Icon, .ico, button pictured above to export all of the "
					     + "images in your project to a single icon file.  Icon files do not support 16-bit "
					     + "images, any image with selected 16-bit depth will be converted to and written as "
					     + "24-bit.");
			l3.setWrapText(true);
			helpArea.getChildren().add(l3);
			
			VBox.setMargin(l3, new Insets(5,0,20,0));
		}
	}
}
