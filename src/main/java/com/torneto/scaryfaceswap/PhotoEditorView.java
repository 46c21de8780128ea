/*
 * Shows a background photo under a stack of overlay image elements. Touch pans and zooms the
 * photo, and moves, scales and rotates one element at a time; public methods apply colour effects,
 * flips and small nudges to the selected element. The view `matrix` maps photo pixels to the
 * screen, while each Element matrix maps its own pixels straight to view coordinates, so every
 * background pan or zoom is also applied to all elements. onDraw composites into an offscreen
 * bitmap that onMeasure creates. While setupPending is set, onDraw applies the stored rotation,
 * fits and centres the photo, and restores saved elements. saveState stores element matrices
 * relative to the photo origin, and renderBitmap rebuilds a full-resolution composite.
 */
package com.torneto.scaryfaceswap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torneto.scaryfaceswap.listeners.EditorViewListener;
import com.torneto.scaryfaceswap.listeners.ActionListener;
import com.torneto.scaryfaceswap.listeners.IntListener;

import java.util.ArrayList;

/**
 * The listener constructor delegates to the layout constructor with null attributes, so both paths
 * set up the same paints and screen sizes.
 */
public class PhotoEditorView extends View {

    // bitmapy z efektami
    private Bitmap bitmap;
    /**
     * Cached from the current bitmap and refreshed by setBitmap and rotateBitmap; a 90 degree
     * rotation swaps them. Clamping and the fit zoom both read these values.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Recreated in onMeasure whenever the measured size changes; onDraw draws nothing until it
     * exists.
     */
    Canvas overlayCanvas;
    private Bitmap overlayBitmap;

    // kontenery efektow
    private ArrayList<Element> elements = new ArrayList<Element>();
    /**
     * Held while the element list is iterated in onDraw, renderBitmap and findElementAt, and while
     * restoreState and onClick_Remove change the list.
     */
    private Object elementsLock = new Object();
    /**
     * Held while rotateBitmap replaces the bitmap and while onDraw draws it, so a draw never sees
     * a half-swapped bitmap.
     */
    private Object bitmapLock = new Object();

    /**
     * Receives the newly selected element, or null when the selection is cleared.
     */
    private EditorViewListener elementSelectedListener = null;
    /**
     * Called once restoreState has added the saved elements.
     */
    private ActionListener loadInstanceListener = null;

    // pilnowanie pozycji i skali
    private Rect viewport = new Rect();
    /**
     * Scale at which the whole photo fits the viewport, computed during setup; a pinch cannot zoom
     * out below it, and 4 is the upper limit.
     */
    private float minZoom = 1.0f;
    /**
     * Photo-to-view transform. Only setScale, postScale and postTranslate are ever applied, so
     * MSCALE_X, MTRANS_X and MTRANS_Y fully describe it.
     */
    private Matrix matrix = new Matrix();
    /**
     * Snapshot taken when a pinch starts; each move rebuilds from it, so the scale factor is not
     * compounded frame after frame.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * onDraw consumes half of the remaining distance each frame, and at least 1 pixel.
     */
    private int scrollDx = 0, scrollDy = 0; // przesuniecie do wykonania, animowane w onDraw

    // rotacja bitmapy
    private int bitmapRotation;

    // ograniczenie ruchow
    public boolean touchLocked = false;

    // listener dotykania
    private IntListener dragListener = null;

    // enable/disable touch events
    private boolean acceptTouchEvents = true;

    // rozne licznikii
    private int primaryPointerId = -1, secondaryPointerId = -1;
    /**
     * Last seen position of the primary pointer; drag deltas are measured from it.
     */
    private PointF touchPoint1 = new PointF();
    private PointF touchPoint2 = new PointF();
    /**
     * 0 until the first touch, then TOUCH_MODE_DRAG or TOUCH_MODE_PINCH.
     */
    private int touchMode = 0;
    /**
     * Start of a 350 ms window. Drag moves inside it are accumulated so that a second finger
     * arriving in time can undo them.
     */
    private long touchDownTime;
    /**
     * Static, so it is shared by all instances. It supplies new element ids and is saved and
     * restored with the state.
     */
    private static int elementCounter = 0;
    /**
     * Decides whether moves go to the background together with every element, or to
     * selectedElement alone.
     */
    private int gestureTarget = 0;
    private Element selectedElement = null;
    private float pinchStartDistance;
    private float pinchStartAngle;
    /**
     * Once set, drag moves are skipped until every finger lifts, though touchPoint1 keeps tracking
     * the finger.
     */
    private boolean ignoreMove = false;         // ochrona przed glitchami gdy przy pinch 1 dotyk oderwie sie wczesniej od drugiego
    /**
     * Raw, unclamped sums of the drag deltas made inside the 350 ms window.
     */
    private float accumulatedDx = 0;            // akumulowane zeby zaalbo w trybach dotykow zeby odzyskac sredni ruch
    private float accumulatedDy = 0;            // gdy wykasuje sie tryb dotyku "drag"
    /**
     * Reported to dragListener; it stays DRAG_UNKNOWN until the first move.
     */
    private int gestureType = DRAG_UNKNOWN;
    private static final int TOUCH_MODE_DRAG = 1;
    private static final int DRAG_UNKNOWN = -1;
    private static final int TOUCH_MODE_PINCH = 2;
    private static final int TARGET_BACKGROUND = 1;
    private static final int TARGET_ELEMENT = 2;
    /**
     * gestureType values handed to dragListener.
     */
    private static final int DRAG_TRANSLATE = 0;
    private static final int PINCH_SCALE = 1;
    private static final int PINCH_ROTATE = 2;

    // bufor wartosci matrixa
    private float[] matrixValues = new float[9];

    // kontekst i paintery
    private Context context;
    private Resources resources;
    /**
     * Both paints stroke the same rectangle with 10-pixel dashes and phases 10 apart, so the
     * outline alternates dark and light segments.
     */
    private Paint lightBorderPaint, darkBorderPaint;

    // wymiary ekranu
    private int viewportWidth, viewportHeight;

    // czy trzeba zainicjowac widok przy najblizszym rysowaniu
    boolean setupPending = true;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.resources = context.getResources();

        this.darkBorderPaint = new Paint();
        this.darkBorderPaint.setARGB(200, 0, 0, 0);
        this.darkBorderPaint.setStyle(Paint.Style.STROKE);
        // A phase of 10 offsets these dashes by one dash length against the light paint's phase of
        // 0.
        this.darkBorderPaint.setPathEffect(new DashPathEffect(new float[]{10f,10f}, 10f));

        this.lightBorderPaint = new Paint();
        this.lightBorderPaint.setARGB(200, 255, 255, 255);
        this.lightBorderPaint.setStyle(Paint.Style.STROKE);
        this.lightBorderPaint.setPathEffect(new DashPathEffect(new float[]{10f,10f}, 0));

        // In landscape the screen height and width are read into the opposite fields.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.viewportWidth = ImageTools.getScreenWidth(this.context);
            this.viewportHeight = ImageTools.getScreenHeight(this.context);
        }
        else {
            this.viewportWidth = ImageTools.getScreenHeight(this.context);
            this.viewportHeight = ImageTools.getScreenWidth(this.context);
        }
    }

    public PhotoEditorView(Context context, EditorViewListener listener) {
        this(context, (AttributeSet) null);
        this.elementSelectedListener = listener;
    }

    public void setOnDragListener(IntListener listener) {
        this.dragListener = listener;
    }

    public void setOnElementSelectedListener(EditorViewListener listener) {
        this.elementSelectedListener = listener;
    }

    public void setOnLoadInstanceDone(ActionListener listener) {
        this.loadInstanceListener = listener;
    }

    public void setAcceptTouchEvents(boolean value) {
        this.acceptTouchEvents = value;
    }

    /**
     * The caller must commit the editor. Each element's translation is shifted by minus the photo
     * translation, so it is stored relative to the photo's top-left at the current zoom. Example:
     * the photo is at (40, 100) and an element has translation (140, 300); stored values are (100,
     * 200). BITMAP_SCALE lets restoreState rescale for a different fit.
     */
    public final void saveState(final SharedPreferences.Editor editor) {
        this.matrix.getValues(this.matrixValues);
        editor.putInt("ELEMENT_COUNTER_VALUE", elementCounter);
        editor.putInt("ELEMENT_CURRENT_SELECTED", (this.selectedElement == null ? -1 : this.selectedElement.elementId));
        editor.putFloat("BITMAP_SCALE", this.matrixValues[Matrix.MSCALE_X]);
        // The rotation goes through PrefsStore rather than through the editor passed in.
        PrefsStore.saveBitmapRotation(this.context, this.bitmapRotation);
        Element elem;
        editor.putInt(PrefsStore.ELEMENTS_COUNT, elements.size());
        for (int i=0; i<this.elements.size(); i++) {
            elem = this.elements.get(i);
            // Element index i becomes the key prefix, so the stored order is the drawing order.
            elem.saveToPrefs(editor, i, -this.matrixValues[Matrix.MTRANS_X], -this.matrixValues[Matrix.MTRANS_Y]);
        }
    }

    /**
     * Runs only while the list is empty, so a setup repeated after a bitmap rotation keeps the
     * current elements and adds no duplicates. It expects the new fitting matrix to be in place
     * already.
     */
    private void restoreState(SharedPreferences settings) {
        if (this.elements.size() == 0) {
            final int elementSize = settings.getInt(PrefsStore.ELEMENTS_COUNT, 0);
            if (elementSize > 0) {
                this.matrix.getValues(this.matrixValues);
                final float oldBitmapScale = settings.getFloat("BITMAP_SCALE", 1f);
                // Example: saved scale 0.5 and new fit scale 0.25 give 0.5, so restored elements
                // shrink to half size around the photo origin.
                final float relativeScale = (this.matrixValues[Matrix.MSCALE_X] / oldBitmapScale);
                final float deltaX = this.matrixValues[Matrix.MTRANS_X];
                final float deltaY = this.matrixValues[Matrix.MTRANS_Y];
                Element elem;
                // Restored before loading, so ids created after restore continue from the saved
                // count.
                elementCounter = settings.getInt("ELEMENT_COUNTER_VALUE", 0);
                for (int i=0; i<elementSize; i++) {
                    elem = loadElement(this, settings, i);
                    if (elem != null) {
                        // Loaded matrices are relative to the bitmap origin, and a new view
                        // always starts the bitmap at its fitting scale, centred. So they are
                        // shifted by the new bitmap translation, then scaled by the ratio about
                        // the bitmap origin, whatever the view size.
                        elem.matrix.postTranslate(deltaX, deltaY);
                        elem.matrix.postScale(relativeScale, relativeScale, deltaX, deltaY);
                        synchronized(this.elementsLock) {
                            this.elements.add(elem);
                        }
                    }
                }
                // A saved id that matches no loaded element leaves nothing selected.
                final int selectedElementId = settings.getInt("ELEMENT_CURRENT_SELECTED", -1);
                if (selectedElementId == -1)
                    this.selectedElement = null;
                else
                    this.selectedElement = findElementById(selectedElementId);
                // Notifies the selection listener with the restored selection.
                this.updateSelection();
                if (loadInstanceListener != null) loadInstanceListener.onDone();
                invalidate();
            }
        }
    }

    /**
     * An id of -1 makes the Element take the next counter value. The new element is centred at
     * half the viewport size, becomes the selection and is drawn on top; the id is returned.
     */
    public final int addElement(int res) {
        this.selectedElement = new Element(res, -1);
        this.updateSelection();
        this.elements.add(this.selectedElement);
        invalidate();
        return this.selectedElement.elementId;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmapRotation(int rotation) {
        bitmapRotation = rotation;
    }

    public final int getBitmapRotation() {
        return bitmapRotation;
    }

    /**
     * The matrix is not reset here; fitting and centring happen only when the next draw finds
     * setupPending set.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        invalidate();
    }

    /**
     * Bitmap.createBitmap with a matrix sizes the result to the rotated content, so for 90 degrees
     * width and height swap and the pivot has no effect on the output. The old bitmap is replaced
     * under bitmapLock.
     */
    private void rotateBitmap(int rotateAngle) {
        synchronized (bitmapLock) {
            Matrix rotateCenterMatrix = new Matrix();
            rotateCenterMatrix.setRotate(rotateAngle, this.bitmapWidth / 2, this.bitmapHeight / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateCenterMatrix, true);
            this.bitmapWidth = bitmap.getWidth();
            this.bitmapHeight = bitmap.getHeight();
        }
    }

    /**
     * Builds a composite at photo resolution. Element matrices are in view coordinates, so each is
     * shifted by minus the photo translation and then divided by the photo scale. Example: scale
     * 0.5 and translation (40, 100) map an element at view (140, 200) to photo pixel (200, 200).
     * It needs setup to have run so the matrix is meaningful.
     */
    public final Bitmap renderBitmap() {
        Bitmap result = Bitmap.createBitmap(this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        this.matrix.getValues(this.matrixValues);
        final float zoomRatio = 1/this.matrixValues[Matrix.MSCALE_X];
        final float relativeX = -this.matrixValues[Matrix.MTRANS_X];
        final float relativeY = -this.matrixValues[Matrix.MTRANS_Y];
        synchronized(elementsLock) {
            final Matrix matrix = new Matrix();
            for (Element elem : elements) {
                matrix.set(elem.matrix);
                matrix.postTranslate(relativeX, relativeY);
                matrix.postScale(zoomRatio, zoomRatio);
                canvas.drawBitmap(elem.bitmap, matrix, elem.paint);
            }
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Takes the spec sizes whatever the mode and reallocates the overlay only when they differ
     * from the stored viewport.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // grab our desired width and height
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if ((desiredWidth != viewport.width()) || (desiredHeight != viewport.height())) {
            viewport.set(0, 0, desiredWidth, desiredHeight);
            this.overlayBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            this.overlayCanvas = new Canvas(this.overlayBitmap);
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when touch is disabled keeps the events from reaching other
        // handlers.
        if (touchLocked || !acceptTouchEvents) return true;

        switch (event.getActionMasked()) {
            // The first finger selects the topmost element under it, or the background when none
            // is hit, which also clears the selection.
            case MotionEvent.ACTION_DOWN:
                // pierwszy dotyk
                // 1. przechwycenie pointera
                gestureType = DRAG_UNKNOWN;
                final int index = event.getActionIndex();
                touchPoint1.set(event.getX(index), event.getY(index));
                primaryPointerId = event.getPointerId(index);
                touchMode = TOUCH_MODE_DRAG;
                // wybor targetu
                selectedElement = findElementAt(touchPoint1);
                if (selectedElement == null)
                    gestureTarget = TARGET_BACKGROUND;
                else
                    gestureTarget = TARGET_ELEMENT;
                this.updateSelection();
                // czyszczenie pozostalosci przesuniec
                this.touchDownTime = System.currentTimeMillis();
                this.accumulatedDx = 0;
                this.accumulatedDy = 0;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.primaryPointerId = -1;
                this.secondaryPointerId = -1;
                this.ignoreMove = false;
                // A two-finger pinch drops back to drag mode when one finger lifts, so it is
                // reported too, with whatever gestureType the last move set.
                if ((this.dragListener != null) && (touchMode == TOUCH_MODE_DRAG))
                    this.dragListener.onIndex(this.gestureType);
                break;

            // Only the second finger starts a pinch; a third finger is ignored while two are
            // tracked.
            case MotionEvent.ACTION_POINTER_DOWN:
                // uzycie 2 dotyku
                if ((touchMode == TOUCH_MODE_DRAG) && (secondaryPointerId == -1)) {
                    // 1. przechwycenie drugiego pointera
                    final int secondIndex = event.getActionIndex();
                    touchPoint2.set(event.getX(secondIndex), event.getY(secondIndex));
                    pinchStartDistance = distance(touchPoint1, touchPoint2);
                    pinchStartAngle = angle(touchPoint1, touchPoint2);
                    secondaryPointerId = event.getPointerId(secondIndex);
                    // 1a. wycofanie ostatniego drag
                    if (System.currentTimeMillis() - touchDownTime <= 350) {
                        if ((accumulatedDx != 0) || (accumulatedDy != 0)) {
                            if (gestureTarget == TARGET_BACKGROUND) {
                                // Background moves were clamped when applied, so the reverse move
                                // is clamped against the current position as well.
                                accumulatedDx = clampDx(accumulatedDx);
                                accumulatedDy = clampDy(accumulatedDy);
                                matrix.postTranslate(-accumulatedDx, -accumulatedDy);
                                translateElements(-accumulatedDx, -accumulatedDy);
                            }
                            else
                                selectedElement.matrix.postTranslate(-accumulatedDx, -accumulatedDy);
                            accumulatedDx = 0;
                            accumulatedDy = 0;
                        }
                        touchDownTime = System.currentTimeMillis() - 350;
                    }
                    // 2. jesli to tlo, wybierz element
                    if (gestureTarget == TARGET_BACKGROUND) {
                        selectedElement = findElementAt(touchPoint2);
                        if (selectedElement != null) {
                            gestureTarget = TARGET_ELEMENT;
                            this.updateSelection();
                        }
                    }
                    // 3. zapisz matrixesy
                    if (gestureTarget == TARGET_BACKGROUND) {
                        savedMatrix.set(matrix);
                        for (Element elem : elements)
                            elem.savedMatrix.set(elem.matrix);
                    }
                    else
                        selectedElement.savedMatrix.set(selectedElement.matrix);
                    touchMode = TOUCH_MODE_PINCH;
                }
                break;

            // The pointer count still includes the finger that is lifting. With two fingers the
            // remaining one becomes primary and drag mode resumes. With more, the lost slot is
            // refilled by a pointer not already tracked. Example: ids 0, 1 and 2 are down, 0 and 1
            // are tracked, and 0 lifts, so 2 becomes primary.
            case MotionEvent.ACTION_POINTER_UP:
                final int lostIndex = event.getActionIndex();
                final int lostId = event.getPointerId(lostIndex);
                final int pointerCount = event.getPointerCount();
                if (pointerCount == 2) {
                    // With two pointers, the one left is whichever index did not lift.
                    final int tempIndex = lostIndex == 0? 1: 0;
                    touchPoint1.set(event.getX(tempIndex), event.getY(tempIndex));
                    primaryPointerId = event.getPointerId(tempIndex);
                    secondaryPointerId = -1;
                    touchMode = TOUCH_MODE_DRAG;
                    ignoreMove = true;
                }
                else if (lostId == primaryPointerId) {
                    primaryPointerId = -1;
                    int tempIndex = 0;
                    for (int pointerIndex=0; pointerIndex<pointerCount; pointerIndex++) {
                        final int id = event.getPointerId(pointerIndex);
                        // If no untracked pointer is found, index 0 is used.
                        if ((id != lostId) && (id != secondaryPointerId)) {
                            tempIndex = pointerIndex;
                            break;
                        }
                    }
                    touchPoint1.set(event.getX(tempIndex), event.getY(tempIndex));
                    primaryPointerId = event.getPointerId(tempIndex);
                    // The start distance and the snapshot are reset so that scaling continues from
                    // the current state without a jump.
                    pinchStartDistance = distance(touchPoint1, touchPoint2);
                    if (gestureTarget == TARGET_BACKGROUND)
                        savedMatrix.set(matrix);
                    else
                        selectedElement.savedMatrix.set(selectedElement.matrix);
                }
                else if (lostId == secondaryPointerId) {
                    secondaryPointerId = -1;
                    int tempIndex = 0;
                    for (int pointerIndex=0; pointerIndex<pointerCount; pointerIndex++) {
                        final int id = event.getPointerId(pointerIndex);
                        if ((id != lostId) && (id != primaryPointerId)) {
                            tempIndex = pointerIndex;
                            break;
                        }
                    }
                    touchPoint2.set(event.getX(tempIndex), event.getY(tempIndex));
                    secondaryPointerId = event.getPointerId(tempIndex);
                    pinchStartDistance = distance(touchPoint1, touchPoint2);
                    if (gestureTarget == TARGET_BACKGROUND)
                        savedMatrix.set(matrix);
                    else
                        selectedElement.savedMatrix.set(selectedElement.matrix);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // przesuwanie
                final int movePrimaryIndex = event.findPointerIndex(primaryPointerId);
                final float moveX = event.getX(movePrimaryIndex);
                final float moveY = event.getY(movePrimaryIndex);
                if (touchMode == TOUCH_MODE_DRAG) {
                    gestureType = DRAG_TRANSLATE;
                    if (!ignoreMove) {
                        float dx = moveX - touchPoint1.x;
                        float dy = moveY - touchPoint1.y;
                        // Only moves inside the 350 ms window are accumulated for a possible
                        // rollback.
                        if (System.currentTimeMillis() - touchDownTime < 350) {
                            accumulatedDx += dx;
                            accumulatedDy += dy;
                        }
                        // Background deltas are clamped so the photo cannot leave a gap, then
                        // applied to every element so the elements stay fixed on the photo.
                        if (this.gestureTarget == TARGET_BACKGROUND) {
                            dx = clampDx(dx);
                            dy = clampDy(dy);
                            this.matrix.postTranslate(dx, dy);
                            translateElements(dx, dy);
                        }
                        else
                            this.selectedElement.matrix.postTranslate(dx, dy);
                    }
                    // Updated even when the move is ignored, so the reference point stays current.
                    touchPoint1.set(moveX, moveY);
                }
                else if (touchMode == TOUCH_MODE_PINCH) {
                    // skala i obrot
                    final int moveSecondaryIndex = event.findPointerIndex(secondaryPointerId);
                    final float moveX2 = event.getX(moveSecondaryIndex);
                    final float moveY2 = event.getY(moveSecondaryIndex);
                    final float moveCenterX = (moveX2+moveX) / 2;
                    final float moveCenterY = (moveY2+moveY) / 2;
                    touchPoint1.set(moveX, moveY);
                    touchPoint2.set(moveX2, moveY2);
                    final float moveDistance = distance(touchPoint1, touchPoint2);
                    // Example: start distance 200 and current distance 300 give a scale of 1.5; a
                    // change of more than 20 percent either way marks the gesture PINCH_SCALE.
                    float scale = moveDistance / pinchStartDistance;
                    if ((scale > 1.2) || (scale < 0.8))
                        gestureType = PINCH_SCALE;
                    if (this.gestureTarget == TARGET_BACKGROUND) {
                        // 1a. przyciecie skali
                        matrix.set(savedMatrix);
                        matrix.getValues(matrixValues);
                        final float newScale = matrixValues[Matrix.MSCALE_X] * scale;
                        // Example: saved scale 0.5, minZoom 0.4 and raw factor 0.6 give 0.3, below
                        // the limit, so the factor becomes 0.4 / 0.5 = 0.8.
                        if (newScale < minZoom)
                            scale = minZoom / matrixValues[Matrix.MSCALE_X];
                        else if (newScale > 4f)
                            scale = 4f / matrixValues[Matrix.MSCALE_X];
                        matrix.postScale(scale, scale, moveCenterX, moveCenterY);
                        // 2. skala marginesow
                        for (Element elem : elements) {
                            elem.matrix.set(elem.savedMatrix);
                            elem.matrix.postScale(scale, scale, moveCenterX, moveCenterY);
                        }
                        // Zooming about the finger midpoint can open gaps at the edges or decentre
                        // a photo narrower than the view; recenter corrects this.
                        recenter();
                    }
                    else {
                        // 1. skala
                        selectedElement.matrix.set(selectedElement.savedMatrix);
                        selectedElement.matrix.postScale(scale, scale, moveCenterX, moveCenterY);
                        // 2. rotacja
                        final float moveAngle = angle(touchPoint1, touchPoint2) - pinchStartAngle;
                        selectedElement.matrix.postRotate(moveAngle, moveCenterX, moveCenterY);
                        // Example: start angle 50 and change 12 give 0.24, beyond the 0.2
                        // threshold, so the gesture becomes PINCH_ROTATE.
                        scale = moveAngle / pinchStartAngle;
                        if ((scale > 0.2) || (scale < -0.2))
                            gestureType = PINCH_ROTATE;
                    }
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean invalidateNeeded = false;
        if ((this.bitmap != null) && (this.overlayCanvas != null)) {

            // Each frame moves half of the remaining scroll, at least 1 px. Example: 10 moves by
            // 5, 2, 1, 1, 1 as the remainder falls to 5, 3, 2, 1, 0.
            if ((this.scrollDx != 0) || (this.scrollDy != 0)) {
                invalidateNeeded = true;
                int moveX = Math.max(Math.abs(this.scrollDx)/2,1);
                if (this.scrollDx > 0) {
                    this.scrollDx -= moveX;
                }
                else if (this.scrollDx < 0) {
                    this.scrollDx += moveX;
                    moveX = -moveX;
                }
                else
                    moveX = 0;

                int moveY = Math.max(Math.abs(this.scrollDy)/2,1);
                if (this.scrollDy > 0) {
                    this.scrollDy -= moveY;
                }
                else if (this.scrollDy < 0) {
                    this.scrollDy += moveY;
                    moveY = -moveY;
                }
                else
                    moveY = 0;
                // byc moze ruch nie ma zastosowania a zostal obliczony
                moveX = (int) this.clampDx(moveX);
                moveY = (int) this.clampDy(moveY);
                // jesli nie ma, zeruj przesuniecie
                if (moveX == 0)
                    this.scrollDx = 0;
                if (moveY == 0)
                    this.scrollDy = 0;
                // jesli ma, wykonaj
                this.matrix.postTranslate(moveX, moveY);
                translateElements(moveX, moveY);
            }

            // The offscreen overlay is cleared each frame before the photo and elements are
            // redrawn.
            this.overlayCanvas.drawColor(Color.BLACK);
            // inicjuj przy pierwszym uzyciu
            if (this.setupPending) {
                // It is set back to true after a bitmap rotation so zoom and centering are
                // recomputed for the new dimensions.
                this.setupPending = false;
                // pszy pierwszym przebiegu zastosuj wczesniej zapamietana rotacje bitmapy
                int tempRotation;
                // The stored rotation is applied only while the field is still 0, as it is before
                // the first setup.
                final SharedPreferences settings = this.context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
                tempRotation = settings.getInt(PrefsStore.BITMAP_ROTATION, 0);
                if ((tempRotation != 0) && (this.bitmapRotation == 0)) {
                    this.bitmapRotation = tempRotation;
                    rotateBitmap(this.bitmapRotation);
                }
                // ustal minimalny zoom
                float scaleX = (float) this.viewport.width() / this.bitmapWidth;
                float scaleY = (float) this.viewport.height() / this.bitmapHeight;
                this.minZoom = scaleX < scaleY ? scaleX : scaleY;
                // pierwsza matrixa ustawiona na zoom minimalny ale nie 1
                this.matrix.setScale(this.minZoom, this.minZoom);
                recenter();
                // restore elementów
                this.restoreState(context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE));
            }

            // bitmapa w tle
            synchronized(this.bitmapLock) {
                this.overlayCanvas.drawBitmap(this.bitmap, this.matrix, null);
            }

            // nakladki
            synchronized(this.elementsLock) {
                // List order is drawing order; later elements draw on top, matching
                // findElementAt's search from the end.
                for (Element elem : this.elements)
                    elem.draw(this.overlayCanvas);
            }
            canvas.drawBitmap(this.overlayBitmap, 0, 0, null);
        }
        // Keeps redrawing while the scroll animation has distance left.
        if (invalidateNeeded)
            invalidate();
    }

    /**
     * Exactly one element, or none, carries the selected flag, and the listener hears every
     * change, including null.
     */
    private void updateSelection() {
        for (Element elem : this.elements)
            elem.selected = false;
        if (this.selectedElement != null)
            this.selectedElement.selected = true;
        if (this.elementSelectedListener != null)
            this.elementSelectedListener.onEditorEvent(this.selectedElement);
    }

    /**
     * Element matrices are in view coordinates, so a background move must be applied to each of
     * them explicitly.
     */
    private void translateElements(float dx, float dy) {
        for (Element elem : this.elements) {
            elem.matrix.postTranslate(dx, dy);
        }
    }

    /**
     * Searches from the end, so the element drawn on top wins. The hit area is the axis-aligned
     * box of the transformed element, so a rotated element also catches touches near its corners.
     */
    private Element findElementAt(PointF point) {
        synchronized(this.elementsLock) {
            for (int i=this.elements.size()-1; i>=0; i--) {
                Element elem = this.elements.get(i);
                if (elem.containsPoint(point)) {
                    return elem;
                }
            }
            return null;
        }
    }

    /**
     * Clamping a zero move returns just the correction needed to centre or fill the view on each
     * axis.
     */
    private void recenter() {
        float dx = clampDx(0);
        float dy = clampDy(0);
        this.matrix.postTranslate(dx, dy);
        translateElements(dx, dy);
    }

    /**
     * Returns the horizontal move actually allowed. A photo no wider than the view is centred
     * whatever dx is: width 1080, scaled width 800 and xTran 100 give 40. A wider photo may not
     * leave a gap: scaled width 2000, xTran -100 and dx 150 give 100; xTran -900 and dx -50 give
     * -20.
     */
    private float clampDx(float dx) {
        float maxEdge;
        this.matrix.getValues(this.matrixValues);
        final float xTran = this.matrixValues[Matrix.MTRANS_X];
        float xScale = this.matrixValues[Matrix.MSCALE_X];
        xScale = xScale * this.bitmapWidth;
        final float newEdge = xTran + dx;
        if (xScale <= this.viewport.width()) {
            maxEdge = (this.viewport.width() - xScale) / 2f;
            if (xTran != maxEdge)
                return maxEdge-xTran;
            return 0;
        }
        if (newEdge > 0)
            return -xTran;
        if (newEdge + xScale < this.viewport.width())
            return this.viewport.width() -(xTran + xScale);
        return dx;
    }

    /**
     * The vertical counterpart of clampDx, using MSCALE_Y and the viewport height.
     */
    private float clampDy(float dy) {
        this.matrix.getValues(this.matrixValues);
        final float yTran = this.matrixValues[Matrix.MTRANS_Y];
        float yScale = this.matrixValues[Matrix.MSCALE_Y];
        yScale = yScale * this.bitmapHeight;
        final float newEdge = yTran + dy;
        if (yScale <= this.viewport.height()) {
            final float maxEdge = (this.viewport.height() - yScale) / 2f;
            if (yTran != maxEdge)
                return maxEdge-yTran;
            return 0;
        }
        if (newEdge > 0)
            return -yTran;
        if (newEdge + yScale < this.viewport.height())
            return this.viewport.height() -(yTran + yScale);
        return dy;
    }

    private static float distance(PointF point1, PointF point2) {
        final float x = point2.x - point1.x;
        final float y = point2.y - point1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Degrees in the range -180 to 180. Screen y grows downward, so positive angles turn
     * clockwise.
     */
    private static float angle(PointF point1, PointF point2) {
        final float x = point2.x - point1.x;
        final float y = point2.y - point1.y;
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    // Metody dziala na obrazkach

    public final void setTransparency(int transparent) {
        // Each effect setter acts only on the selected element, does nothing when none is
        // selected, and redraws.
        if (this.selectedElement != null) {
            this.selectedElement.setTransparency(transparent);
            invalidate();
        }
    }

    public final void setHue(int hue) {
        if (this.selectedElement != null) {
            this.selectedElement.setHue(hue);
            invalidate();
        }
    }

    public final void setSaturation(int saturation) {
        if (this.selectedElement != null) {
            this.selectedElement.setSaturation(saturation);
            invalidate();
        }
    }

    public final void setBrightness(int brightness) {
        if (this.selectedElement != null) {
            this.selectedElement.setBrightness(brightness);
            invalidate();
        }
    }

    public final void setContrast(int contrast) {
        if (this.selectedElement != null) {
            this.selectedElement.setContrast(contrast);
            invalidate();
        }
    }

    /**
     * The effect getters return defValue when nothing is selected.
     */
    public final int getTransparency(int defValue) {
        if (this.selectedElement != null)
            return this.selectedElement.getTransparency();
        return defValue;
    }

    public final int getHue(int defValue) {
        if (this.selectedElement != null)
            return this.selectedElement.getHue();
        return defValue;
    }

    public final int getSaturation(int defValue) {
        if (this.selectedElement != null)
            return this.selectedElement.getSaturation();
        return defValue;
    }

    public final int getBrightness(int defValue) {
        if (this.selectedElement != null)
            return this.selectedElement.getBrightness();
        return defValue;
    }

    public final int getContrast(int defValue) {
        if (this.selectedElement != null)
            return this.selectedElement.getContrast();
        return defValue;
    }

    /**
     * Flips about the element's own centre; see Element.flipHorizontal.
     */
    public void onClick_MirrorHorizontal() {
        if (this.selectedElement != null) {
            this.selectedElement.flipHorizontal();
            invalidate();
        }
    }

    public void onClick_MirrorVertical() {
        if (this.selectedElement != null) {
            this.selectedElement.flipVertical();
            invalidate();
        }
    }

    /**
     * One call turns the element by 1 degree about the centre of its bounding box.
     */
    public final void rotateElementLeft() {
        if (this.selectedElement != null) {
            this.selectedElement.rotateLeft();
            invalidate();
        }
    }

    public final void rotateElementRight() {
        if (this.selectedElement != null) {
            this.selectedElement.rotateRight();
            invalidate();
        }
    }

    /**
     * One call scales the element by 0.5 percent about its centre.
     */
    public final void shrinkElement() {
        if (this.selectedElement != null) {
            this.selectedElement.shrink();
            invalidate();
        }
    }

    public final void growElement() {
        if (this.selectedElement != null) {
            this.selectedElement.grow();
            invalidate();
        }
    }

    /**
     * Nudges move the element by 1 view pixel per call.
     */
    public final void moveElementLeft() {
        if (this.selectedElement != null) {
            this.selectedElement.moveLeft();
            invalidate();
        }
    }

    public final void moveElementRight() {
        if (this.selectedElement != null) {
            this.selectedElement.moveRight();
            invalidate();
        }
    }

    public final void moveElementUp() {
        if (this.selectedElement != null) {
            this.selectedElement.moveUp();
            invalidate();
        }
    }

    public final void moveElementDown() {
        if (this.selectedElement != null) {
            this.selectedElement.moveDown();
            invalidate();
        }
    }

    /**
     * Returns the removed element's id, or -1 when nothing was selected. The listener is told of
     * the cleared selection while the lock is held.
     */
    public int onClick_Remove() {
        if (this.selectedElement != null) {
            int removed = this.selectedElement.elementId;
            synchronized(this.elementsLock) {
                this.elements.remove(this.selectedElement);
                this.selectedElement = null;
                if (this.elementSelectedListener != null)
                    this.elementSelectedListener.onEditorEvent(null);
            }
            invalidate();
            return removed;
        }
        return -1;
    }

    /**
     * rotateBitmap receives only the 90 degree step, while the field keeps the running total.
     * Setting setupPending makes the next draw fit and centre the rotated photo again.
     */
    public final void rotateBitmapLeft() {
        this.bitmapRotation -= 90;
        rotateBitmap(-90);
        // Stored at once, so that the next draw's setup does not apply an older stored rotation
        // again when this one comes back to 0.
        PrefsStore.saveBitmapRotation(this.context, this.bitmapRotation);
        this.setupPending = true;
        invalidate();
    }

    /**
     * Mirrors rotateBitmapLeft with the opposite step.
     */
    public final void rotateBitmapRight() {
        this.bitmapRotation += 90;
        rotateBitmap(90);
        PrefsStore.saveBitmapRotation(this.context, this.bitmapRotation);
        this.setupPending = true;
        invalidate();
    }

    /**
     * Reads the "array_<i>_" keys written by saveToPrefs. A missing resource id yields null, and
     * the caller skips it. A missing element id defaults to the current counter. The saved matrix
     * is used only when all nine values are present, with Float.MIN_VALUE marking an absent key;
     * otherwise the constructor's centred placement stays.
     */
    private static Element loadElement(PhotoEditorView parentView, SharedPreferences settings, int savedIndex) {
        final int res = settings.getInt("array_"+savedIndex+"_RESID", -1);
        if (res != -1) {
            final int elementId = settings.getInt("array_"+savedIndex+"_ELEMENTID", elementCounter);
            final Element elem = parentView.new Element(res, elementId);
            // Defaults are the middle entries, at index 2, of PhotoResources' range arrays.
            elem.transparency = settings.getFloat("array_"+savedIndex+"_TRANSPARENT", PhotoResources.alphaRange[2]);
            elem.hue = settings.getInt("array_"+savedIndex+"_HUE", PhotoResources.hueRange[2]);
            elem.brightness = settings.getInt("array_"+savedIndex+"_BRIGHTNESS", PhotoResources.alphaRange[2]);
            elem.contrast = settings.getInt("array_"+savedIndex+"_CONTRAST", PhotoResources.contrastRange[2]);
            elem.saturation = settings.getInt("array_"+savedIndex+"_SATURATION", PhotoResources.saturationRange[2]);
            // The fields were set directly, bypassing the setters, so the colour filter must be
            // rebuilt here.
            elem.updateColorFilter();
            final float[] values = new float[9];
            boolean incomplete = false;
            for (int j=0; j<9; j++) {
                values[j] = settings.getFloat("array_"+savedIndex+"_MATRIX_"+j, Float.MIN_VALUE);
                if (values[j] == Float.MIN_VALUE) {
                    incomplete = true;
                    break;
                }
            }
            if (!incomplete)
                elem.matrix.setValues(values);
            return elem;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final ArrayList<Element> getElements() {
        return elements;
    }

    public final int getElementCount() {
        return elements.size();
    }

    public final Element getSelectedElement() {
        return this.selectedElement;
    }

    /**
     * When the chosen element's box is not fully inside the view, a scroll is queued that would
     * centre it. Example: width 1080, element 200 wide at left 1000, so desiredX is 440 and
     * scrollDx is -560. onDraw plays it out with clamping, so photo edges can stop it early. An
     * unknown id changes nothing.
     */
    public final void selectElement(int id) {
        for (Element elem : this.elements) {
            if (elem.elementId == id) {
                this.selectedElement = elem;
                this.updateSelection();
                if (this.selectedElement != null) {
                    // jesli element wystaje poza viewport, przewin tak aby byl na srodku
                    final Rect rect = new Rect(this.selectedElement.getX(), this.selectedElement.getY(),
                            this.selectedElement.getX() + this.selectedElement.getWidth(),
                            this.selectedElement.getY() + this.selectedElement.getHeight());
                    if (!this.viewport.contains(rect)) {
                        final int desiredX = (this.viewport.width() - rect.width()) / 2;
                        final int desiredY = (this.viewport.height() - rect.height()) / 2;
                        this.scrollDx = desiredX - rect.left;
                        this.scrollDy = desiredY - rect.top;
                    }
                }
                invalidate();
            }
        }
    }

    /**
     * Returns the first element with this id, or null.
     */
    private Element findElementById(int id) {
        for (Element elem : this.elements) {
            if (elem.elementId == id)
                return elem;
        }
        return null;
    }

    // ===========================================================================================
    // ICON ELEMENT
    public final class Element {
        /**
         * Stable across save and restore, unlike the list index.
         */
        public int elementId;
        public int resourceId;
        /**
         * Maps element bitmap pixels directly to view coordinates, not to photo coordinates.
         */
        protected Matrix matrix;                        // rotacja, translacja, skala
        protected Bitmap bitmap = null;
        /**
         * Snapshot taken when a pinch starts; moves rebuild the matrix from it.
         */
        protected Matrix savedMatrix = new Matrix();
        /**
         * Size of the decoded bitmap in pixels, which may be a downsampled copy of the resource.
         */
        protected int width, height;
        protected boolean selected = false;
        /**
         * bounds is scratch reused by every method that maps originalBounds, the untransformed
         * bitmap rectangle.
         */
        protected RectF bounds = new RectF();
        protected RectF originalBounds = new RectF();
        protected Paint paint = new Paint();
        protected ColorMatrix colorMatrix = new ColorMatrix();
        /**
         * Each effect defaults to the middle entry of its range; a value equal to the default adds
         * no step to the colour matrix.
         */
        protected int hue = PhotoResources.hueRange[2];
        protected int saturation = PhotoResources.saturationRange[2];
        protected int brightness = PhotoResources.brightnessRange[2];
        protected int contrast = PhotoResources.contrastRange[2];
        /**
         * Stored as a float and saved with putFloat; the getter truncates it to an int.
         */
        private float transparency = 255;

        /**
         * The viewport must already be measured, because an empty viewport gives a scale of 0. The
         * longer side is scaled to half the viewport's matching dimension and the element is
         * centred. Example: 400x200 in a 1080x1920 view scales by 540 / 400 = 1.35 to 540x270 at
         * (270, 825).
         */
        protected Element(int res, int id) {
            if (id == -1)
                this.elementId = elementCounter++;
            else
                this.elementId = id;
            this.resourceId = res;
            this.matrix = new Matrix();
            // sprawdz wielkosc
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image dimensions, without decoding pixels, to decide whether to
            // downsample.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, this.resourceId, options);
            final int originalWidth = options.outWidth;
            final int originalHeight = options.outHeight;
            // Only a landscape or portrait image larger than half the screen is downsampled; a
            // square image always takes the plain decode below.
            if ((originalWidth > originalHeight) && (originalWidth > viewportWidth / 2))
                this.bitmap = ImageTools.decodeSampledBitmap(context, null, res, viewportWidth / 2, -1, false);
            if ((originalHeight > originalWidth) && (originalHeight > viewportHeight / 2))
                this.bitmap = ImageTools.decodeSampledBitmap(context, null, res, -1, viewportHeight / 2, false);
            // zwykly wczyt
            if (this.bitmap == null)
                this.bitmap = BitmapFactory.decodeResource(resources, this.resourceId);
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
            // zmien wielkosc do viewportu
            float scale;
            // The width is compared with the height to pick the viewport dimension the scale is
            // based on.
            if (this.width > this.height)
                scale = ((float)viewport.width()/2) / this.width;
            else
                scale = ((float)viewport.height()/2) / this.height;
            this.matrix.postScale(scale, scale);
            final int scaledWidth = (int)(this.width * scale);
            final int scaledHeight = (int)(this.height * scale);
            // Integer division truncates the centring offsets.
            this.matrix.postTranslate((viewport.width()-scaledWidth)/2, (viewport.height()-scaledHeight)/2);
            this.originalBounds.set(0, 0, this.width, this.height);
            this.updateColorFilter();
        }

        /**
         * tranX and tranY are added to the translation, so the stored matrix is relative to the
         * photo origin. The keys are the same ones loadElement reads.
         */
        protected final void saveToPrefs(final SharedPreferences.Editor editor, final int index,
                                   final float tranX, final float tranY) {
            // 1. save efektow
            editor.putInt("array_" + index + "_RESID", this.resourceId);
            editor.putInt("array_" + index + "_ELEMENTID", this.elementId);
            editor.putFloat("array_" + index + "_TRANSPARENT", this.transparency);
            editor.putInt("array_" + index + "_HUE", this.hue);
            editor.putInt("array_" + index + "_BRIGHTNESS", this.brightness);
            editor.putInt("array_" + index + "_CONTRAST", this.contrast);
            editor.putInt("array_" + index + "_SATURATION", this.saturation);
            // 2. save matrixa
            final float[] values = new float[9];
            this.matrix.getValues(values);
            float val;
            for (int j = 0; j < 9; j++) {
                val = values[j];
                if (j == Matrix.MTRANS_X) val += tranX;
                else if (j == Matrix.MTRANS_Y) val += tranY;
                editor.putFloat("array_" + index + "_MATRIX_" + j, val);
            }
        }

        // byl wybierany dotykiem
        protected final boolean containsPoint(PointF point) {
            // Recomputes the transformed box on every call, because the matrix may have changed
            // since the last one.
            this.bounds.set(originalBounds);
            this.matrix.mapRect(bounds);
            if (bounds.contains(point.x, point.y))
                return true;
            return false;
        }

        // filtr kolorow z atrybutow elementu
        private void updateColorFilter() {
            // Rebuilt from identity each time, with only non-default effects applied in this
            // order: hue, saturation, brightness, contrast, alpha. The paint then gets a new
            // filter.
            this.colorMatrix.reset();
            if (this.hue != PhotoResources.hueRange[2])
                ImageTools.applyHue(this.colorMatrix, hue);
            if (this.saturation != PhotoResources.saturationRange[2])
                ImageTools.applySaturation(this.colorMatrix, this.saturation);
            if (this.brightness != PhotoResources.brightnessRange[2])
                ImageTools.applyBrightness(this.colorMatrix, brightness);
            if (this.contrast != PhotoResources.contrastRange[2])
                ImageTools.applyContrast(this.colorMatrix, contrast);
            if (this.transparency != PhotoResources.alphaRange[2])
                ImageTools.applyAlpha(this.colorMatrix, this.transparency);
            paint.setColorFilter(new ColorMatrixColorFilter(this.colorMatrix));
        }

        public final int getHue() {
            return this.hue;
        }

        /**
         * The setters skip the rebuild when the value is unchanged; setTransparency always
         * rebuilds.
         */
        protected final void setHue(int value) {
            if (value != this.hue) {
                this.hue = value;
                updateColorFilter();
            }
        }

        public final int getSaturation() {
            return this.saturation;
        }

        protected final void setSaturation(int value) {
            if (value != this.saturation) {
                this.saturation = value;
                updateColorFilter();
            }
        }

        public final int getBrightness() {
            return this.brightness;
        }

        protected final void setBrightness(int value) {
            if (value != this.brightness) {
                this.brightness = value;
                updateColorFilter();
            }
        }

        public final int getContrast() {
            return this.contrast;
        }

        protected final void setContrast(int value) {
            if (value != this.contrast) {
                this.contrast = value;
                updateColorFilter();
            }
        }

        public final int getTransparency() {
            return (int)this.transparency;
        }

        protected final void setTransparency(int transparent) {
            this.transparency = transparent;
            updateColorFilter();
        }

        // wlasciwosci wyciagane z matrixa
        protected final int getWidth() {
            // The size, width here, and position getters measure the axis-aligned box of the
            // transformed element in view pixels, truncated to ints.
            this.bounds.set(originalBounds);
            this.matrix.mapRect(bounds);
            return (int)this.bounds.width();
        }

        protected final int getHeight() {
            this.bounds.set(originalBounds);
            this.matrix.mapRect(bounds);
            return (int)this.bounds.height();
        }

        protected final int getX() {
            this.bounds.set(originalBounds);
            this.matrix.mapRect(bounds);
            return (int)this.bounds.left;
        }

        protected final int getY() {
            this.bounds.set(originalBounds);
            this.matrix.mapRect(bounds);
            return (int)this.bounds.top;
        }

        // operacje na elemencie
        protected final void rotateLeft() {
            // The pivot is the bounding-box centre in view coordinates, so the element turns in
            // place.
            this.matrix.postRotate(-1, this.getX()+this.getWidth()/2, this.getY()+this.getHeight()/2);
        }

        protected final void rotateRight() {
            this.matrix.postRotate(+1, this.getX()+this.getWidth()/2, this.getY()+this.getHeight()/2);
        }

        protected final void flipVertical() {
            // preScale works in bitmap coordinates about the bitmap centre, so the flip follows
            // the element's own axes and keeps its position. The halves are integer divisions.
            this.matrix.preScale(1, -1, this.width/2, this.height/2);
        }

        protected final void flipHorizontal() {
            this.matrix.preScale(-1, 1, this.width/2, this.height/2);
        }

        protected final void shrink() {
            // postScale about the view-space centre keeps the element centred while it shrinks.
            this.matrix.postScale(0.995f, 0.995f, this.getX()+this.getWidth()/2, this.getY()+this.getHeight()/2);
        }

        protected final void grow() {
            this.matrix.postScale(1.005f, 1.005f, this.getX()+this.getWidth()/2, this.getY()+this.getHeight()/2);
        }

        protected final void moveLeft() {
            // postTranslate moves the element in view pixels, whatever its rotation or scale.
            this.matrix.postTranslate(-1, 0);
        }

        protected final void moveRight() {
            this.matrix.postTranslate(1, 0);
        }

        protected final void moveUp() {
            this.matrix.postTranslate(0, -1);
        }

        protected final void moveDown() {
            this.matrix.postTranslate(0, 1);
        }

        protected final void draw(Canvas canvas) {
            if (this.bitmap != null) {
                canvas.drawBitmap(this.bitmap, this.matrix, this.paint);
                // The selection outline is the axis-aligned box in view coordinates, stroked once
                // with each dashed paint.
                if (this.selected) {
                    this.bounds.set(originalBounds);
                    matrix.mapRect(bounds);
                    canvas.drawRect(this.bounds, lightBorderPaint);
                    canvas.drawRect(this.bounds, darkBorderPaint);
                }
            }
        }
    }
}
