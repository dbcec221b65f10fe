package selrebex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

///***********************************************************************************************************************************************
/************************************************************************************************************************************************/
public class IconTile
{
	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Static Variables

	public  static final Image closeTileIcon       = new Image("/selrebex/resources/gfx/Button_CloseImage.png");      // The 'X'
	public  static final Image duplicateTileIcon   = new Image("/selrebex/resources/gfx/Button_DuplicateImage.png");  // The 'Two logos'


	/**
	 * The value is in nanoseconds, the same unit as the AnimationTimer timestamps and
	 * System.nanoTime: 200,000,000 ns = 0.2 s.
	 */
	private static final double yAnimLength = 200000000;    // 1/5 second animation.
	//--------------------------------------------------------------------------------------------------------------------------------------------
	public  final static double width  = 433;                                                 // The width of each tile.
	public  final static double height = 78;                                                  // The height of each tile.
	/**
	 * Rows are placed height + spacing = 83 apart, which is the 83 used for targetY and for the
	 * clone's offset.
	 */
	public  final static double spacing = 5;                                                  // Spacing between each tile.
	public  final static int    displayWidth  = 64;                                           // The max width of the icon
	public  final static int    displayHeight = 64;                                           // The max height of the icon

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Protected Variables

	protected final File       imgSrc;                                                        // Source file
	protected WritableImage    wImage;                                                        // Source Image as a JavaFX writable image
	protected Pane             imagePane;                                                     // The pane that holds the image.

	/* These are labels that inform the user of what resolution and */
	/* bit depth the image is at. */
	protected final Label      imageRes;
	protected final Label      imageBDepth;

	protected final HBox    container;                                                        // Node that ties everything together

	/* Changes to these data displays should be made call numberChecker() */
	/* before saving them */
	protected final ToggleButton lockRes;
	protected final TextField scaleWidth;
	protected final TextField scaleHeight;
	protected final ChoiceBox<Integer> bitDepthSelector;
	/**
	 * The value -1 means that no depth came from a project file, so the highest available depth is
	 * selected.
	 */
	private	int bppFromProject = -1;
	protected final CheckBox pngCompress;

	/**
	 * These snapshots of the field text are taken when focus is gained, or when Enter is pressed.
	 * They let the focus-lost handlers tell whether the user edited the field.
	 */
	private String focusedWidth = "";
	private String focusedHeight = "";

	protected final Button     closeButton;                                                   // The 'X' button in each tile
	protected final Button     duplicateButton;                                               // The 'Two logos' duplication button

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Animation Related Private Variables

	private double                    targetX;                                                // The X position the tile should be at.

	private double                    targetY;                                                // The Y position the tile should be at.
	private final List<Offset>      yOffsets = new ArrayList<Offset>();                                     // A list of active offsets the tile wants applied to the targetY. */
	private final Timeline          timeLine = new Timeline();                                              // Animation Timeline (used for some animations)
	private final yAnimator         yAnim = new yAnimator();                                                // An animation timer for moving a tile vertically                                       */

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Operational Private Variables

	private boolean loaded = false;                                                           // Have we finished our time "loaded"?
	private boolean error = false;
	/**
	 * A reference to this tile for the anonymous handlers, where `this` refers to the handler
	 * itself.
	 */
	private final IconTile         thisTile;                                                  // this object
	private final SelrebexMainWin mainWin;
	private boolean cancel = false;

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Progress Indicator Protected Variables

	protected Arc arcProgress;
	protected Label progressLabel;

	/////
	// Information on the loaded image if ready */
	protected int imageWidth = 0;
	protected int imageHeight = 0;
	protected int imageBitDepth = 1;

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	/* Constructor */
	/***************/
	/**
	 * Builds the UI elements of the tile.<br>
	 * <br>
	 * @param imageSource <b><i>File:</i></b><br>
	 * Source image file
	 * <br>
	 * @param mainWin <b><i>SelrebexMainWin:</i></b><br>
	 * Reference to the main window of the running application.
	 ********************************************************************************************************************************************/
	protected IconTile(File imageSource,
			SelrebexMainWin mainWin)
	{

		imgSrc = imageSource;
		this.mainWin = mainWin;

		/////
		// The entire tile.
		container = new HBox();
		container.setPrefSize(width, height);
		container.setMaxSize(width, height);
		container.setMinSize(width, height);
		container.setSpacing(5);
		container.setAlignment(Pos.CENTER_LEFT);

		/////
		// The background/image container pane
		imagePane = new Pane();
		imagePane.setPrefSize(displayWidth, displayHeight);
		imagePane.setMaxSize(displayWidth, displayHeight);
		imagePane.setMinSize(displayWidth, displayHeight);
		container.getChildren().add(imagePane);

		/////
		// An HBox to hold everything in the middle of the tile
		HBox optsBox = new HBox();
		optsBox.setFillHeight(true);
		optsBox.setSpacing(5);
		container.getChildren().add(optsBox);
		HBox.setHgrow(optsBox, Priority.ALWAYS);

		/////
		// An VBox to hold the image name, resolution info and bit depth info
		VBox imageInfoBox = new VBox();
		imageInfoBox.setPrefWidth(148);
		imageInfoBox.setMaxWidth(148);
		imageInfoBox.setMinWidth(148);
		Label imageName = new Label(imgSrc.getName());
		imageName.setWrapText(false);
		imageInfoBox.getChildren().add(imageName);

			/////
			// A one line description of the images resolution
			// once we determine it.
			imageRes = new Label("Resolution:");
			imageRes.setWrapText(false);
			imageInfoBox.getChildren().add(imageRes);

			/////
			// A one line description of the images bit depth
			// once we determine it.
			imageBDepth = new Label("Bit Depth:");
			imageBDepth.setWrapText(false);
			imageInfoBox.getChildren().add(imageBDepth);

		optsBox.getChildren().add(imageInfoBox);

		/////
		// An HBox to hold the lock button and the scale width and height containers
		HBox resHContainer = new HBox();
		resHContainer.setSpacing(1);
		resHContainer.setAlignment(Pos.CENTER_LEFT);

			/////
			// A ToggleButton that locks/unlocks the resolution
			// for the current tile
			lockRes = new ToggleButton();
			lockRes.setPrefSize(15, 20);
			lockRes.setMinSize(15, 20);
			lockRes.setMaxSize(15, 20);
			lockRes.setSelected(true);
			lockRes.getStyleClass().addAll("button", "main-button", "toggle");
			lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleLockedSmall));
			lockRes.setFocusTraversable(false);
			lockRes.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					// While the lock is on, the width is the value that drives the height. An
					// empty width clears the height, and a positive width recomputes it from the
					// image's aspect ratio.
					if(lockRes.isSelected())
					{

						if(!scaleWidth.getText().isEmpty())
						{

							if(Integer.parseInt(scaleWidth.getText()) <= 0)
							{
								scaleWidth.setText("");
								scaleHeight.setText("");
							}
							else
							{
								scaleHeight.setText(Integer.toString(recalcHeight()));
							}

						} else scaleHeight.setText("");

						lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleLockedSmall));
						Tooltip.install(lockRes, new Tooltip("Unlock aspect ratio"));
					} else
					{

						// While the lock is off, each field only has zero or negative values
						// cleared. The two values are left independent.
						if(!scaleWidth.getText().isEmpty())
							if(Integer.parseInt(scaleWidth.getText()) <= 0)
								scaleWidth.setText("");
						if(!scaleHeight.getText().isEmpty())
							if(Integer.parseInt(scaleHeight.getText()) <= 0)
								scaleHeight.setText("");

						lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleUnlockedSmall));
						Tooltip.install(lockRes, new Tooltip("Lock aspect ratio"));
					}
				}
			});
			resHContainer.getChildren().add(lockRes);
			Tooltip.install(lockRes, new Tooltip("Unlock aspect ratio"));

			VBox scaleResContainer = new VBox();
			scaleResContainer.setSpacing(1);
			scaleResContainer.getChildren().add(new Label("Scale:"));
				/////
				// A TextField that holds scaleWidth
				scaleWidth = new TextField();
				scaleWidth.setPrefSize(48, 25);
				scaleWidth.setMaxSize(48, 25);
				scaleWidth.setMinSize(48, 25);
				scaleWidth.textProperty().addListener(new ChangeListener<String>()
				{
					@Override
					public void changed(ObservableValue<? extends String> observable,
							String oldVal,
							String newVal)
					{
						numberChecker(scaleWidth);
					}
				});
				scaleWidth.setOnKeyReleased(new EventHandler<KeyEvent>()
				{
					@Override
					public void handle(KeyEvent event)
					{
						if(event.getEventType() == KeyEvent.KEY_RELEASED)
							if(event.getCode() == KeyCode.ENTER)
								if(lockRes.isSelected())
								{
									if(!scaleWidth.getText().isEmpty())
									{
										// A zero width is raised to 1 so that the height has a
										// positive base to scale from.
										if(Integer.parseInt(scaleWidth.getText()) == 0)
											scaleWidth.setText("1");
										scaleHeight.setText(Integer.toString(recalcHeight()));
									} else scaleHeight.setText("");
									// Enter records the value it committed, so the focus-lost
									// listener sees no change and does not recompute a second
									// time.
									focusedWidth = scaleWidth.getText();
								}
					}
				});
				scaleWidth.focusedProperty().addListener(new ChangeListener<Boolean>()
				{
					@Override
					public void changed(ObservableValue<? extends Boolean> observable,
							Boolean oldVal,
							Boolean newVal)
					{
						if(!newVal)
						{
							if(lockRes.isSelected())
							{
								// On focus loss, the height is recomputed only if the width
								// changed since focus was gained. Tabbing through a field
								// therefore does not overwrite a height typed by hand.
								if(!focusedWidth.equals(scaleWidth.getText()))
									if(!scaleWidth.getText().isEmpty())
									{
										if(Integer.parseInt(scaleWidth.getText()) == 0)
											scaleWidth.setText("1");
										scaleHeight.setText(Integer.toString(recalcHeight()));
									} else scaleHeight.setText("");
							}
						} else focusedWidth = scaleWidth.getText();
					}
				});
				Tooltip.install(scaleWidth, new Tooltip("Scale width"));
				scaleResContainer.getChildren().add(scaleWidth);

				/////
				// A TextField that holds scaleHeight
				scaleHeight = new TextField();
				scaleHeight.setPrefSize(48, 25);
				scaleHeight.setMaxSize(48, 25);
				scaleHeight.setMinSize(48, 25);
				scaleHeight.textProperty().addListener(new ChangeListener<String>()
				{
					@Override
					public void changed(ObservableValue<? extends String> observable,
							String oldVal,
							String newVal)
					{
						numberChecker(scaleHeight);
					}
				});
				scaleHeight.setOnKeyReleased(new EventHandler<KeyEvent>()
				{
					@Override
					public void handle(KeyEvent event)
					{
						if(event.getEventType() == KeyEvent.KEY_RELEASED)
							if(event.getCode() == KeyCode.ENTER)
								if(lockRes.isSelected())
								{
									// This mirrors the width handler: while the lock is on, the
									// height drives the width.
									if(!scaleHeight.getText().isEmpty())
									{
										if(Integer.parseInt(scaleHeight.getText()) == 0)
											scaleHeight.setText("1");
										scaleWidth.setText(Integer.toString(recalcWidth()));
									} else scaleWidth.setText("");
									focusedHeight = scaleHeight.getText();
								}
					}
				});
				scaleHeight.focusedProperty().addListener(new ChangeListener<Boolean>()
				{
					@Override
					public void changed(ObservableValue<? extends Boolean> observable,
							Boolean oldVal,
							Boolean newVal)
					{
						if(!newVal)
						{
							if(lockRes.isSelected())
							{
								// As with the width field, the width is recomputed only when the
								// height was edited during this focus.
								if(!focusedHeight.equals(scaleHeight.getText()))
									if(!scaleHeight.getText().isEmpty())
									{
										if(Integer.parseInt(scaleHeight.getText()) == 0)
											scaleHeight.setText("1");
										scaleWidth.setText(Integer.toString(recalcWidth()));
									} else scaleWidth.setText("");
							}
						} else focusedHeight = scaleHeight.getText();
					}
				});
				Tooltip.install(scaleHeight, new Tooltip("Scale height"));
				scaleResContainer.getChildren().add(scaleHeight);
			resHContainer.getChildren().add(scaleResContainer);
		optsBox.getChildren().add(resHContainer);

		/////
		// A VBox that holds bitDepthSelector and compressCheckBox
		VBox bitDepthContainer = new VBox();
		bitDepthContainer.setSpacing(1);
		bitDepthContainer.getChildren().add(new Label("Bit Depth:"));
			/////
			// A ChoiceBox for selecting a bit depth.
			// The elements are dynamically added when an
			// image is loaded.
			bitDepthSelector = new ChoiceBox<Integer>();
			bitDepthSelector.setPrefSize(56, 25);
			bitDepthSelector.setMinSize(56, 25);
			bitDepthSelector.setMaxSize(56, 25);
			bitDepthContainer.getChildren().add(bitDepthSelector);

			/////
			// A CheckBox that tells us if we want
			// PNG compression (only applies when
			// making .ico)
			pngCompress = new CheckBox("Compress");
			Tooltip.install(pngCompress, new Tooltip("Use PNG compression for .ico export"));
			bitDepthContainer.getChildren().add(pngCompress);
		optsBox.getChildren().add(bitDepthContainer);

		/////
		// A VBox to hold the 2 buttons on the tile
		VBox buttonBox = new VBox();
		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.setSpacing(3);

			/////
			// A button that will close/remove the current tile.
			closeButton = new Button();
			closeButton.setGraphic(new ImageView(closeTileIcon));
			closeButton.setFocusTraversable(false);
			closeButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					// thisTile is assigned later in the constructor, but it is read only when the
					// button is clicked, after construction has completed.
					mainWin.removeItem(thisTile);
				}
			});
			closeButton.getStyleClass().addAll("button", "main-button", "toggle");
			Tooltip.install(closeButton, new Tooltip("Remove image from project"));
			buttonBox.getChildren().add(closeButton);

			/////
			// A button that will create a duplicate tile of the current tile
			// (so the user can individually set a bit depth and resolution for each tile but
			//  not have to worry about manually loading the image they want again).
			duplicateButton = new Button();
			duplicateButton.setGraphic(new ImageView(duplicateTileIcon));
			duplicateButton.setFocusTraversable(false);
			duplicateButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					mainWin.cloneItem(thisTile);
				}
			});
			duplicateButton.getStyleClass().addAll("button", "main-button", "toggle");
			Tooltip.install(duplicateButton, new Tooltip("Duplicate image"));
			buttonBox.getChildren().add(duplicateButton);

		optsBox.getChildren().add(buttonBox);
		HBox.setHgrow(buttonBox, Priority.ALWAYS);

		/////
		// Style the tile and keep it disabled
		// until the image has loaded.
		container.getStyleClass().add("icon-tile");
		// The tile stays disabled until setImage, setError or setOutOfMemory runs, or until the
		// slide-in ends with loaded already true.
		container.setDisable(true);


		/////
		// A reference to this so the button handlers can
		// pass it to the main window.
		thisTile = this;

		/////
		// Create the file progress indicator
		createProgressIndicator();

		/////
		// Queue this tile's image for loading.
		ImageLoader.addImage(this);
	}

	/********************************************************************************************************************************************/
	/* Constructor
	 *
	 * This creates a deep clone of another instance
	 * of a tile
	 */
	/***************/
	/**
	 * CLONE METHOD<br>
	 * Builds the UI elements of the tile.<br>
	 * <br>
	 * @param tile <b><i>IconTile:</i></b><br>
	 * The instance of the tile that we're cloning.
	 * <br>
	 * @param listIndex <b><i>int:</i></b><br>
	 * Position in the window list.
	 * <br>
	 * @param parent <b><i>Pane:</i></b><br>
	 * Parent pane that will contain the tiles displayed on the window.
	 * <br>
	 * @param mainWin <b><i>SelrebexMainWin:</i></b><br>
	 * Reference to the main window of the running application.
	 ********************************************************************************************************************************************/
	protected IconTile(IconTile tile,
			int listIndex,
			Pane parent,
			SelrebexMainWin mainWin)
	{

		imgSrc = new File(tile.imgSrc.getPath());
		this.mainWin = mainWin;
		// The image data is copied from the source tile rather than reloaded, so this tile is
		// never queued with ImageLoader and has no progress indicator.
		loaded = true; // No don't try to load an image just set this to true

		/////
		// Copy info on the image if ready
		imageWidth = tile.imageWidth;
		imageHeight = tile.imageHeight;
		imageBitDepth = tile.imageBitDepth;

		/////
		// Here we build the tile
		// The entire tile.
		container = new HBox();
		container.setPrefSize(width, height);
		container.setMaxSize(width, height);
		container.setMinSize(width, height);
		container.setSpacing(5);
		container.setAlignment(Pos.CENTER_LEFT);

		/////
		// The background/image container pane
		imagePane = new Pane();
		imagePane.setPrefSize(displayWidth, displayHeight);
		imagePane.setMaxSize(displayWidth, displayHeight);
		imagePane.setMinSize(displayWidth, displayHeight);
		container.getChildren().add(imagePane);

			/////
			// Set image in preview box
			if(!tile.error)
			{
				// The same WritableImage object is shared with the source tile. Only a new
				// ImageView is created for it.
				wImage = tile.wImage;
				ImageView iView = new ImageView(wImage);
				// If both sides exceed 64, the image is fitted by its longer side. If only one
				// side exceeds 64, that side is fitted. A smaller image keeps its own size and is
				// not enlarged.
				if(wImage.getWidth() > displayWidth &&
						wImage.getHeight() > displayHeight)
				{
					if(wImage.getWidth() > wImage.getHeight())
						iView.setFitWidth(displayWidth);
					else iView.setFitHeight(displayHeight);
					iView.setSmooth(true);
				} else if(wImage.getHeight() > displayHeight)
				{
					iView.setFitHeight(displayHeight);
					iView.setSmooth(true);
				} else if(wImage.getWidth() > displayWidth)
				{
					iView.setFitWidth(displayWidth);
					iView.setSmooth(true);
				} else
				{
					if(wImage.getWidth() > wImage.getHeight())
						iView.setFitWidth(wImage.getWidth());
					else iView.setFitHeight(wImage.getHeight());
				}
				// The bounds are read after preserveRatio is set, so they are the displayed size.
				// A 128x32 image shows as 64x16 and is shifted down by 32 - 8 = 24 to centre it.
				iView.setPreserveRatio(true);
				iView.setCache(false);
				if(iView.getBoundsInLocal().getWidth() < displayWidth)
					iView.setTranslateX((displayWidth / 2) - iView.getBoundsInLocal().getWidth() / 2);
				if(iView.getBoundsInLocal().getHeight() < displayHeight)
					iView.setTranslateY((displayHeight / 2) - iView.getBoundsInLocal().getHeight() / 2);
				imagePane.getChildren().add(iView);
			}
			else
			{
				// A source tile in error gives a clone in error. The clone shows the out-of-memory
				// notice whichever notice the source showed.
				error = true;

				/////
				// Shows the out of memory notice
				final Rectangle rectangle = new Rectangle(0, 0, displayWidth, displayHeight);
				rectangle.setArcWidth(11);
				rectangle.setArcHeight(11);
				rectangle.setFill(Color.LIGHTGRAY);
				rectangle.setStrokeWidth(0);

				HBox textBox = new HBox();
				textBox.setPrefSize(displayWidth, displayHeight); textBox.setMinSize(displayWidth, displayHeight); textBox.setMaxSize(displayWidth, displayHeight);
				textBox.setStyle("-fx-padding: 3;");
				textBox.setAlignment(Pos.CENTER);
				progressLabel = new Label("Out of Memory!");
				progressLabel.setStyle("-fx-text-fill: rgb(80, 80, 80);-fx-font-size: 12px;");
				progressLabel.setWrapText(true);
				progressLabel.setTextAlignment(TextAlignment.CENTER);
				textBox.getChildren().add(progressLabel);

				imagePane.getChildren().clear();
				imagePane.getChildren().addAll(rectangle, textBox);
			}

		/////
		// An HBox to hold everything in the middle of the tile
		HBox optsBox = new HBox();
		optsBox.setFillHeight(true);
		optsBox.setSpacing(5);
		container.getChildren().add(optsBox);
		HBox.setHgrow(optsBox, Priority.ALWAYS);

		/////
		// An VBox to hold the image name, resolution info and bit depth info
		VBox imageInfoBox = new VBox();
		imageInfoBox.setPrefWidth(148);
		imageInfoBox.setMaxWidth(148);
		imageInfoBox.setMinWidth(148);
		Label imageName = new Label(imgSrc.getName());
		imageName.setWrapText(false);
		imageInfoBox.getChildren().add(imageName);

			/////
			// A one line description of the images resolution
			// once we determine it.
			imageRes = new Label(tile.imageRes.getText());
			imageRes.setWrapText(false);
			imageInfoBox.getChildren().add(imageRes);

			/////
			// A one line description of the images bit depth
			// once we determine it.
			imageBDepth = new Label(tile.imageBDepth.getText());
			imageBDepth.setWrapText(false);
			imageInfoBox.getChildren().add(imageBDepth);

		optsBox.getChildren().add(imageInfoBox);

		/////
		// An HBox to hold the lock button and the scale width and height containers
		HBox resHContainer = new HBox();
		resHContainer.setSpacing(1);
		resHContainer.setAlignment(Pos.CENTER_LEFT);

			/////
			// A ToggleButton that locks/unlocks the resolution
			// for the current tile
			lockRes = new ToggleButton();
			lockRes.setPrefSize(15, 20);
			lockRes.setMinSize(15, 20);
			lockRes.setMaxSize(15, 20);
			lockRes.getStyleClass().addAll("button", "main-button", "toggle");
			// setSelected does not fire onAction, so the graphic and tooltip that match the copied
			// state are set here by hand.
			if(tile.lockRes.isSelected())
			{
				lockRes.setSelected(true);
				lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleLockedSmall));
				Tooltip.install(lockRes, new Tooltip("Unlock aspect ratio"));
			} else
			{
				lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleUnlockedSmall));
				Tooltip.install(lockRes, new Tooltip("Lock aspect ratio"));
			}
			lockRes.setFocusTraversable(false);
			lockRes.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					if(lockRes.isSelected())
					{

						if(!scaleWidth.getText().isEmpty())
						{

							if(Integer.parseInt(scaleWidth.getText()) <= 0)
							{
								scaleWidth.setText("");
								scaleHeight.setText("");
							}
							else
							{
								scaleHeight.setText(Integer.toString(recalcHeight()));
							}

						} else scaleHeight.setText("");

						lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleLockedSmall));
						Tooltip.install(lockRes, new Tooltip("Unlock aspect ratio"));
					} else
					{

						if(!scaleWidth.getText().isEmpty())
							if(Integer.parseInt(scaleWidth.getText()) <= 0)
								scaleWidth.setText("");
						if(!scaleHeight.getText().isEmpty())
							if(Integer.parseInt(scaleHeight.getText()) <= 0)
								scaleHeight.setText("");

						lockRes.setGraphic(new ImageView(SelrebexMainWin.avacadoToggleUnlockedSmall));
						Tooltip.install(lockRes, new Tooltip("Lock aspect ratio"));
					}
				}
			});
			resHContainer.getChildren().add(lockRes);

			VBox scaleResContainer = new VBox();
			scaleResContainer.setSpacing(1);
			scaleResContainer.getChildren().add(new Label("Scale:"));
				/////
				// A TextField that holds scaleWidth
				scaleWidth = new TextField();
				scaleWidth.setPrefSize(48, 25);
				scaleWidth.setMaxSize(48, 25);
				scaleWidth.setMinSize(48, 25);
				// The text is set before the listener below is attached, so copying does not run
				// numberChecker. The source text has already passed through it.
				scaleWidth.setText(tile.scaleWidth.getText());
				scaleWidth.textProperty().addListener(new ChangeListener<String>()
				{
					@Override
					public void changed(ObservableValue<? extends String> observable,
							String oldVal,
							String newVal)
					{
						numberChecker(scaleWidth);
					}
				});
				scaleWidth.setOnKeyReleased(new EventHandler<KeyEvent>()
				{
					@Override
					public void handle(KeyEvent event)
					{
						if(event.getEventType() == KeyEvent.KEY_RELEASED)
							if(event.getCode() == KeyCode.ENTER)
								if(lockRes.isSelected())
								{
									if(!scaleWidth.getText().isEmpty())
									{
										if(Integer.parseInt(scaleWidth.getText()) == 0)
											scaleWidth.setText("1");
										scaleHeight.setText(Integer.toString(recalcHeight()));
									} else scaleHeight.setText("");
									focusedWidth = scaleWidth.getText();
								}
					}
				});
				scaleWidth.focusedProperty().addListener(new ChangeListener<Boolean>()
				{
					@Override
					public void changed(ObservableValue<? extends Boolean> observable,
							Boolean oldVal,
							Boolean newVal)
					{
						if(!newVal)
						{
							if(lockRes.isSelected())
							{
								if(!focusedWidth.equals(scaleWidth.getText()))
									if(!scaleWidth.getText().isEmpty())
									{
										if(Integer.parseInt(scaleWidth.getText()) == 0)
											scaleWidth.setText("1");
										scaleHeight.setText(Integer.toString(recalcHeight()));
									} else scaleHeight.setText("");
							}
						} else focusedWidth = scaleWidth.getText();
					}
				});
				Tooltip.install(scaleWidth, new Tooltip("Scale width"));
				scaleResContainer.getChildren().add(scaleWidth);

				/////
				// A TextField that holds scaleHeight
				scaleHeight = new TextField();
				scaleHeight.setPrefSize(48, 25);
				scaleHeight.setMaxSize(48, 25);
				scaleHeight.setMinSize(48, 25);
				scaleHeight.setText(tile.scaleHeight.getText());
				scaleHeight.textProperty().addListener(new ChangeListener<String>()
				{
					@Override
					public void changed(ObservableValue<? extends String> observable,
							String oldVal,
							String newVal)
					{
						numberChecker(scaleHeight);
					}
				});
				scaleHeight.setOnKeyReleased(new EventHandler<KeyEvent>()
				{
					@Override
					public void handle(KeyEvent event)
					{
						if(event.getEventType() == KeyEvent.KEY_RELEASED)
							if(event.getCode() == KeyCode.ENTER)
								if(lockRes.isSelected())
								{
									if(!scaleHeight.getText().isEmpty())
									{
										if(Integer.parseInt(scaleHeight.getText()) == 0)
											scaleHeight.setText("1");
										scaleWidth.setText(Integer.toString(recalcWidth()));
									} else scaleWidth.setText("");
									focusedHeight = scaleHeight.getText();
								}
					}
				});
				scaleHeight.focusedProperty().addListener(new ChangeListener<Boolean>()
				{
					@Override
					public void changed(ObservableValue<? extends Boolean> observable,
							Boolean oldVal,
							Boolean newVal)
					{
						if(!newVal)
						{
							if(lockRes.isSelected())
							{
								if(!focusedHeight.equals(scaleHeight.getText()))
									if(!scaleHeight.getText().isEmpty())
									{
										if(Integer.parseInt(scaleHeight.getText()) == 0)
											scaleHeight.setText("1");
										scaleWidth.setText(Integer.toString(recalcWidth()));
									} else scaleWidth.setText("");
							}
						} else focusedHeight = scaleHeight.getText();
					}
				});
				Tooltip.install(scaleHeight, new Tooltip("Scale height"));
				scaleResContainer.getChildren().add(scaleHeight);
			resHContainer.getChildren().add(scaleResContainer);
		optsBox.getChildren().add(resHContainer);

		/////
		// A VBox that holds bitDepthSelector and compressCheckBox
		VBox bitDepthContainer = new VBox();
		bitDepthContainer.setSpacing(1);
		bitDepthContainer.getChildren().add(new Label("Bit Depth:"));
			/////
			// A ChoiceBox for selecting a bit depth,
			// filled with the cloned tile's choices.
			bitDepthSelector = new ChoiceBox<Integer>();
			bitDepthSelector.setPrefSize(56, 25);
			bitDepthSelector.setMinSize(56, 25);
			bitDepthSelector.setMaxSize(56, 25);
			// The source's depth list is copied, and the selection is restored by index. Both
			// lists hold the same items in the same order.
			bitDepthSelector.getItems().addAll(tile.bitDepthSelector.getItems());
			bitDepthSelector.getSelectionModel().select(tile.bitDepthSelector.getSelectionModel().getSelectedIndex());
			bitDepthContainer.getChildren().add(bitDepthSelector);

			/////
			// A CheckBox that tells us if we want
			// PNG compression (only applies when
			// making .ico)
			pngCompress = new CheckBox("Compress");
			pngCompress.setSelected(tile.pngCompress.isSelected());
			Tooltip.install(pngCompress, new Tooltip("Use PNG compression for .ico export"));
			bitDepthContainer.getChildren().add(pngCompress);
		optsBox.getChildren().add(bitDepthContainer);

		/////
		// A VBox to hold the 2 buttons on the tile
		VBox buttonBox = new VBox();
		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.setSpacing(3);

			/////
			// A button that will close/remove the current tile.
			closeButton = new Button();
			closeButton.setGraphic(new ImageView(closeTileIcon));
			closeButton.setFocusTraversable(false);
			closeButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					mainWin.removeItem(thisTile);
				}
			});
			closeButton.getStyleClass().addAll("button", "main-button", "toggle");
			Tooltip.install(closeButton, new Tooltip("Remove image from project"));
			buttonBox.getChildren().add(closeButton);

			/////
			// A button that will create a duplicate tile of the current tile
			// (so the user can individually set a bit depth and resolution for each tile but
			//  not have to worry about manually loading the image they want again).
			duplicateButton = new Button();
			duplicateButton.setGraphic(new ImageView(duplicateTileIcon));
			duplicateButton.setFocusTraversable(false);
			duplicateButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					mainWin.cloneItem(thisTile);
				}
			});
			duplicateButton.getStyleClass().addAll("button", "main-button", "toggle");
			Tooltip.install(duplicateButton, new Tooltip("Duplicate image"));
			buttonBox.getChildren().add(duplicateButton);

		optsBox.getChildren().add(buttonBox);
		HBox.setHgrow(buttonBox, Priority.ALWAYS);

		/////
		// Style the tile and keep it disabled
		// until the fade in finishes.
		container.getStyleClass().add("icon-tile");
		container.setDisable(true);

		thisTile = this;

		// Sets to the updated position
		targetY = 24 + listIndex * 83;
		targetX = 22;
		// The starting Y is copied from the source tile. The first yAnimator frame then takes over
		// translateY.
		container.setTranslateY(tile.container.getTranslateY());
		container.setTranslateX(targetX);

		// Add to list
		parent.getChildren().add(container);
		// The tile is raised above everything else, and the loop below then raises each later tile
		// in list order. This leaves the new tile above the tiles before it and beneath every tile
		// after listIndex.
		container.toFront();

		// Push down anything after
		for(int i = listIndex + 1; i < mainWin.getTiles().size(); i++)
		{
			mainWin.getTiles().get(i).container.toFront();
		}

		/////
		// Fades in a single tile from behind
		// the row tile above it.
		timeLine.getKeyFrames().addAll(
				new KeyFrame(
						Duration.ZERO,
						new KeyValue(container.opacityProperty(), 0)),
				new KeyFrame(
						Duration.millis(200),
						new KeyValue(
								container.opacityProperty(),
								1,
								Interpolator.EASE_BOTH)),
				new KeyFrame(
						Duration.millis(200),
						new EventHandler<ActionEvent>()
						{
							@Override
							public void handle(ActionEvent event)
							{
								// The tile is enabled only once the fade-in ends. The listener
								// added here pins opacity at 1 for the rest of the tile's life, so
								// any later attempt to lower it is undone at once.
								container.setDisable(false);
								container.opacityProperty().addListener(new ChangeListener<Number>()
								{
									@Override
									public void changed(ObservableValue<? extends Number> observable,
											Number oldVal,
											Number newVal)
									{
										if(newVal.doubleValue() < 1) container.setOpacity(1);
									}
								});
							}
						}));
		timeLine.setCycleCount(1);
		timeLine.play();
		// After this call targetY is one row further down than the value set above, at 24 +
		// (listIndex + 1) * 83. The yAnimator starts the tile at 24 + listIndex * 83 and eases it
		// down by 83. With listIndex 2, it moves from 190 to 273.
		setNewYOffset(-83);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	/* Private Methods */
	/*******************/

	/********************************************************************************************************************************************/
	/////
	// This is pretty simplistic for now.  It makes sure all the characters are 0-9.
	// It could, however, always use improvement.  One idea I had was to make sure all
	// the numbers type in the box added up to a number less than the one in the other
	// width/height box if the CheckBox was not selected.
	private void numberChecker(TextField field)
	{
		// Non-digit characters are removed one per pass, at the first position where one occurs,
		// until only digits remain. For example, "1a2b" becomes "12b" and then "12". Since '-' is
		// removed, the number can never be negative.
		String s = field.getText();
		int i = 0;
		main : while(true)
		{
			for(i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if(c < '0' || c > '9')
					break;
			}

			// Every character is a digit
			if(i >= s.length())
				break main;

			// When i > 0 and the branch above did not match, the bad character is the last one, so
			// truncating at i removes it.
			if(i > 0 && i < s.length()-1)
				s = s.substring(0, i) + s.substring(i + 1, s.length());
			else if(i > 0) s = s.substring(0, i);
			else if(s.length() > 1)
				s = s.substring(1, s.length());
			else
			{
				s = "";
				break main;
			}
		}

		/////
		// 0 is impractical for an image width
		// we also don't want negative numbers.
		if(!s.isEmpty())
			try
			{
				// Zero, including "000", is cleared to empty. A digit string beyond int range
				// throws NumberFormatException here; it is caught, and the digits are kept as
				// typed.
				int i1 = Integer.parseInt(s);
				if(i1 <= 0)
					s = "";
			} catch(Exception e) { }

		// Writing the text back fires the field's text listener, so this method runs again on the
		// cleaned string. That second pass leaves the text unchanged.
		field.setText(s);
		return;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	/* Protected Methods */
	/*********************/

	/********************************************************************************************************************************************/
	/////
	// Set project export info after the image loads
	protected void setFromProjectLoad(ProjectOpen.projectImage pi)
	{
		// Zero and negative sizes are ignored and leave the field empty, which means the native
		// size is used. Setting the text also runs numberChecker through the field listeners.
		if(pi.width > 0)
			scaleWidth.setText(Integer.toString(pi.width));
		if(pi.height > 0)
			scaleHeight.setText(Integer.toString(pi.height));
		// bppFromProject is read only in setImage and setOutOfMemory, so it affects the depth
		// selector only if this runs before those.
		bppFromProject = pi.bpp;
		pngCompress.setSelected(pi.compress);
		// setSelected does not fire onAction, so the graphic is updated by hand and no size is
		// recomputed.
		lockRes.setSelected(pi.isResLocked);
		lockRes.setGraphic(new ImageView(lockRes.isSelected() ? SelrebexMainWin.avacadoToggleLockedSmall : SelrebexMainWin.avacadoToggleUnlockedSmall));
	}

	/********************************************************************************************************************************************/
	// Recalculate width
	private int recalcWidth()
	{
		// Get ratio
		double ratio = (double)imageWidth / (double)imageHeight;

		// New Scale
		int newWidth = (int) Math.round(Integer.parseInt(scaleHeight.getText()) * ratio);
		// A result below 1 is clamped to 1, so the scaled width can never reach 0.
		return (newWidth > 0) ? newWidth : 1;
	}

	// Recalculate height
	private int recalcHeight()
	{
		// Get ratio
		double ratio = (double)imageHeight / (double)imageWidth;

		// New Scale
		int newHeight = (int) Math.round(Integer.parseInt(scaleWidth.getText()) * ratio);
		return (newHeight > 0) ? newHeight : 1;
	}

	/********************************************************************************************************************************************/
	// This method does the work for adding a tile to the scene with a slide in.
	protected void addToScene(int listIndex, Pane parent)
	{

		// The position we want the item to be in
		targetY = 24 + listIndex * 83;
		// Row index n sits at y 24 + n * 83, so index 0 is at 24 and index 2 is at 190. x is fixed
		// at 22.
		container.setTranslateY(targetY);
		targetX = 22;
		container.setTranslateX(targetX);

		parent.getChildren().add(container);
		container.toFront();

		/////
		// The tile scrolls in from the right side
		// of the window and is enabled at the end
		// if its image has already loaded.
		timeLine.getKeyFrames().addAll(
				new KeyFrame(Duration.ZERO,
						new KeyValue(
								container.translateXProperty(),
								parent.getWidth())),
				new KeyFrame(Duration.millis(167),
						new KeyValue(
								container.translateXProperty(),
								targetX,
								Interpolator.EASE_OUT)),
				new KeyFrame(Duration.millis(167),
						new EventHandler<ActionEvent>()
						{

							@Override
							public void handle(ActionEvent event)
							{
								// If the image has not loaded by the end of the slide-in, the tile
								// stays disabled until setImage, setError or setOutOfMemory
								// enables it.
								if(loaded) container.setDisable(false);
							}
						}));

		timeLine.setCycleCount(1);
		timeLine.play();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	/* Public Methods */
	/******************/

	/********************************************************************************************************************************************/
	public int getScaledWidth()
	{
		// An empty field means the image's native width. Otherwise the field holds digits only.
		return (scaleWidth.getText().isEmpty()) ?
				imageWidth :
				Integer.parseInt(scaleWidth.getText());
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public int getScaledHeight()
	{
		return (scaleHeight.getText().isEmpty()) ?
				imageHeight :
				Integer.parseInt(scaleHeight.getText());
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public int getOutputBpp()
	{
		// This unboxes the selected Integer, so the selector must have a selection. setImage makes
		// one whenever the image depth is at least 1.
		return bitDepthSelector.getSelectionModel().getSelectedItem();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public int getOutputBppICO()
	{
		int bpp = bitDepthSelector.getSelectionModel().getSelectedItem();
		// For .ico export, a 16 selection is reported as 24.
		if(bpp == 16) bpp = 24;
		return bpp;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public boolean pngOutput()
	{
		return pngCompress.isSelected();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	protected void createProgressIndicator()
	{

		/////
		// Creates a file progress indicator
		final Rectangle rectangle = new Rectangle(0, 0, displayWidth, displayHeight);
		rectangle.setArcWidth(11);
		rectangle.setArcHeight(11);
		rectangle.setFill(Color.LIGHTGRAY);
		rectangle.setStrokeWidth(0);
		// The ring is centred in the 64x64 pane with radius 25.6. The background stroke of 7 is
		// wider than the progress stroke of 5, so the grey ring shows around the cyan arc.
		Circle arcBackground = new Circle(displayWidth/2, displayHeight/2, 25.6f, Color.TRANSPARENT);
		arcBackground.setStroke(Color.DARKGREY);
		arcBackground.setStrokeWidth(7);
		arcBackground.setStrokeType(StrokeType.CENTERED);
		// The arc starts at 90 degrees, the top of the ring, with a length of 0, so it begins
		// empty.
		arcProgress = new Arc(displayWidth/2, displayHeight/2, 25.6f, 25.6f, 90, 0);
		arcProgress.setType(ArcType.OPEN);
		arcProgress.setFill(Color.TRANSPARENT);
		arcProgress.setStroke(Color.CYAN);
		arcProgress.setStrokeWidth(5);
		arcProgress.setStrokeType(StrokeType.CENTERED);

		HBox textBox = new HBox();
		textBox.setPrefSize(displayWidth, displayHeight); textBox.setMinSize(displayWidth, displayHeight); textBox.setMaxSize(displayWidth, displayHeight);
		textBox.setAlignment(Pos.CENTER);
		progressLabel = new Label("0%");
		progressLabel.setStyle("-fx-text-fill: rgb(80, 80, 80);-fx-font-size: 12px;");
		textBox.getChildren().add(progressLabel);

		imagePane.getChildren().clear();
		// Children are drawn in list order: the backdrop, the ring, the arc, then the percentage
		// label on top.
		imagePane.getChildren().addAll(rectangle, arcBackground, arcProgress, textBox);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	// Shows an out of memory notice instead of the image.
	protected void setOutOfMemory(int width, int height, int bitDepth)
	{

		error = true;
		imageWidth = width;
		imageHeight = height;
		imageBitDepth = bitDepth;

		final Rectangle rectangle = new Rectangle(0, 0, displayWidth, displayHeight);
		rectangle.setArcWidth(11);
		rectangle.setArcHeight(11);
		rectangle.setFill(Color.LIGHTGRAY);
		rectangle.setStrokeWidth(0);

		HBox textBox = new HBox();
		textBox.setPrefSize(displayWidth, displayHeight); textBox.setMinSize(displayWidth, displayHeight); textBox.setMaxSize(displayWidth, displayHeight);
		textBox.setStyle("-fx-padding: 3;");
		textBox.setAlignment(Pos.CENTER);
		progressLabel = new Label("Out of Memory!");
		progressLabel.setStyle("-fx-text-fill: rgb(80, 80, 80);-fx-font-size: 12px;");
		progressLabel.setWrapText(true);
		progressLabel.setTextAlignment(TextAlignment.CENTER);
		textBox.getChildren().add(progressLabel);

		imagePane.getChildren().clear();
		imagePane.getChildren().addAll(rectangle, textBox);

		// A cancelled tile still updates its preview, but it is neither enabled nor marked loaded.
		if(!cancel)
		{
			/////
			// If we got an ERROR let the UI
			// know so the user can toss out
			// this tile.
			container.setDisable(false);
			loaded = true;

			/////
			// From here on down we set the vital info
			duplicateButton.setDisable(true);
			scaleHeight.setDisable(true);
			scaleWidth.setDisable(true);
			bitDepthSelector.setDisable(true);
			pngCompress.setDisable(true);
			imageRes.setText(
					new StringBuilder("Resolution:  ")
					.append(Integer.toString(width))
					.append("x")
					.append(Integer.toString(height))
					.toString());
			imageBDepth.setText(
					new StringBuilder("Bit Depth:  ")
					.append(Integer.toString(bitDepth))
					.toString());

			// The list holds every standard depth up to the source depth, in ascending order.
			// Index 0 is 1, index 1 is 4, and so on up to index 5, which is 32. A depth below 1
			// leaves the list empty.
			if(bitDepth >= 1)
				bitDepthSelector.getItems().add(1);
			if(bitDepth >= 4)
				bitDepthSelector.getItems().add(4);
			if(bitDepth >= 8)
				bitDepthSelector.getItems().add(8);
			if(bitDepth >= 16)
				bitDepthSelector.getItems().add(16);
			if(bitDepth >= 24)
				bitDepthSelector.getItems().add(24);
			if(bitDepth >= 32)
				bitDepthSelector.getItems().add(32);

			// A project depth at or below the source depth is selected by position; this works
			// because every lower depth is always present in the list. A depth of 32 uses the
			// default branch. Otherwise the last, highest, depth is chosen: for a 24-bit source
			// with no project value, 24 is selected.
			if(bppFromProject >= 1 && bppFromProject <= bitDepth)
			{
				switch(bppFromProject)
				{
				case 1  : bitDepthSelector.getSelectionModel().select(0); break;
				case 4  : bitDepthSelector.getSelectionModel().select(1); break;
				case 8  : bitDepthSelector.getSelectionModel().select(2); break;
				case 16 : bitDepthSelector.getSelectionModel().select(3); break;
				case 24 : bitDepthSelector.getSelectionModel().select(4); break;
				default : bitDepthSelector.getSelectionModel().select(5); break;
				}
			} else
				bitDepthSelector.getSelectionModel().select(bitDepthSelector.getItems().size() - 1);
		}

	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public boolean isError()
	{

		return error;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	// Shows a loading error notice instead of the image.
	protected void setError()
	{

		error = true;

		final Rectangle rectangle = new Rectangle(0, 0, displayWidth, displayHeight);
		rectangle.setArcWidth(11);
		rectangle.setArcHeight(11);
		rectangle.setFill(Color.LIGHTGRAY);
		rectangle.setStrokeWidth(0);

		HBox textBox = new HBox();
		textBox.setPrefSize(displayWidth, displayHeight); textBox.setMinSize(displayWidth, displayHeight); textBox.setMaxSize(displayWidth, displayHeight);
		textBox.setStyle("-fx-padding: 3;");
		textBox.setAlignment(Pos.CENTER);
		progressLabel = new Label("Error Loading");
		progressLabel.setStyle("-fx-text-fill: rgb(80, 80, 80);-fx-font-size: 12px;");
		progressLabel.setWrapText(true);
		progressLabel.setTextAlignment(TextAlignment.CENTER);
		textBox.getChildren().add(progressLabel);

		imagePane.getChildren().clear();
		imagePane.getChildren().addAll(rectangle, textBox);

		// As in setOutOfMemory, a cancelled tile is left disabled and not loaded.
		if(!cancel)
		{
			/////
			// If we got an ERROR let the UI
			// know so the user can toss out
			// this tile.
			container.setDisable(false);
			loaded = true;

			/////
			// From here on down we set the vital info
			duplicateButton.setDisable(true);
			scaleHeight.setDisable(true);
			scaleWidth.setDisable(true);
			bitDepthSelector.setDisable(true);
			pngCompress.setDisable(true);
			imageRes.setText("Resolution:  ?x?");
			imageBDepth.setText("Bit Depth:  ?");
		}

	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	// Will set the image if no errors were detected.
	protected void setImage(BufferedImage image, int width, int height, int bitDepth)
	{

		loaded = true;
		imageWidth = width;
		imageHeight = height;
		imageBitDepth = bitDepth;

		////
		// Means we got a loaded image
		wImage = SwingFXUtils.toFXImage(image, null);

		/////
		// Set image in preview box
		imagePane.getChildren().clear();
		ImageView iView = new ImageView(wImage);
		// This uses the same fit rules as the clone constructor: the image is shrunk to at most 64
		// on its longer side and is never enlarged.
		if(wImage.getWidth() > displayWidth &&
				wImage.getHeight() > displayHeight)
		{
			if(wImage.getWidth() > wImage.getHeight())
				iView.setFitWidth(displayWidth);
			else iView.setFitHeight(displayHeight);
			iView.setSmooth(true);
		} else if(wImage.getHeight() > displayHeight)
		{
			iView.setFitHeight(displayHeight);
			iView.setSmooth(true);
		} else if(wImage.getWidth() > displayWidth)
		{
			iView.setFitWidth(displayWidth);
			iView.setSmooth(true);
		} else
		{
			if(wImage.getWidth() > wImage.getHeight())
				iView.setFitWidth(wImage.getWidth());
			else iView.setFitHeight(wImage.getHeight());
		}
		iView.setPreserveRatio(true);
		iView.setCache(false);
		// Images smaller than 64 are centred by half the gap. A 32x32 image is shifted by 16 on
		// each axis.
		if(iView.getBoundsInLocal().getWidth() < displayWidth)
			iView.setTranslateX((displayWidth / 2.0) - (iView.getBoundsInLocal().getWidth() / 2.0));
		if(iView.getBoundsInLocal().getHeight() < displayHeight)
			iView.setTranslateY((displayHeight / 2.0) - (iView.getBoundsInLocal().getHeight() / 2.0));
		imagePane.getChildren().add(iView);

		/////
		// From here on down we set the vital info
		imageRes.setText(
				new StringBuilder("Resolution:  ")
				.append(Integer.toString(width))
				.append("x")
				.append(Integer.toString(height))
				.toString());
		imageBDepth.setText(
				new StringBuilder("Bit Depth:  ")
				.append(Integer.toString(bitDepth))
				.toString());

		// This has the same ascending depth list as in setOutOfMemory, so the switch below can map
		// depth to index.
		if(bitDepth >= 1)
			bitDepthSelector.getItems().add(1);
		if(bitDepth >= 4)
			bitDepthSelector.getItems().add(4);
		if(bitDepth >= 8)
			bitDepthSelector.getItems().add(8);
		if(bitDepth >= 16)
			bitDepthSelector.getItems().add(16);
		if(bitDepth >= 24)
			bitDepthSelector.getItems().add(24);
		if(bitDepth >= 32)
			bitDepthSelector.getItems().add(32);

		// This uses the same project-depth mapping and highest-depth fallback as in
		// setOutOfMemory.
		if(bppFromProject >= 1 && bppFromProject <= bitDepth)
		{
			switch(bppFromProject)
			{
			case 1  : bitDepthSelector.getSelectionModel().select(0); break;
			case 4  : bitDepthSelector.getSelectionModel().select(1); break;
			case 8  : bitDepthSelector.getSelectionModel().select(2); break;
			case 16 : bitDepthSelector.getSelectionModel().select(3); break;
			case 24 : bitDepthSelector.getSelectionModel().select(4); break;
			default : bitDepthSelector.getSelectionModel().select(5); break;
			}
		} else
			bitDepthSelector.getSelectionModel().select(bitDepthSelector.getItems().size() - 1);

		// A tile that was cancelled, because it was removed while loading, stays disabled even
		// though its image arrived.
		if(!cancel) container.setDisable(false);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	// Remove the tile from the pane with a fancy
	// animation.
	protected void removeFromScene()
	{
		// The tile is raised so that it slides out over its neighbours, and it is disabled so that
		// it takes no more clicks.
		container.toFront();
		container.setDisable(true);

		// The same timeline also holds the slide-in or fade-in frames, so it is stopped and
		// emptied before the exit frames are added. Without this, the old and new frames would run
		// mixed.
		timeLine.stop();
		timeLine.getKeyFrames().clear();

		// The tile nudges 20 px left in 84 ms, then slides right past the parent's edge by 251 ms.
		// The parent must be a Pane at this point.
		timeLine.getKeyFrames().addAll(
				new KeyFrame(
						Duration.ZERO,
						new KeyValue(
								container.translateXProperty(),
								targetX)),
				new KeyFrame(
						Duration.millis(84),
						new KeyValue(
								container.translateXProperty(),
								targetX - 20,
								Interpolator.EASE_BOTH)),
				new KeyFrame(
						Duration.millis(251),
						new KeyValue(
								container.translateXProperty(),
								((Pane)container.getParent()).getWidth(),
								Interpolator.EASE_IN)),
				new KeyFrame(
						Duration.millis(251),
						new EventHandler<ActionEvent>()
						{
							@Override
							public void handle(ActionEvent event)
							{
								// If the image is still loading, the tile is cancelled, so that a
								// later load result does not re-enable it.
								if(!loaded) stopOperations();
								((Pane)container.getParent()).getChildren().remove(container);
							}
						}));
		timeLine.play();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	// If the tile had not completely finished
	// loading this will stop it from doing
	// anything when it finally does.
	protected void stopOperations()
	{
		// Setting cancel is what makes the set* methods skip enabling the tile. Both animations
		// are also halted.
		cancel = true;
		yAnim.stop();
		timeLine.stop();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public boolean isCancelled()
	{

		return cancel;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	public boolean isLoaded()
	{

		return loaded;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	// This method is used to move a tile vertically
	// with the EASE_BOTH Interpolator.  It gives
	// an internal class the offset and keeps track
	// of calculating that offset over time, once it
	// calculates the offset has run its course it
	// removes it.  Once all offsets have ran their
	// course it shuts down the timer (to save on
	// resources).
	protected void setNewYOffset(double offset)
	{
		// Lowering targetY by the offset while adding an Offset that starts at that same value
		// leaves the tile where it is on the first frame; the offset then eases to 0 and the tile
		// arrives at the new targetY. For example, with targetY 190 and offset -83, targetY
		// becomes 273 and the tile slides down from 190 to 273 over yAnimLength. Offsets that
		// overlap add up, so a second call made mid-slide continues from where the tile is now.
		targetY -= offset;
		yOffsets.add(new Offset(offset));
		// isPlaying is tracked by the overridden start and stop, so a running timer is not started
		// again and a finished one is started fresh.
		if(!yAnim.isPlaying) yAnim.start();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	/* Private Sub-Classes */
	/***********************/

	/********************************************************************************************************************************************/
	/**
	 * A class for calculating the offset of a tile
	 *	@anim <b><i>AnimationTimer</i></b>:<br>
	 *	- Where our animation time is recorded.<br>
	 *	- Where the interpolation is calculated.<br>
	 *	- Where we know to stop the timer.*/
	private class Offset
	{

		private final double offset;
		private long lastFrame = 0; /* The last frame */
		private long  animTime = 0; /* Tells us how long the animation has ran. */

		//----------------------------------------------------------------------------------------------------------------------------------------
		/**
		 * Constructor, duh.<br>
		 * <br>
		 * @param offset <b><i>double:</i></b>
		 * <br>
		 * The y offset in window virtual pixels<br>
		 * <br>
		 */
		private Offset(double offset)
		{
			// lastFrame starts at creation time, so the first animation frame counts the time
			// elapsed since the offset was added.
			this.offset = offset;
			lastFrame = System.nanoTime();
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	/********************************************************************************************************************************************/
	/**
	 * Moves the tile according to its assigned path.<br>
	 * Operates by adding a certain offset to the tiles<br>
	 * Y translate.<br>
	 * <br>
	 */
	private class yAnimator extends AnimationTimer
	{

		private boolean isPlaying = false;

		@Override
		public void handle(long now)
		{
			double currentOffset = 0;
			Iterator<Offset> it = yOffsets.iterator();
			while(it.hasNext())
			{
				Offset o = it.next();
				// Time is counted per offset from its own lastFrame, so offsets added at different
				// moments each run their full 1/5 second. The first delta is measured from the
				// System.nanoTime taken in the Offset constructor.
				o.animTime += now - o.lastFrame;
				// Each Offset moves from its full value to 0 with EASE_BOTH. The long-over-double
				// division gives a fraction of yAnimLength, and Math.min holds it at 1 so that a
				// frame arriving late adds exactly 0 rather than overshooting. All live offsets
				// are summed into one displacement.
				currentOffset += Interpolator.EASE_BOTH.interpolate(o.offset, 0, Math.min(1, o.animTime / yAnimLength));
				// A finished offset is removed through the iterator. Removing it from the list
				// directly inside this loop would throw ConcurrentModificationException.
				if(o.animTime >= yAnimLength)
					it.remove();
				else o.lastFrame = now;
			}

			/////
			// Moves the tile.
			container.setTranslateY(targetY + currentOffset);

			/////
			// If we're the last tile in the list then expand the list pane's height
			// as we go down.

			if(mainWin.getTiles().indexOf(thisTile) == mainWin.getTiles().size() - 1)
			{
				// Only the last tile in the list resizes the list pane, to its own bottom edge:
				// translateY + 24 + height 78 + spacing 5. A tile at y 273 gives 380. Min, pref
				// and max are all set so that the layout cannot override the value while the tile
				// moves.
				mainWin.getListPane().setMaxHeight(container.getTranslateY() + 24 + height + spacing);
				mainWin.getListPane().setMinHeight(container.getTranslateY() + 24 + height + spacing);
				mainWin.getListPane().setPrefHeight(container.getTranslateY() + 24 + height + spacing);
			}

			// Check if any of the offsets are still there, if all are finished then
			// stop the timer.
			if(yOffsets.isEmpty()) stop();
		}

		//------------------------------------------------------------------------------------------------------------------------------------
		// These are the only methods of the AnimationTimer
		// we want access to:
		@Override public void start()
		{
			// isPlaying mirrors the timer state, which AnimationTimer does not expose. It is set
			// here and in stop so that the two cannot drift apart.
			isPlaying = true;
			super.start();
		}

		@Override public void stop()
		{
			isPlaying = false;
			super.stop();
		}
	}
}
