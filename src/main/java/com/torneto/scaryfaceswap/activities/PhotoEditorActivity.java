package com.torneto.scaryfaceswap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torneto.scaryfaceswap.ImageTools;
import com.torneto.scaryfaceswap.PhotoEditorView;
import com.torneto.scaryfaceswap.PhotoResources;
import com.torneto.scaryfaceswap.PrefsStore;
import com.torneto.scaryfaceswap.R;
import com.torneto.scaryfaceswap.RelativeLayoutCustom;
import com.torneto.scaryfaceswap.RepeatTouchListener;
import com.torneto.scaryfaceswap.adapter.AppListAdapter;
import com.torneto.scaryfaceswap.adapter.AppListItem;
import com.torneto.scaryfaceswap.listeners.ActionListener;
import com.torneto.scaryfaceswap.listeners.BooleanListener;
import com.torneto.scaryfaceswap.listeners.EditorViewListener;
import com.torneto.scaryfaceswap.listeners.IntListener;
import com.torneto.scaryfaceswap.listeners.StringListener;
import com.torneto.scaryfaceswap.tasks.RemoveThumbnailTask;
import com.torneto.scaryfaceswap.tasks.SaveBitmapTask;
import com.torneto.scaryfaceswap.tasks.UpdateThumbnailTask;

/**
 * The photo editor screen. Panels slide in and out through paired show and hide animations whose
 * listeners set visibility, and guide overlays are drawn over the editor in guideLayout. Callbacks
 * from the editor view, the guide layer and SaveBitmapTask arrive through the implemented listener
 * interfaces.
 */
public class PhotoEditorActivity extends Activity implements BooleanListener, EditorViewListener, StringListener, ActionListener, IntListener {
	private final static Typeface sansSerif = Typeface.SANS_SERIF;

	/**
	 * Current context of activity.
	 */
	Context context;
	/**
	 * Current resources of the activity.
	 */
	Resources resources;
	/**
	 * Editor view responsible for presenting background and ghost pictures.
	 */
	PhotoEditorView editorView;
	/**
	 * Slider for effects like transparency, saturation etc.
	 */
	SeekBar transparencySeekBar;
	/**
	 * Panel presenting effects like transparency, hue, saturation, brightness and contrast.
	 */
	LinearLayout effectsPanel;
	/**
	 * Panel containing transformation options.
	 */
	LinearLayout transformationPanel;
	/**
	 * Panel which is shown when we're waiting for bitmap to render.
	 */
	LinearLayout loadingPanel;
	/**
	 * Main panel at the bottom of the screen.
	 */
	LinearLayout mainPanel;
	/**
	 * Panel which is used for adjusting rotation of the background bitmap.
	 */
	LinearLayout bitmapSetupPanel;
	/**
	 * Button which opens the transformation panel.
	 */
	ImageView transformationButton;
	/**
	 * Button which removes the selected element.
	 */
	ImageView removeButton;
	/**
	 * Button which opens or closes elements list.
	 */
	ImageView elementsButton;
	/**
	 * Top level button which opens effect menu
	 */
	ImageView effectsButton;
	/**
	 * List of images in editor.
	 */
	ListView elementsList;
	/**
	 * List adapter for elements List
	 */
	AppListAdapter elementsAdapter;
	/**
	 * Button present at the top of screen allowing leaving editor and moving to confirmation screen.
	 */
	Button doneButton;
	/**
	 * Layout presenting guidelines over the editor.
	 */
	RelativeLayoutCustom guideLayout;

	/**
	 * Array of the effect buttons ordered by effect index.
	 */
	private ImageView[] effectButtons;

	// animations
	Animation showEffectsPanelAnim;
	Animation hideEffectsPanelAnim;
	Animation showTransformationPanelAnim;
	Animation hideTransformationPanelAnim;
	Animation hideSetupPanelAnim;
	Animation showMainPanelAnim;
	Animation showEffectsButtonAnim;
	Animation hideEffectsButtonAnim;
	Animation showTransformButtonAnim;
	Animation hideTransformButtonAnim;
	Animation showRemoveButtonAnim;
	Animation hideRemoveButtonAnim;
	Animation showElementsListAnim;
	Animation hideElementsListAnim;
	Animation showElementsButtonAnim;
	Animation hideElementsButtonAnim;

	// 0 transparency, 1 hue, 2 saturation, 3 brightness, 4 contrast
	private int currentEffect = 0;
	/**
	 * Set only when a panel's slide animation ends, never when it starts.
	 */
	boolean effectsPanelShown = false;
	boolean transformationPanelShown = false;

	/**
	 * Current mode of the guide which is displayed. If guide is not visible, this value is undefined.
	 */
	private int guideMode;

	// marks which guides have been already displayed
	boolean mGuideRotateDone = false;
	boolean mGuideZoomDone = false;
	boolean mGuideDragDone = false;

	// createGuideView ids of the guide arrows, each named after the view its arrow points at
	private final int guideSetupRotateLeft = 0;
	private final int guideSetupRotateRight = 1;
	private final int guideSetupReady = 2;
	private final int guideAddButton = 3;
	private final int guideEffectsButton = 4;
	private final int guideTransformationButton = 5;
	private final int guideRemoveButton = 6;
	private final int guideElementsButton = 7;
	private final int guideTransparencyEffect = 8;
	private final int guideHueEffect = 9;
	private final int guideSaturationEffect = 10;
	private final int guideBrightnessEffect = 11;
	private final int guideContrastEffect = 12;
	private final int guideMirrorVertical = 13;
	private final int guideMirrorHorizontal = 14;
	private final int guideRotateLeft = 15;
	private final int guideRotateRight = 16;
	private final int guideZoomIn = 17;
	private final int guideZoomOut = 18;
	private final int guideMoveLeft = 19;
	private final int guideMoveRight = 20;
	private final int guideMoveUp = 21;
	private final int guideMoveDown = 22;

	private int guideIconWidth;

	private Animation fadeInAnim;

	private Animation fadeOutAnim;

	/**
	 * Reused by getViewBounds to receive getLocationOnScreen results.
	 */
	private int[] screenLocation = new int[2];

	// ======== EVENTS SECTION ========

	/**
	 * Called when Activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);
		// set context
		this.context = this;
		// save current resources
		this.resources = getResources();

		// create listeners for editor view events
		editorView = findViewById(R.id.image_view_editor);
		// Selection changes arrive in onEditorEvent, loaded state in onDone, and drag, zoom and
		// rotate gestures in onIndex.
		editorView.setOnElementSelectedListener(this);
		editorView.setOnLoadInstanceDone(this);
		editorView.setOnDragListener(this);

		// null the path
		PrefsStore.savePathToImage(this, null);

		// create array of buttons
		effectButtons = new ImageView[5];
		// The index equals currentEffect, and updateEffectSlider selects
		// effectButtons[currentEffect].
		effectButtons[0] = findViewById(R.id.iv_effect_transparent);
		effectButtons[1] = findViewById(R.id.iv_effect_hue);
		effectButtons[2] = findViewById(R.id.iv_effect_saturation);
		effectButtons[3] = findViewById(R.id.iv_effect_brightness);
		effectButtons[4] = findViewById(R.id.iv_effect_contrast);
		// install touch listeners of the transformation buttons
		findViewById(R.id.button_left).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveLeft();
			}
		}));
		findViewById(R.id.button_right).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveRight();
			}
		}));
		findViewById(R.id.button_up).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveUp();
			}
		}));
		findViewById(R.id.button_down).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveDown();
			}
		}));
		findViewById(R.id.button_rotateleft).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateLeft();
			}
		}));
		findViewById(R.id.button_rotateright).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateRight();
			}
		}));
		findViewById(R.id.button_zoomin).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		}));
		findViewById(R.id.button_zoomout).setOnTouchListener(new RepeatTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		}));

		/*
		 * PREPARE USER INTERFACE REFERENCES
		 */
		doneButton = findViewById(R.id.button_global_done);
		guideLayout = findViewById(R.id.lay_ui_guidelines);
		// The guide layer asks isReady whether to consume a touch.
		guideLayout.setDispachTouchEventListener(this);
		final RelativeLayout topLayout = findViewById(R.id.lay_Main);
		topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the check runs on the first layout only. Guides
				// are built from on-screen view positions, which are meaningful only after layout.
				if (topLayout.getViewTreeObserver().isAlive()) {
					topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				// show the setup guideline only when the bitmap setup panel is visible
				if (bitmapSetupPanel.getVisibility() == View.VISIBLE) {
					// Guide numbers given to PrefsStore use the same numbering as the showGuide
					// modes.
					if (!PrefsStore.isGuidelineShown(PhotoEditorActivity.this, 0)) {
						showGuide(0);
					}
				}
			}
		});
		effectsPanel = findViewById(R.id.lay_photo_effects);
		transformationPanel = findViewById(R.id.lay_photo_transformation);
		loadingPanel = findViewById(R.id.lay_loading_generating_bitmap);
		mainPanel = findViewById(R.id.lay_bottom_panel_main);
		bitmapSetupPanel = findViewById(R.id.lay_bottom_panel_bitmap_setup);
		// Panel buttons
		effectsButton = findViewById(R.id.button_effects);
		transformationButton = findViewById(R.id.button_transformation);
		removeButton = findViewById(R.id.button_remove);
		elementsButton = findViewById(R.id.button_elements);
		// List of all added elements
		elementsAdapter = new AppListAdapter(this);
		elementsList = findViewById(R.id.listView_elements);
		elementsList.setAdapter(elementsAdapter);
		elementsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppListItem item = elementsAdapter.getItem(position);
				// item.index is the editor's element id passed to addElement, not the row
				// position.
				editorView.selectElement(item.index);
			}
		});

		// seek bar
		transparencySeekBar = findViewById(R.id.seekbar_transparency);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing to do
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing to do
			}

			/**
			 * This is main method of changing effect of selected image.
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is read as 0..100 and mapped linearly into the [0]..[1] entries of the
				// case's PhotoResources array. Example: progress 50 over 0..255 gives 0 +
				// (int)(255 * 0.5) = 127. computeProgress rounds, so a shown value comes back
				// unchanged or snaps once to the slider's grid.
				float normalizedProgress = ((float) progress) / 100;
				int value;

				// Case numbers follow currentEffect and the effectButtons order.
				switch (currentEffect) {
					case 0: // transparency
						value = PhotoResources.alphaRange[0] + (int) ((PhotoResources.alphaRange[1] - PhotoResources.alphaRange[0]) * normalizedProgress);
						editorView.setTransparency(value);
						break;
					case 1: // hue
						value = PhotoResources.hueRange[0] + (int) ((PhotoResources.hueRange[1] - PhotoResources.hueRange[0]) * normalizedProgress);
						editorView.setHue(value);
						break;
					case 2: // saturation
						value = PhotoResources.saturationRange[0] + (int) ((PhotoResources.saturationRange[1] - PhotoResources.saturationRange[0]) * normalizedProgress);
						editorView.setSaturation(value);
						break;
					case 3: // brightness
						value = PhotoResources.brightnessRange[0] + (int) ((PhotoResources.brightnessRange[1] - PhotoResources.brightnessRange[0]) * normalizedProgress);
						editorView.setBrightness(value);
						break;
					case 4: // contrast
						value = PhotoResources.contrastRange[0] + (int) ((PhotoResources.contrastRange[1] - PhotoResources.contrastRange[0]) * normalizedProgress);
						editorView.setContrast(value);
						break;
					default:
						break;
				}
			}
		});

		/*
		 * CREATE ANIMATIONS
		 */
		showElementsButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		// Show animations make their view visible at the start and hide animations make it
		// invisible at the end, so the view stays visible for the whole slide.
		showElementsButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				elementsButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!PrefsStore.isGuidelineShown(PhotoEditorActivity.this, 2))
					showGuide(2);
			}
		});
		hideElementsButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideElementsButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				elementsButton.setVisibility(View.INVISIBLE);
			}
		});
		showElementsListAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showElementsListAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				elementsList.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		hideElementsListAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideElementsListAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				elementsList.setVisibility(View.INVISIBLE);
			}
		});
		hideEffectsButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideEffectsButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				effectsButton.setVisibility(View.INVISIBLE);
			}
		});
		hideTransformButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideTransformButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				transformationButton.setVisibility(View.INVISIBLE);
			}
		});
		hideRemoveButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideRemoveButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				removeButton.setVisibility(View.INVISIBLE);
			}
		});
		showEffectsButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showEffectsButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				effectsButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		showTransformButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showTransformButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				transformationButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		showRemoveButtonAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showRemoveButtonAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				removeButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		hideSetupPanelAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideSetupPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bitmapSetupPanel.setVisibility(View.INVISIBLE);
			}
		});
		showMainPanelAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showMainPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mainPanel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!PrefsStore.isGuidelineShown(PhotoEditorActivity.this, 1)) {
					showGuide(1);
				}
			}
		});
		hideEffectsPanelAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideEffectsPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				effectsPanel.setVisibility(View.INVISIBLE);
				effectsPanelShown = false;
			}
		});
		showEffectsPanelAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showEffectsPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				effectsPanel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				effectsPanelShown = true;
				// display guide about effect
				if (!PrefsStore.isGuidelineShown(PhotoEditorActivity.this, 3)) {
					showGuide(3);
				}
			}
		});
		hideTransformationPanelAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
		hideTransformationPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				transformationPanel.setVisibility(View.INVISIBLE);
				transformationPanelShown = false;
			}
		});
		showTransformationPanelAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
		showTransformationPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				transformationPanel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				transformationPanelShown = true;
			}

		});
		// These 150 ms fades are shared by the guide layer and the loading panel. fadeOutAnim's
		// listener hides guideLayout, so it must not be used to fade any other view.
		fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnim.setDuration(150);
		fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnim.setDuration(150);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				guideLayout.setVisibility(View.GONE);
			}
		});

		/*
		 * READ EDITED PIC INFO AND SAVED STATE OF THE EDITOR VIEW
		 */
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		int resourceId = 0;
		Bitmap bitmap = null;

		// read path of picture
		loadImage:
		{
			if (extras != null) {
				// Without extras or IMG_PATH the activity shows an error and the editor gets no
				// bitmap.
				String pathToView = extras.getString("IMG_PATH");
				if (pathToView != null) {
					// read stored bitmap size
					SharedPreferences p = getSharedPreferences("PHOTOS", MODE_PRIVATE);
					int bitmapWidth = p.getInt(PrefsStore.BITMAP_W, 0);
					int bitmapHeight = p.getInt(PrefsStore.BITMAP_H, 0);
					// If either stored side is 0, the screen size is used instead and saved for
					// later runs.
					if (bitmapWidth == 0 || bitmapHeight == 0) {
						bitmapWidth = ImageTools.getScreenWidth(context);
						bitmapHeight = ImageTools.getScreenHeight(context);
						PrefsStore.saveBitmapSize(this, bitmapWidth, bitmapHeight);
					}
					// read stored cache
					RetainedState cache = (RetainedState) getLastNonConfigurationInstance();
					// Non-null only when the previous instance handed over a RetainedState across
					// a configuration change. The retained bitmap and rotation are then reused,
					// and no decoding or scaling happens.
					if (cache == null) {
						// no data -> load new image and create thumbnail
						bitmap = ImageTools.decodeSampledBitmap(context, pathToView, resourceId, bitmapWidth, bitmapHeight, true);

						// show error if the bitmap could not be loaded
						if (bitmap == null) {
							ImageTools.showToastAndFinish(this, R.string.error_no_file_path);
							// Leaves the labelled block, so no thumbnail is made and no bitmap is
							// set. The setup after the block still runs.
							break loadImage;
						}

						// compute size correction factor for the bitmap
						if (bitmap.getWidth() > bitmapWidth * 2) {
							float scaleRatio = ((float) (bitmapWidth * 2)) / bitmap.getWidth();
							int bitmapNewWidth = bitmapWidth * 2;
							int bitmapNewHeight = (int) (bitmap.getHeight() * scaleRatio);
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true);
						} else if (bitmap.getHeight() > bitmapHeight * 2) {
							float scaleRatio = ((float) (bitmapHeight * 2)) / bitmap.getHeight();
							int bitmapNewWidth = (int) (bitmap.getWidth() * scaleRatio);
							int bitmapNewHeight = bitmapHeight * 2;
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true);
						}

					} else {
						// got data from last remembered instance, restore previous rotation
						bitmap = cache.bitmap;
						editorView.setBitmapRotation(cache.bitmapRotation);
					}

					// update thumbnail or show error if image has been removed
					if (bitmap != null) {
						// The thumbnail is rebuilt from the in-memory bitmap on every creation,
						// rotations included, at a quarter of the screen height.
						String thumbnail = ImageTools.createThumbnail(context, pathToView, bitmap, ImageTools.getScreenHeight(context) / 4);
						// add image thumbnail to list
						new UpdateThumbnailTask(context).execute(new String[] { thumbnail, pathToView });
						editorView.setBitmap(bitmap);
					} else {
						// remove the thumbnail entry of the missing image
						new RemoveThumbnailTask(this).execute(new String[] { pathToView });
						// Only the retained-state path reaches this, because a failed decode
						// leaves the block earlier.
						ImageTools.showToastAndFinish(this, R.string.error_file_removed);
					}
				} else {
					ImageTools.showToastAndFinish(this, R.string.error_no_file_path);
				}
			} else {
				ImageTools.showToastAndFinish(this, R.string.error_no_file_path);
			}
		}

		// restore bitmap setup mode
		final SharedPreferences prefs = context.getSharedPreferences("PHOTOS", MODE_PRIVATE);
		// A missing BITMAP_SETUP key counts as true, so a first run starts in setup mode until the
		// user confirms with OK.
		if (prefs.getBoolean(PrefsStore.BITMAP_SETUP, true)) {
			setBitmapSetupMode(true);
		} else {
			setBitmapSetupMode(false);
		}

		// update buttons
		onEditorEvent(editorView.getSelectedElement());

		// mark guide that should not be showed
		mGuideDragDone = PrefsStore.isGuidelineShown(this, 5);
		// The gesture-guide flags (modes 5–7) are loaded from storage, so a guide finished in an
		// earlier session is not offered again.
		mGuideZoomDone = PrefsStore.isGuidelineShown(this, 6);
		mGuideRotateDone = PrefsStore.isGuidelineShown(this, 7);

		// find icon size for transformation tips
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The gesture icon width is three fifths of the screen width in portrait, or of the
			// height in landscape, in pixels. Integer division runs first: 1080 / 5 * 3 = 216
			// * 3 = 648.
			guideIconWidth = ImageTools.getScreenWidth(context) / 5 * 3;
		} else {
			guideIconWidth = ImageTools.getScreenHeight(context) / 5 * 3;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// if editor view exists
		if (editorView != null) {
			// store bitmap
			RetainedState cache = new RetainedState();
			// Only the background bitmap and its rotation are handed over here. Editor state is
			// written to preferences in onPause.
			cache.bitmap = editorView.getBitmap();
			cache.bitmapRotation = editorView.getBitmapRotation();
			return cache;
		}
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// store state of the view
		SharedPreferences.Editor prefs = getSharedPreferences("PHOTOS", MODE_PRIVATE).edit();
		editorView.saveState(prefs);
		// commit writes synchronously, so the state is stored before onPause returns.
		prefs.commit();
	}

	@Override
	protected void onResume() {
		// Clears the loading panel shown by onClick_Done whenever the activity comes back to the
		// foreground.
		super.onResume();
		// clear the loading spinner
		loadingPanel.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if user returns with a new element
		if (requestCode == 1) {
			// if the addition has been successful
			if (resultCode == RESULT_OK) {
				// add new element
				int resourceId = data.getIntExtra("RESID", R.drawable.face1);
				// Request code 1 is the one onClick_Add uses. A result without RESID adds
				// R.drawable.face1.
				int elementId = editorView.addElement(resourceId);
				addElement(resourceId, elementId);
			}
		}
	}

	/**
	 * Called on back key pressed.
	 */
	@Override
	public void onBackPressed() {
		// if one of the panels is open, just close it
		if (effectsPanelShown) {
			// Back closes one thing at a time in this order: effects panel, transformation panel,
			// elements list. The activity finishes only when none of them is open.
			onClick_Effects(null);
		} else if (transformationPanelShown) {
			onClick_Transformation(null);
		} else if (elementsList.getVisibility() == View.VISIBLE) {
			// simulate click
			onClick_Elements(null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * true switches at once, hides the done button and locks editor touches. false slides the
	 * panels and unlocks touches.
	 */
	private void setBitmapSetupMode(boolean setupMode) {
		if (setupMode) {
			// hide done button
			doneButton.setVisibility(View.INVISIBLE);
			// show setup panel and hide main panel
			bitmapSetupPanel.setVisibility(View.VISIBLE);
			mainPanel.setVisibility(View.INVISIBLE);
		} else {
			// show done button
			doneButton.setVisibility(View.VISIBLE);
			// hide setup panel and show main panel
			bitmapSetupPanel.startAnimation(hideSetupPanelAnim);
			// hideSetupPanelAnim makes the setup panel invisible when it ends, and
			// showMainPanelAnim may open guide 1 when it ends.
			mainPanel.startAnimation(showMainPanelAnim);
		}
		editorView.touchLocked = setupMode;
	}

	// ========= ON CLICK EVENTS SECTION

	/**
	 * This is event of back button click
	 * 
	 */
	public void onClick_Back(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			// Closing the guide first stores its mode as shown before the activity finishes.
			hideGuide();
		}
		finish();
	}

	/**
	 * Chooses the guide for the current screen state, or closes the guide if one is showing. An
	 * invisible effects button means no element is selected.
	 */
	public void onClick_Help(View v) {
		if (isGuideVisible()) {
			hideGuide();
		} else if (bitmapSetupPanel.getVisibility() == View.VISIBLE) {
			showGuide(0);
		} else if (effectsButton.getVisibility() == View.INVISIBLE) {
			showGuide(1);
		} else if (effectsPanelShown) {
			showGuide(3);
		} else if (transformationPanelShown) {
			showGuide(4);
		} else {
			showGuide(2);
		}
	}

	/**
	 * This is event of done button click.
	 * 
	 */
	public void onClick_Done(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}

		// show loading panel
		loadingPanel.startAnimation(fadeInAnim);
		// Visibility is set right after the fade starts. SaveBitmapTask reports the saved path to
		// onValue.
		loadingPanel.setVisibility(View.VISIBLE);
		// save bitmap
		new SaveBitmapTask(this, this).execute(new PhotoEditorView[] { editorView });
	}

	/**
	 * We reach this point after the bitmap has been saved to disk.
	 * 
	 * This method starts the next activity, BitmapReadyActivity.
	 */
	@Override
	public final void onValue(String invisiblePath) {
		// delete the previously stored invisible image
		SharedPreferences editorSharedPreference = getSharedPreferences("PHOTOS", MODE_PRIVATE);
		String pathToOldPic = editorSharedPreference.getString("IMAGE_INVISIBLE_PATH", null);
		// The old path is cleared from preferences only if the file was deleted, so a failed
		// delete is tried again on the next save.
		if (pathToOldPic != null && ImageTools.deleteTempFile(pathToOldPic)) {
			// remove the value in SharedPreferences
			SharedPreferences.Editor editor = getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
			editor.putString("IMAGE_INVISIBLE_PATH", null);
			editor.commit();
		}

		// send the path of the invisible image to the next activity
		Intent readyIntent = new Intent(this, BitmapReadyActivity.class);
		readyIntent.putExtra("IMG_PATH", invisiblePath);

		startActivity(readyIntent);
	}

	/**
	 * This is event of add element button click. We simply start new AddElementActivity which will be responsible for loading
	 * more images.
	 */
	public void onClick_Add(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		Intent goToAddPane = new Intent(context, AddElementActivity.class);
		goToAddPane.putExtra("RUNFROMACTIVITY", true);
		startActivityForResult(goToAddPane, 1);
	}

	/**
	 * This is event of effects button click.
	 */
	public void onClick_Effects(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		// check if we should hide the panel
		if (effectsPanelShown) {
			// effectsPanelShown changes only when the slide animation ends, so it still holds the
			// old state while the panel is moving.
			effectsPanel.startAnimation(hideEffectsPanelAnim);
		} else {
			// check if we should hide the other panel
			if (transformationPanelShown) {
				// Opening one panel closes the other. onClick_Transformation takes its hide branch
				// here, so the two methods never call each other in a loop.
				onClick_Transformation(null);
			}

			// update slider to the new value
			updateEffectSlider();

			// show the panel
			effectsPanel.startAnimation(showEffectsPanelAnim);
		}

		// refresh the view
		editorView.invalidate();
	}

	/**
	 * This is event of transformation button click.
	 */
	public void onClick_Transformation(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		// check if we should hide the panel
		if (transformationPanelShown) {
			transformationPanel.startAnimation(hideTransformationPanelAnim);
		} else {
			// check if we should hide the other panel
			if (effectsPanelShown) {
				onClick_Effects(null);
			}

			transformationPanel.startAnimation(showTransformationPanelAnim);
		}
		editorView.invalidate();
	}

	/**
	 * This method is responsible for updating slider to new value. It's called when particular effect should be receive new value
	 * of slider even if no actual change in effect has been done.
	 */
	private void updateEffectSlider() {
		// hide selections on all buttons
		for (ImageView b : effectButtons) {
			b.setSelected(false);
		}

		// find selected element
		int perc = 100;
		// A currentEffect outside 0..4 leaves every button unselected and the slider at 100.
		switch (currentEffect) {
			case 0:
				int alpha = editorView.getTransparency(PhotoResources.alphaRange[2]);
				perc = computeProgress(PhotoResources.alphaRange[0], PhotoResources.alphaRange[1], alpha);
				// mark transparency as active
				effectButtons[0].setSelected(true);
				break;
			case 1:
				int hue = editorView.getHue(PhotoResources.hueRange[2]);
				perc = computeProgress(PhotoResources.hueRange[0], PhotoResources.hueRange[1], hue);
				// mark hue as active
				effectButtons[1].setSelected(true);
				break;
			case 2:
				int saturation = editorView.getSaturation(PhotoResources.saturationRange[2]);
				perc = computeProgress(PhotoResources.saturationRange[0], PhotoResources.saturationRange[1], saturation);
				// mark saturation as active
				effectButtons[2].setSelected(true);
				break;
			case 3:
				int brightness = editorView.getBrightness(PhotoResources.brightnessRange[2]);
				perc = computeProgress(PhotoResources.brightnessRange[0], PhotoResources.brightnessRange[1], brightness);
				// mark brightness as active
				effectButtons[3].setSelected(true);
				break;
			case 4:
				int contrast = editorView.getContrast(PhotoResources.contrastRange[2]);
				perc = computeProgress(PhotoResources.contrastRange[0], PhotoResources.contrastRange[1], contrast);
				// mark contrast as active
				effectButtons[4].setSelected(true);
				break;
			default:
				break;
		}
		// setProgress calls onProgressChanged with fromUser false whenever the value changes. The
		// listener ignores fromUser, so showing an effect also writes the re-mapped value back to
		// the selected element.
		transparencySeekBar.setProgress(perc);
	}

	/**
	 * This is event of mirror horizontal button click. If there is any image which is currently active, we mirror it
	 * horizontally.
	 */
	public void onClick_MirrorHorizontal(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.onClick_MirrorHorizontal();
		}
	}

	/**
	 * This is event of mirror vertical button click.
	 */
	public void onClick_MirrorVertical(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.onClick_MirrorVertical();
		}
	}

	/**
	 * Called when the selected image is rotated to the left.
	 */
	public final void rotateLeft() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.rotateElementLeft();
		}
		// The gesture guide comes back after each button press until it has been dismissed once
		// through hideGuide or the gesture itself has been used (onIndex).
		if (!mGuideRotateDone) {
			showGuide(7);
		}
	}

	/**
	 * Called when the selected image is rotated to the right.
	 */
	public final void rotateRight() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.rotateElementRight();
		}
		if (!mGuideRotateDone) {
			showGuide(7);
		}
	}

	public final void zoomIn() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.growElement();
		}
		if (!mGuideZoomDone) {
			showGuide(6);
		}
	}

	public final void zoomOut() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.shrinkElement();
		}
		if (!mGuideZoomDone) {
			showGuide(6);
		}
	}

	public final void moveLeft() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.moveElementLeft();
		}
		if (!mGuideDragDone) {
			showGuide(5);
		}
	}

	public final void moveRight() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.moveElementRight();
		}
		if (!mGuideDragDone) {
			showGuide(5);
		}
	}

	public final void moveUp() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.moveElementUp();
		}
		if (!mGuideDragDone) {
			showGuide(5);
		}
	}

	public final void moveDown() {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.moveElementDown();
		}
		if (!mGuideDragDone) {
			showGuide(5);
		}
	}

	/**
	 * Invoked when user presses removal button.
	 */
	public void onClick_Remove(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}

		// remove the currently selected element
		int index = (editorView != null ? editorView.onClick_Remove() : -1);
		// -1 means nothing was removed or there is no editor view. Any other value is the element
		// id stored in AppListItem.index.
		if (index != -1) {
			// remove element from the adapter list if such element exists
			int count = elementsAdapter.getCount();
			for (int cnt = 0; cnt < count; cnt++) {
				AppListItem app = elementsAdapter.getItem(cnt);
				if (app.index == index) {
					// Only the first matching entry is removed. The list width is then re-measured
					// to fit the widest remaining item.
					elementsAdapter.remove(app);

					// update ListView width
					elementsList.getLayoutParams().width = ImageTools.measureMaxItemWidth(this, elementsAdapter);

					// notify data change
					elementsAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		// hide the elements button if no more elements
		if (editorView.getElementCount() == 0 && elementsButton.getVisibility() == View.VISIBLE) {
			// Hides the button only when no elements remain and it is still visible, so the hide
			// animation never runs on a hidden button.
			elementsButton.startAnimation(hideElementsButtonAnim);
		}
	}

	/**
	 * Invoked when user presses Transparent effect button.
	 */
	public void onClick_Effect_Transparent(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			currentEffect = 0;
			updateEffectSlider();
		}
	}

	/**
	 * Invoked when user presses Hue effect button.
	 */
	public void onClick_Effect_Hue(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			currentEffect = 1;
			updateEffectSlider();
		}
	}

	/**
	 * Invoked when user presses Saturation effect button.
	 */
	public void onClick_Effect_Saturation(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			currentEffect = 2;
			updateEffectSlider();
		}
	}

	/**
	 * Invoked when user presses Brightness effect button.
	 */
	public void onClick_Effect_Brightness(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			currentEffect = 3;
			updateEffectSlider();
		}
	}

	/**
	 * Invoked when user presses Contrast effect button.
	 */
	public void onClick_Effect_Contrast(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			currentEffect = 4;
			updateEffectSlider();
		}
	}

	/**
	 * Invoked when user presses left rotate background bitmap button.
	 */
	public void onClick_BitmapSetup_RotateLeft(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.rotateBitmapLeft();
		}
	}

	/**
	 * Invoked when user presses right rotate background bitmap button.
	 */
	public void onClick_BitmapSetup_RotateRight(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		if (editorView != null) {
			editorView.rotateBitmapRight();
		}
	}

	/**
	 * Invoked when user presses OK button after setting up.
	 */
	public void onClick_BitmapSetup_OK(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		// remember to not show the setup panel
		PrefsStore.setBitmapSetup(context, false);
		// jump to main editor mode
		setBitmapSetupMode(false);
	}

	/**
	 * Invoked when user presses elements button.
	 */
	public void onClick_Elements(View v) {
		// hide guide, if it's shown
		if (isGuideVisible()) {
			hideGuide();
		}
		// hide the list if it's visible, and show otherwise
		if (elementsList.getVisibility() == View.VISIBLE) {
			elementsList.startAnimation(hideElementsListAnim);
		} else {
			elementsList.startAnimation(showElementsListAnim);
		}
		// refresh the view
		editorView.invalidate();
	}

	// ======= OTHER EVENTS SECTION

	@Override
	public final void onEditorEvent(PhotoEditorView.Element element) {
		// if the effects panel is open
		if (effectsPanelShown) {
			// check if any element has been selected
			if (element != null) {
				// update to the new value
				updateEffectSlider();
			} else {
				// if not, close it
				onClick_Effects(null);
			}
		}
		// if the transformation panel is open
		if (transformationPanelShown && element == null) {
			// if no element is selected, close it
			onClick_Transformation(null);
		}
		// if element list is visible
		if (elementsList.getVisibility() == View.VISIBLE) {
			// simulate click (hide the list)
			onClick_Elements(null);
		}
		// if there is no element selected
		if (element == null) {
			// if effects button is visible
			if (effectsButton.getVisibility() == View.VISIBLE) {
				// hide buttons
				effectsButton.startAnimation(hideEffectsButtonAnim);
				// The effects button's visibility stands for all three selection buttons, which
				// are always shown and hidden together.
				removeButton.startAnimation(hideRemoveButtonAnim);
				transformationButton.startAnimation(hideTransformButtonAnim);
			}
		} else {
			// if effects button is invisible
			if (effectsButton.getVisibility() == View.INVISIBLE) {
				// show buttons
				effectsButton.startAnimation(showEffectsButtonAnim);
				removeButton.startAnimation(showRemoveButtonAnim);
				transformationButton.startAnimation(showTransformButtonAnim);
			}
		}
	}

	// =========================== ALL UTILS METHODS
	/**
	 * Add new element to the list.
	 * 
	 * @param resourceId
	 * @param elementId
	 */
	private void addElement(int resourceId, int elementId) {
		// if this is first element, display button
		if (elementsButton.getVisibility() == View.INVISIBLE) {
			// Only the first element, while the button is still invisible, starts the show
			// animation. When that animation ends it may open guide 2.
			elementsButton.startAnimation(showElementsButtonAnim);
		}

		// add element to the list
		elementsAdapter.add(new AppListItem(elementId, "1.", ImageTools.remapResourceId(resourceId)));

		// update ListView width
		elementsList.getLayoutParams().width = ImageTools.measureMaxItemWidth(this, elementsAdapter);

		// notify data change
		elementsAdapter.notifyDataSetChanged();
	}

	/**
	 * Show the guideline of the given mode.
	 * 
	 * @param guideMode
	 *            specifies which guide to show: 0 setup, 1 main panel, 2 elements, 3 effects, 4 transformation panel, 5 drag,
	 *            6 zoom, 7 rotate
	 */
	final void showGuide(final int guideMode) {
		// store guide mode
		this.guideMode = guideMode;
		// get current orientation
		boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// clear all views
		guideLayout.removeAllViews();
		// index of the guide view the menu view is positioned against
		int menuTargetIndex = 3;
		// text displayed on the menu view
		String menuTitle;
		// whether we should align the menu layout to the bottom of the screen
		boolean menuAlignBottomOfScreen;
		// text displayed on the close button
		String menuBtnText;

		// use different guide resources based on current mode
		switch (guideMode) {
			// user has just run setup
			case 0:
				menuTitle = resources.getString(R.string.guide_rotatefirst_title);
				// view which presents rotate left arrow
				guideLayout.addView(createGuideView(guideSetupRotateLeft, 0, View.VISIBLE));
				// view which presents rotate right arrow
				guideLayout.addView(createGuideView(guideSetupRotateRight, 1, View.VISIBLE));
				// view which presents ready arrow
				guideLayout.addView(createGuideView(guideSetupReady, 2, View.VISIBLE));
				// Index 2 is the arrow to the ready icon. The mode 0 menu has a title but no
				// button.
				menuTargetIndex = 2;
				menuAlignBottomOfScreen = false;
				menuBtnText = null;
				break;
			// user has just escaped the setup
			case 1:
				// view which presents add button arrow
				guideLayout.addView(createGuideView(guideAddButton, 1, View.VISIBLE));
				menuTitle = null;
				menuTargetIndex = 0;
				menuAlignBottomOfScreen = false;
				menuBtnText = null;
				break;
			// elements button has just shown up
			case 2:
				// view which presents effects button arrow
				guideLayout.addView(createGuideView(guideEffectsButton, 0, View.VISIBLE));
				// view which presents transformation button arrow
				guideLayout.addView(createGuideView(guideTransformationButton, 1, View.VISIBLE));
				// view which presents remove button arrow
				guideLayout.addView(createGuideView(guideRemoveButton, 2, View.VISIBLE));
				// view which presents all elements button arrow
				guideLayout.addView(createGuideView(guideElementsButton, 3, View.VISIBLE));
				// Mode 2 keeps the default menuTargetIndex of 3, the fourth arrow, which points at
				// the elements button.
				menuTitle = null;
				menuAlignBottomOfScreen = false;
				menuBtnText = null;
				break;
			// effects panel has just been opened
			case 3:
				// view which presents transparency button arrow
				guideLayout.addView(createGuideView(guideTransparencyEffect, 4, View.VISIBLE));
				// view which presents hue button arrow
				guideLayout.addView(createGuideView(guideHueEffect, 3, View.VISIBLE));
				// view which presents saturation button arrow
				guideLayout.addView(createGuideView(guideSaturationEffect, 2, View.VISIBLE));
				// view which presents brightness button arrow
				guideLayout.addView(createGuideView(guideBrightnessEffect, 1, View.VISIBLE));
				// view which presents contrast button arrow
				guideLayout.addView(createGuideView(guideContrastEffect, 0, View.VISIBLE));
				menuTitle = null;
				menuTargetIndex = 0;
				menuAlignBottomOfScreen = false;
				menuBtnText = null;
				break;
			// user has just pressed transformation mode
			case 4:
				// Ring numbers and the menu target differ by orientation. Both branches must add
				// exactly six arrows before the four move arrows, because the click listener below
				// switches children by index.
				menuBtnText = "Next";
				// display different arrows and view positions depending on the current orientation
				if (landscape) {
					// arrow which points to mirror horizontal
					guideLayout.addView(createGuideView(guideMirrorHorizontal, 0, View.VISIBLE));
					// arrow which points to mirror vertical
					guideLayout.addView(createGuideView(guideMirrorVertical, 1, View.VISIBLE));
					// arrow which points to left rotate
					guideLayout.addView(createGuideView(guideRotateLeft, 2, View.VISIBLE));
					// arrow which points to right rotate
					guideLayout.addView(createGuideView(guideRotateRight, 2, View.VISIBLE));
					// arrow which points to zoom in
					guideLayout.addView(createGuideView(guideZoomIn, 1, View.VISIBLE));
					// arrow which points to zoom out
					guideLayout.addView(createGuideView(guideZoomOut, 0, View.VISIBLE));
					menuTargetIndex = 2;
				} else {
					// arrow which points to mirror horizontal
					guideLayout.addView(createGuideView(guideMirrorHorizontal, 0, View.VISIBLE));
					// arrow which points to mirror vertical
					guideLayout.addView(createGuideView(guideMirrorVertical, 1, View.VISIBLE));
					// arrow which points to left rotate
					guideLayout.addView(createGuideView(guideRotateLeft, 2, View.VISIBLE));
					// arrow which points to right rotate
					guideLayout.addView(createGuideView(guideRotateRight, 4, View.VISIBLE));
					// arrow which points to zoom in
					guideLayout.addView(createGuideView(guideZoomIn, 1, View.VISIBLE));
					// arrow which points to zoom out
					guideLayout.addView(createGuideView(guideZoomOut, 0, View.VISIBLE));
					menuTargetIndex = 3;
				}
				// arrows of the move buttons, shown in the second stage
				guideLayout.addView(createGuideView(guideMoveLeft, 0, View.INVISIBLE));
				// The four move-button arrows start invisible and appear on the first menu click.
				guideLayout.addView(createGuideView(guideMoveRight, 1, View.INVISIBLE));
				guideLayout.addView(createGuideView(guideMoveUp, 2, View.INVISIBLE));
				guideLayout.addView(createGuideView(guideMoveDown, 3, View.INVISIBLE));
				menuTitle = null;
				menuAlignBottomOfScreen = false;
				break;
			// user just moved the image with the buttons
			case 5:
				menuBtnText = resources.getString(R.string.guide_button_txt);
				// view which presents dragging gesture
				GuideGestureLayout dragLayout = new GuideGestureLayout(this, R.drawable.touch_gesture_drag,
						resources.getString(R.string.guide_drag));
				// Gesture guides (modes 5–7) have a single child, so menuTargetIndex 0 is the
				// gesture layout itself and the menu is placed below it.
				guideLayout.addView(dragLayout);
				menuTitle = null;
				menuTargetIndex = 0;
				menuAlignBottomOfScreen = true;
				break;
			// user just zoomed the image with the buttons
			case 6:
				menuBtnText = resources.getString(R.string.guide_button_txt);
				// view which presents zoom gesture
				GuideGestureLayout zoomLayout = new GuideGestureLayout(this, R.drawable.touch_gesture_zoom,
						resources.getString(R.string.guide_zoom));
				guideLayout.addView(zoomLayout);
				menuTitle = null;
				menuTargetIndex = 0;
				menuAlignBottomOfScreen = true;
				break;
			// user just rotated the image with the buttons
			case 7:
				menuBtnText = resources.getString(R.string.guide_button_txt);
				// view which presents rotate gesture
				GuideGestureLayout rotateLayout = new GuideGestureLayout(this, R.drawable.touch_gesture_rotate,
						resources.getString(R.string.guide_rotate));
				guideLayout.addView(rotateLayout);
				menuTitle = null;
				menuTargetIndex = 0;
				menuAlignBottomOfScreen = true;
				break;
			default:
				// no menu view for unknown modes
				menuTitle = null;
				menuTargetIndex = Integer.MIN_VALUE;
				menuAlignBottomOfScreen = false;
				menuBtnText = null;
				break;
		}

		/*
		 * ADD OPTIONS LAYOUT
		 */
		View.OnClickListener clickListener = new View.OnClickListener() {
			// whether we are in second stage of the transformation tutorial
			private boolean secondStage = false;

			// showGuide builds a new listener on every call, so secondStage starts false whenever
			// the transformation guide opens. In mode 4 the first click only swaps the arrows and
			// the second click closes the guide.
			@Override
			public void onClick(View v) {
				// most tutorials should be hidden on click
				if (guideMode != 4 || secondStage) {
					hideGuide();
				} else {
					// transformation guide: switch to the arrows of the move buttons
					secondStage = true;
					for (int i = 0; i < guideLayout.getChildCount(); i++) {
						// Children 0–5 are the six first-stage arrows that mode 4 adds, children
						// 6–9 are the move-button arrows, and the menu is the last child, so the
						// menu stays visible. Adding or removing a first-stage arrow moves this
						// cut-off.
						guideLayout.getChildAt(i).setVisibility(i < 6 ? View.INVISIBLE : View.VISIBLE);
					}
				}
			}
		};
		// Integer.MIN_VALUE, set by the default branch, means no menu; the whole guide layer then
		// closes on click. With a menu, the layer ignores clicks and only the menu's button, if
		// any, acts.
		if (menuTargetIndex != Integer.MIN_VALUE) {
			GuideMenuLayout menuLayout = new GuideMenuLayout(this, menuTitle, menuBtnText, menuTargetIndex, menuAlignBottomOfScreen,
					clickListener);
			guideLayout.addView(menuLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			// disable clicking when menu is visible
			guideLayout.setOnClickListener(null);
		} else {
			// make clicking anywhere close the guideline
			guideLayout.setOnClickListener(clickListener);
		}

		/*
		 * SHOW LAYOUT
		 */
		guideLayout.startAnimation(fadeInAnim);
		guideLayout.setVisibility(View.VISIBLE);
		// disable canvas while showing menu layout
		editorView.setAcceptTouchEvents(false);
	}

	/**
	 * Decides whether touch events on the guide layout are consumed.
	 */
	@Override
	public final boolean isReady() {
		// Returns true to keep the touch on the guide for the transformation and gesture guides.
		// For guides 2 and 3 a touch dismisses the guide and passes through. All other cases
		// return false.
		if (guideLayout.getVisibility() == View.VISIBLE) {
			// gesture and transformation guides keep the touches
			if (guideMode == 5 || guideMode == 6 || guideMode == 7 || guideMode == 4) {
				return true;
			}
			if (guideMode == 2 || guideMode == 3) {
				hideGuide();
			}
		}
		return false;
	}

	/**
	 * Indicates whether guide view layout is visible on the screen.
	 * 
	 * @return
	 */
	private boolean isGuideVisible() {
		return guideLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hide currently viewed guideline so that the user can interact with the PhotoEditor.
	 */
	protected final void hideGuide() {
		// update guideline state
		if (guideMode == 5) {
			// Every mode is stored as shown, not just 5–7. The in-memory flags are kept in step
			// for the gesture guides, which every transformation button press checks.
			mGuideDragDone = true;
		} else if (guideMode == 6) {
			mGuideZoomDone = true;
		} else if (guideMode == 7) {
			mGuideRotateDone = true;
		}
		// allow for interactions with editor view once again
		editorView.setAcceptTouchEvents(true);

		// mark the guideline as done
		PrefsStore.setGuidelineShown(this, guideMode);

		// The layer becomes GONE only when fadeOutAnim ends 150 ms later, so isGuideVisible stays
		// true until then.
		guideLayout.startAnimation(fadeOutAnim);
	}

	/**
	 * Create guide view which points to the given icon.
	 * 
	 * @param id
	 *            identifier of the guide view
	 * @param ringNumber
	 *            number of ring from 0 (most inner) to 4 (most outer)
	 * @param visibility
	 *            initial visibility of the view
	 * @return
	 */
	private LinearLayout createGuideView(int id, int ringNumber, int visibility) {
		Resources resources = getResources();

		GuideArrowLayout layout = null;

		// create view based on given id
		switch (id) {
			// Each id takes the bounds of a single view, which therefore must already be laid out.
			// Any other id returns null.
			case guideSetupRotateLeft:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.icon_rotate_left), resources.getString(R.string.guide_rotate_left), ringNumber);
				break;
			case guideSetupRotateRight:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.icon_rotate_right), resources.getString(R.string.guide_rotate_right), ringNumber);
				break;
			case guideSetupReady:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.icon_rotate_ready), resources.getString(R.string.guide_rotate_ready), ringNumber);
				break;
			case guideAddButton:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_add), resources.getString(R.string.guide_add_ghost), ringNumber);
				break;
			case guideEffectsButton:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_effects), getString(R.string.guide_effects), ringNumber);
				break;
			case guideTransformationButton:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_transformation), getString(R.string.guide_position), ringNumber);
				break;
			case guideRemoveButton:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_remove), getString(R.string.guide_remove), ringNumber);
				break;
			case guideElementsButton:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_elements), getString(R.string.guide_all_ghost), ringNumber);
				break;
			case guideTransparencyEffect:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.iv_effect_transparent), getString(R.string.guide_transparency), ringNumber);
				break;
			case guideHueEffect:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.iv_effect_hue), getString(R.string.guide_color), ringNumber);
				break;
			case guideSaturationEffect:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.iv_effect_saturation), getString(R.string.guide_saturation), ringNumber);
				break;
			case guideBrightnessEffect:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.iv_effect_brightness), getString(R.string.guide_brightness), ringNumber);
				break;
			case guideContrastEffect:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.iv_effect_contrast), getString(R.string.guide_contrast), ringNumber);
				break;
			case guideMirrorVertical:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_mirror_vertical), getString(R.string.guide_mirror_vertical), ringNumber);
				break;
			case guideMirrorHorizontal:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_mirror_horizontal), getString(R.string.guide_mirror_horizontal), ringNumber);
				break;
			case guideRotateLeft:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_rotateleft), getString(R.string.guide_rotate_left), ringNumber);
				break;
			case guideRotateRight:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_rotateright), getString(R.string.guide_rotate_right), ringNumber);
				break;
			case guideZoomIn:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_zoomin), getString(R.string.guide_zoom_in), ringNumber);
				break;
			case guideZoomOut:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_zoomout), getString(R.string.guide_zoom_out), ringNumber);
				break;
			case guideMoveLeft:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_left), getString(R.string.guide_left), ringNumber);
				break;
			case guideMoveRight:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_right), getString(R.string.guide_right), ringNumber);
				break;
			case guideMoveUp:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_up), getString(R.string.guide_up), ringNumber);
				break;
			case guideMoveDown:
				layout = new GuideArrowLayout(this, getViewBounds(R.id.button_down), getString(R.string.guide_down), ringNumber);
				break;
			default:
				return null;
		}

		layout.setOrientation(LinearLayout.VERTICAL);
		// The onMeasure casts in the guide classes expect the parent to have turned these
		// LinearLayout params into RelativeLayout.LayoutParams when the view is added.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setVisibility(visibility);
		// return layout
		return layout;
	}

	/**
	 * Invoked by editor view on drag (0), zoom (1) and rotate (2) gestures.
	 */
	@Override
	public final void onIndex(int action) {
		switch (action) {
			case 0:
				// The first drag gesture only marks the drag guide as done. Later drags increment
				// DRAG_COUNTER, and the check uses the value before the increment. The zoom guide
				// opens when the stored count is 3 and the rotate guide when it is 4, each only if
				// not yet done.
				if (!mGuideDragDone) {
					// the user already knows how to drag, mark the guide as done
					PrefsStore.setGuidelineShown(this, 5);
					mGuideDragDone = true;
				} else {
					// check if we should show zoom or rotate guide
					int dragCount = PrefsStore.getDragCounter(this);

					if (dragCount == 3 && !mGuideZoomDone) {
						showGuide(6);
					} else if (dragCount == 4 && !mGuideRotateDone) {
						showGuide(7);
					}

					// increase the drag counter
					int counter = PrefsStore.getDragCounter(this);
					SharedPreferences.Editor e = getSharedPreferences("PHOTOS", MODE_PRIVATE).edit();
					e.putInt(PrefsStore.DRAG_COUNTER, counter + 1);
					e.commit();

				}
				break;
			case 1:
				if (!mGuideZoomDone) {
					// the user already knows how to zoom, mark the guide as done
					PrefsStore.setGuidelineShown(this, 6);
					mGuideZoomDone = true;
				}
				break;
			case 2:
				if (!mGuideRotateDone) {
					// the user already knows how to rotate, mark the guide as done
					PrefsStore.setGuidelineShown(this, 7);
					mGuideRotateDone = true;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Called when the editor view has loaded its elements.
	 */
	@Override
	public final void onDone() {
		// completely remove elements from the panel
		if (elementsAdapter.getCount() > 0) {
			// The list is rebuilt from the editor's elements so it matches the loaded state. For
			// the first element, addElement also brings up the elements button.
			elementsAdapter.clear();
		}

		// add elements from the editor view
		for (PhotoEditorView.Element element : editorView.getElements()) {
			addElement(element.resourceId, element.elementId);
		}
	}

	private static int computeProgress(int left, int right, int value) {
		// This is the inverse of the slider mapping, and right must differ from left. Example:
		// range 0..255 and value 127 give 127 / 255 * 100 = 49.8, rounded to 50. Equal bounds
		// divide a float by zero, and the rounding turns the result into 0 or an int limit.
		return Math.round(((float) (value - left) / (right - left)) * 100);
	}

	/**
	 * Returns visible rectangle of the view.
	 * 
	 * @param viewId
	 * @return
	 */
	private Rect getViewBounds(int viewId) {
		// Coordinates are screen-absolute from getLocationOnScreen. screenLocation is a reused
		// buffer, so keep the returned Rect rather than the array. A view that has not been laid
		// out gives zero width and height.
		View view = findViewById(viewId);
		view.getLocationOnScreen(screenLocation);
		return new Rect(screenLocation[0], screenLocation[1], screenLocation[0] + view.getWidth(), screenLocation[1] + view.getHeight());
	}

	/**
	 * RetainedState keeps the background bitmap and its rotation across configuration changes.
	 */
	private final class RetainedState {
		/**
		 * Handed to the next instance by onRetainNonConfigurationInstance. onCreate reuses both
		 * fields instead of decoding the file again.
		 */
		public Bitmap bitmap;
		public int bitmapRotation;
	}

	/**
	 * GuideArrowLayout presents a text with an arrow pointing to certain area on the screen.
	 */
	private final class GuideArrowLayout extends LinearLayout {
		/**
		 * Bounds of the view which is pointed by this view.
		 */
		Rect targetRect;

		public GuideArrowLayout(Context context, Rect targetRect, String text, int strength) {
			super(context);
			// store target view which will be pointed by this one
			this.targetRect = targetRect;

			// create text view
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(lp);
			tv.setText(text);
			// strength is the ring number, 0 innermost to 4 outermost. Text size (20..24) and
			// arrow length grow with it, so arrows of different rings end at different heights.
			int textSize = strength + 20;
			tv.setTextSize(textSize);
			tv.setTypeface(sansSerif);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(Color.WHITE);

			// measure text height
			Paint textPaint = new Paint();
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(sansSerif);
			// The Paint size is in pixels, while TextView.setTextSize(float) takes sp. The height
			// is therefore the raw number (22 for ring 2) regardless of screen density.
			int height = (int) textPaint.getTextSize();

			// create arrow view
			ImageView iv = new ImageView(context);
			// Arrow height is the text height times (2 x ring + 4). Ring 0 gives 20 x 4 = 80 px
			// and ring 4 gives 24 x 12 = 288 px.
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height * (strength * 2 + 4));
			lParams.gravity = Gravity.CENTER_HORIZONTAL;
			iv.setLayoutParams(lParams);
			iv.setAdjustViewBounds(true);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.guide_arrow));

			// put everything together
			addView(tv);
			addView(iv);
		}

		private int lastWidth;
		private int lastHeight;

		@Override
		public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// get current view dimensions
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			// setLayoutParams below requests another layout pass, which measures this view again.
			// Acting only when the measured size has changed stops that from repeating and keeps
			// the arrow's left margin from being shifted once more on every pass.
			if (lastWidth != width || lastHeight != height) {
				// set margins
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

				// normalize view X position to fit the screen
				int selfX = targetRect.left + targetRect.width() / 2 - width / 2;
				// The view is centred over the target and then clamped to the screen. Example: a
				// target centre at x=30 and a width of 200 give selfX = -70; the view is pinned at
				// 0 and the arrow's left margin moves by -70, so the arrow still points at the
				// target.
				int rightEdge = ImageTools.getScreenWidth(PhotoEditorActivity.this) - width;
				// keep image on the view
				LayoutParams imageParams = null;
				if (selfX < 0) {
					imageParams = (LayoutParams) getChildAt(1).getLayoutParams();
					imageParams.leftMargin = imageParams.leftMargin + selfX;
					selfX = 0;
				} else if (selfX > rightEdge) {
					imageParams = (LayoutParams) getChildAt(1).getLayoutParams();
					imageParams.leftMargin = imageParams.leftMargin + (selfX - rightEdge);
					selfX = rightEdge;
				}
				params.leftMargin = selfX;

				// calculate view Y position
				params.topMargin = targetRect.top - height;

				// if the view should be positioned outside the screen, shrink the ImageView
				if (params.topMargin < 0) {
					// The view's bottom sits on the target's top edge (topMargin = target top
					// minus height). If that would start above the screen, the arrow loses the
					// overflow from its height and the view is pinned at 0. A topMargin of -40
					// shortens the arrow by 40 px.
					ImageView iv = (ImageView) getChildAt(1);
					if (imageParams == null) {
						imageParams = (LayoutParams) iv.getLayoutParams();
					}
					imageParams.height += params.topMargin;
					params.topMargin = 0;
				}
				setLayoutParams(params);

				lastWidth = width;
				lastHeight = height;
			}
		}
	}

	/**
	 * GuideMenuLayout is used to present the title and the button of a guide.
	 */
	private final class GuideMenuLayout extends LinearLayout {
		/**
		 * Index of the guide view the menu is positioned against.
		 */
		private int targetIndex;
		/**
		 * Whether the menu is placed below the target view.
		 */
		private boolean alignBottom;

		public GuideMenuLayout(Context context, String title, String btnText, int targetIndex, boolean alignBottom,
				View.OnClickListener listener) {
			super(context);

			// store details
			this.targetIndex = targetIndex;
			this.alignBottom = alignBottom;

			// create main layout
			setOrientation(VERTICAL);

			// add title if exists
			if (title != null) {
				TextView tv = new TextView(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				lp.bottomMargin = (int) ImageTools.getDensityScale(context);
				tv.setLayoutParams(lp);
				tv.setText(title);
				tv.setTextSize(20.0f);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(Color.WHITE);
				addView(tv);
			}

			// add button if exists
			if (btnText != null) {
				Button button = new Button(context);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(lp1);
				button.setText(btnText);
				button.setTextColor(Color.WHITE);
				button.setGravity(Gravity.CENTER);
				button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_menu));
				button.setOnClickListener(listener);
				addView(button);
			}
		}

		@Override
		public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Menus with neither a title nor a button (modes 1–3) have no children and skip
			// positioning.
			if (getChildCount() > 0) {
				// this layout depends on the target view
				View targetView = guideLayout.getChildAt(targetIndex);

				// targetIndex counts guideLayout children in the order showGuide added them. The
				// target's topMargin is read as its own onMeasure set it, so this relies on the
				// target being measured earlier in the same pass.
				int viewTop = ((RelativeLayout.LayoutParams) targetView.getLayoutParams()).topMargin;
				int viewHeight = targetView.getMeasuredHeight();
				int menuHeight = getMeasuredHeight();

				// get params for self
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

				// Bottom alignment puts the menu halfway down the space below the target, never
				// past the screen bottom. Example: screen height 1280, target bottom at 800 and
				// menu height 100 give min(1180, 800 + 480/2) = 1040. Otherwise the menu is
				// centred in the gap above the target: target top 400 and menu height 100 give
				// (400 - 100) / 2 = 150. Negative values are clamped to 0.
				if (alignBottom) {
					// place between the bottom of the target view and the screen edge
					int height = ImageTools.getScreenHeight(PhotoEditorActivity.this);
					int viewBottom = viewTop + viewHeight;
					params.topMargin = Math.min(height - menuHeight, viewBottom + (height - viewBottom) / 2);
				} else {
					// center view with the space above the target
					params.topMargin = Math.max(0, (viewTop - menuHeight) / 2);
				}

				setLayoutParams(params);
			}
		}
	}

	/**
	 * GuideGestureLayout is an object responsible for viewing gestures to the user. The layout consists of an image of the
	 * gesture and a text describing it.
	 */
	private final class GuideGestureLayout extends LinearLayout {
		public GuideGestureLayout(Context context, int iconResId, String text) {
			super(context);
			// set orientation
			setOrientation(VERTICAL);

			// setup image view
			ImageView iv = new ImageView(context);
			// guideIconWidth is set in onCreate, so gesture layouts must be created after that.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(guideIconWidth, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			iv.setLayoutParams(params);
			iv.setAdjustViewBounds(true);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setImageResource(iconResId);

			// setup text view
			int edge = ImageTools.getScreenWidth(context) / 8;
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.leftMargin = edge;
			params2.rightMargin = edge;
			tv.setLayoutParams(params2);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(23.0f);
			tv.setText(text);

			// add views to the layout
			addView(iv);
			addView(tv);
		}

		@Override
		public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// get current view dimensions
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			// set margins to make the view centered horizontally and vertically
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			// Margins centre the layout on the full screen size and are recomputed on every
			// measure. Example: a 1080x1920 screen and a 600x500 layout give leftMargin 240 and
			// topMargin 710.
			params.topMargin = (ImageTools.getScreenHeight(PhotoEditorActivity.this) - height) / 2;
			params.leftMargin = (ImageTools.getScreenWidth(PhotoEditorActivity.this) - width) / 2;

			setLayoutParams(params);
		}
	}
}
