/*
 * Runs a draggable ball in its own window, with a trash-can in a second window. The constructor
 * adds both windows, sizes them and creates a Handler bound to the current thread's Looper, so it
 * must run on a Looper thread such as the UI thread. onTouch moves the ball's window and shows the
 * trash-can while dragging. On release it either clicks, starts an edge slide, or hides the ball
 * if it was dropped on the trash-can. Handler codes 0–3 are ten-step slides towards top, bottom,
 * left and right; codes 10–13 are half-hide animations on the same edges.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.obmevio.android.R;

import java.lang.reflect.Method;

/**
 * A floating ball shown in its own window. It can be dragged, slides to the nearest screen edge when released,
 * and is hidden when dropped on the trash-can.
 * By default, the size is 1/12 of screen size, and auto-hide is off.
 */
public class FloatingBall implements View.OnTouchListener {
    /**
     * Carries both slide-step and edge-hide messages; every message is passed to both moveStep and
     * animateEdgeHide.
     */
    private EdgeHandler edgeHandler;
    private WindowManager windowManager;
    private WindowManager.LayoutParams ballParams;
    private WindowManager.LayoutParams trashParams;
    private View floatingView;
    private View trashView;
    private ImageView ballImage;
    private ImageView trashImage;
    private int screenWidth;
    private int screenHeight;
    /**
     * Rebuilt from the trash view's screen position before each hit test, since Rect.intersect
     * overwrites it with the overlap.
     */
    private Rect trashBounds = new Rect();
    /**
     * Raw finger position and window position at ACTION_DOWN; each move places the window at the
     * start position plus the finger's offset.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    private float windowXAtDown;
    private float windowYAtDown;
    private long pressTime;
    /**
     * Count of slide steps taken; snapToEdge resets it to 0, and moveStep stops once it reaches
     * 10.
     */
    private int slideStep;
    /**
     * Screen distances from the ball to each edge, set by snapToEdge on release and divided into
     * tenths by moveStep.
     */
    private int leftDistance;
    private int rightDistance;
    private int topDistance;
    private int bottomDistance;
    private int ballSize;
    private boolean autoHide;
    /**
     * True once a drag passes 10 px on either axis. It suppresses the click on release and blocks
     * the half-hide animation until it is reset.
     */
    private boolean moved;
    /**
     * "none" disables the trash-can; any other value shows it while dragging.
     */
    private String trashPosition = "bottom";
    private TranslateAnimation slideAnimation;

    private static class EdgeHandler extends Handler {
        private FloatingBall ball;

        EdgeHandler(FloatingBall ball) {
            this.ball = ball;
        }

        @Override
        public void handleMessage(Message msg) {
            // Both calls see every code. moveStep acts only while a slide is under ten steps, and
            // its switch moves the ball only for 0–3; animateEdgeHide returns for anything outside
            // 10–13.
            ball.moveStep(msg.what);
            ball.animateEdgeHide(msg.what);
        }
    }

    /**
     * Constructor of FloatingBall. If the floating view is null, it throws <code>NullPointerException</code>.
     *
     * @param floatingView The floating view.
     * @param windowType The window type of floating view.
     */
    public FloatingBall(@NonNull View floatingView, int windowType) {
        this.floatingView = floatingView;
        Context context = floatingView.getContext();
        // The floating view must contain an ImageView with id imageview_ball, or the next line
        // throws a NullPointerException.
        this.ballImage = floatingView.findViewById(R.id.imageview_ball);
        this.ballImage.setOnTouchListener(this);
        this.ballParams = new WindowManager.LayoutParams();
        this.ballParams.type = windowType;
        this.ballParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.ballParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.ballParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.ballParams.format = PixelFormat.TRANSLUCENT;
        this.ballParams.gravity = Gravity.TOP | Gravity.START; // Position is based on top-left corner.

        // Inflated with no parent, so the root's own layout parameters are dropped and trashParams
        // size it instead. It starts invisible and appears only while dragging.
        this.trashView = LayoutInflater.from(context).inflate(R.layout.layout_trash, null);
        this.trashView.setVisibility(View.INVISIBLE);
        this.trashParams = new WindowManager.LayoutParams();
        this.trashParams.type = windowType;
        this.trashParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.trashParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.trashParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.trashParams.format = PixelFormat.TRANSLUCENT;
        this.trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.windowManager.addView(this.trashView, this.trashParams);
        this.windowManager.addView(floatingView, this.ballParams);
        this.trashImage = this.trashView.findViewById(R.id.imageview_trash);
        // Sets the ball to a twelfth of the longer screen side: 1920 px gives 160 px. It must
        // follow the lookups above, since it uses windowManager and trashImage.
        this.resize(12);
        this.edgeHandler = new EdgeHandler(this);
    }

    /**
     * Move floating ball to one of eight preset position.
     *
     * @param position The preset position options. Possible values: <code>left_top</code>, <code>left_center</code>, <code>left_bottom</code>, <code>right_top</code>, <code>right_center</code>, <code>right_bottom</code>, <code>center_top</code>, <code>center_bottom</code>
     */
    public void moveToPosition(String position) {
        // Positions use the freshly read screen size. For a 1080×1920 screen and a 160 px ball,
        // right_center gives x 920 and y 800, so the centre rows sit one full ball above
        // mid-height. An unknown string leaves x and y as they were but still updates the layout.
        this.updateScreenSize();
        switch (position) {
            case "left_top":
                ballParams.x = 0;
                ballParams.y = 0;
                break;
            case "left_center":
                ballParams.x = 0;
                ballParams.y = screenHeight / 2 - ballSize;
                break;
            case "left_bottom":
                ballParams.x = 0;
                ballParams.y = screenHeight - ballSize;
                break;
            case "right_top":
                ballParams.x = screenWidth - ballSize;
                ballParams.y = 0;
                break;
            case "right_center":
                ballParams.x = screenWidth - ballSize;
                ballParams.y = screenHeight / 2 - ballSize;
                break;
            case "right_bottom":
                ballParams.x = screenWidth - ballSize;
                ballParams.y = screenHeight - ballSize;
                break;
            case "center_top":
                ballParams.x = (screenWidth - ballSize) / 2;
                ballParams.y = 0;
                break;
            case "center_bottom":
                ballParams.x = (screenWidth - ballSize) / 2;
                ballParams.y = screenHeight - ballSize;
                break;
        }

        windowManager.updateViewLayout(floatingView, ballParams);
    }

    /**
     * Resize the floating ball relative to screen size.
     *
     * @param ratio Tha ratio of floating ball size to screen size.
     */
    public void resize(int ratio) {
        this.updateScreenSize();
        // Uses the longer side, so rotation doesn't change the size, and a ratio of 0 throws
        // ArithmeticException. Only the image views' layout parameters change; both windows wrap
        // their content.
        this.ballSize = Math.max(this.screenWidth, this.screenHeight) / ratio;
        this.ballImage.getLayoutParams().width = this.ballSize;
        this.ballImage.getLayoutParams().height = this.ballSize;
        this.trashImage.getLayoutParams().width = this.ballSize;
        this.trashImage.getLayoutParams().height = this.ballSize;
    }

    private void updateScreenSize() {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so clamping and edge positions cover the whole
        // display. Below API 17 the raw-size methods are found by reflection, and if that fails
        // the usable area without decorations is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
            this.screenHeight = metrics.heightPixels;
        } else {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                this.screenWidth = (Integer)mGetRawW.invoke(display);
                this.screenHeight = (Integer)mGetRawH.invoke(display);
            } catch (Exception e) {
                display.getMetrics(metrics);
                this.screenWidth = metrics.widthPixels;
                this.screenHeight = metrics.heightPixels;
            }
        }
    }

    private void updateTrashBounds() {
        int[] pos = new int[2];
        this.trashView.getLocationOnScreen(pos);
        this.trashBounds.set(pos[0], pos[1], pos[0]+this.trashView.getWidth(), pos[1]+this.trashView.getHeight());
    }

    /**
     * Show the floating ball.
     */
    public void show() {
        // Old edge-hide messages are dropped first, so only one is pending. A ball resting on an
        // edge gets its half-hide 2 s later. Edges are checked left, right, top, bottom, so a ball
        // in a corner takes the horizontal edge. clearAnimation brings a half-hidden ball fully
        // back, and the stored screen size is used unchanged.
        cancelEdgeMessages();
        if (ballParams.x == 0) {
            edgeHandler.sendEmptyMessageDelayed(12, 2000);
        } else if (ballParams.x == screenWidth - ballSize) {
            edgeHandler.sendEmptyMessageDelayed(13, 2000);
        } else if (ballParams.y == 0) {
            edgeHandler.sendEmptyMessageDelayed(10, 2000);
        } else if (ballParams.y == screenHeight - ballSize) {
            edgeHandler.sendEmptyMessageDelayed(11, 2000);
        }
        this.ballImage.clearAnimation();
        this.floatingView.setVisibility(View.VISIBLE);
    }

    private void cancelEdgeMessages() {
        // Removes only the edge-hide codes 10–13; slide steps 0–3 stay queued.
        edgeHandler.removeMessages(12);
        edgeHandler.removeMessages(13);
        edgeHandler.removeMessages(10);
        edgeHandler.removeMessages(11);
    }

    /**
     * Hide the floating ball.
     */
    public void hide() {
        if (this.floatingView != null) {
            // Only visibility changes; the windows stay added and queued messages still run.
            this.floatingView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the floating ball auto-hide mode.
     * In auto-hide mode, 2 seconds after the ball rests on an edge, it slides so that only half of it can be seen.
     * It only takes effect when the window type is <code>WindowManager.LayoutParams.TYPE_APPLICATION</code>.
     *
     * @param enable True means auto-hide mode is being enabled, false means NOT being enabled.
     */
    public void setAutoHide(boolean enable) {
        this.autoHide = enable;
    }

    /**
     * Set the trash-can position when moving.
     *
     * @param trashPosition The trash-can position. Possible values: <code>bottom</code>, <code>top</code>, <code>center</code>, <code>none</code>.
     */
    public void setTrashPosition(String trashPosition) {
        // An unrecognised string leaves gravity unchanged yet is stored, and since only "none"
        // suppresses the trash-can, it still appears in its previous place.
        switch (trashPosition) {
            case "bottom":
                this.trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case "top":
                this.trashParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case "center":
                this.trashParams.gravity = Gravity.CENTER;
                break;
            case "none":
                // Gravity is left unchanged; the trash-can is not shown.
                break;
        }
        this.trashPosition = trashPosition;
        windowManager.updateViewLayout(this.trashView, this.trashParams);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Screen size is reread on every event, so a rotation between touches is picked up.
        this.updateScreenSize();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownRawX = event.getRawX();
                this.touchDownRawY = event.getRawY();
                this.windowXAtDown = ballParams.x;
                this.windowYAtDown = ballParams.y;
                this.pressTime = System.currentTimeMillis();
                this.ballImage.clearAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - this.touchDownRawX;
                float deltaY = event.getRawY() - this.touchDownRawY;
                // The position is computed from the down position rather than accumulated, so
                // dropped move events cause no drift.
                ballParams.x = (int)(this.windowXAtDown + deltaX);
                ballParams.y = (int)(this.windowYAtDown + deltaY);

                // Beyond 10 px on either axis the gesture counts as a drag, and it stays one until
                // ACTION_UP even if the finger returns.
                if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                    this.moved = true;
                    // If there is trash-can...
                    if (!"none".equals(this.trashPosition)) {
                        this.trashView.setVisibility(View.VISIBLE);
                        this.updateTrashBounds();
                        int[] imagePos = new int[2];
                        ballImage.getLocationOnScreen(imagePos);
                        // True when the ball image and the trash-can overlap. The hovered flag it
                        // sets is what ACTION_UP reads to decide whether to hide the ball.
                        boolean intersect = trashBounds.intersect(imagePos[0], imagePos[1], imagePos[0]+this.ballImage.getWidth(), imagePos[1]+this.ballImage.getHeight());
                        trashImage.setHovered(intersect);
                    }
                }
                // Restrict the position in screen.
                this.clampPosition();

                windowManager.updateViewLayout(this.floatingView, ballParams);
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a touch with no drag that lasts under 500 ms. performClick reaches the
                // listener from setOnBallClickListener, because returning true below keeps the
                // ImageView from detecting clicks itself.
                if (!moved && System.currentTimeMillis() - pressTime < 500) {
                    ballImage.performClick();
                }
                else {
                    // Let the ball moves to edge.
                    this.snapToEdge(event);
                }
                // Reset on every release, because animateEdgeHide does nothing while moved is
                // true; a half-hide that comes due mid-drag is ignored.
                moved = false;
                // If is hovered on trash-can, hide it, and clear the hover for the next touch.
                if (!"none".equals(this.trashPosition)) {
                    if (this.trashImage.isHovered()) {
                        this.hide();
                        this.trashImage.setHovered(false);
                    }
                    this.trashView.setVisibility(View.INVISIBLE);
                }
                break;
        }

        return true;
    }

    /**
     * Keeps the whole ball on screen: x from 0 to screenWidth − ballSize, y from 0 to screenHeight
     * − ballSize.
     */
    private void clampPosition() {
        if (ballParams.x < 0) {
            ballParams.x = 0;
        }
        if (ballParams.x > screenWidth - this.ballSize) {
            ballParams.x = screenWidth - this.ballSize;
        }
        if (ballParams.y < 0) {
            ballParams.y = 0;
        }
        if (ballParams.y > screenHeight - this.ballSize) {
            ballParams.y = screenHeight - this.ballSize;
        }
    }

    private void snapToEdge(MotionEvent event) {
        // getRawX minus getX is the ball image's left edge on screen, and the same holds for y;
        // the other two distances also subtract the ball size. On a 1080×1920 screen, a 160 px
        // ball at left 100 and top 900 gives left 100, right 820, top 900 and bottom 860, so it
        // slides left with code 2. Ties go to the vertical pair, then to bottom or right.
        leftDistance = (int)(event.getRawX() - event.getX());
        rightDistance = screenWidth - leftDistance - this.ballSize;
        topDistance = (int)(event.getRawY() - event.getY());
        bottomDistance = screenHeight - topDistance - this.ballSize;
        this.slideStep = 0;

        // Slide towards the nearest edge.
        if (Math.min(leftDistance, rightDistance) < Math.min(topDistance, bottomDistance)) {
            if (leftDistance < rightDistance) {
                edgeHandler.sendEmptyMessage(2);
            } else {
                edgeHandler.sendEmptyMessage(3);
            }
        } else {
            if (topDistance < bottomDistance) {
                edgeHandler.sendEmptyMessage(0);
            } else {
                edgeHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Set the floating ball click listener.
     *
     * @param listener The floating ball click listener.
     */
    public void setOnBallClickListener(View.OnClickListener listener) {
        this.ballImage.setOnClickListener(listener);
    }
    /**
     * Drops pending edge-hide messages before detaching both windows synchronously.
     */
    public void remove() {
        this.cancelEdgeMessages();
        windowManager.removeViewImmediate(this.floatingView);
        windowManager.removeViewImmediate(this.trashView);
    }

    private void moveStep(int gotoEdge) {
        // Each step moves a tenth of the distance, rounded down, and the tenth step sets the exact
        // edge: a leftDistance of 455 moves 45 px nine times, then x becomes 0. The last step also
        // replaces any edge-hide message with one for that edge, due 2 s later.
        if (slideStep < 10) {
            ++slideStep;
            switch (gotoEdge) {
                case 0:
                    ballParams.y -= topDistance / 10;
                    if (slideStep == 10) {
                        ballParams.y = 0;
                        cancelEdgeMessages();
                        edgeHandler.sendEmptyMessageDelayed(10, 2000);
                    }
                    break;
                case 1:
                    ballParams.y += bottomDistance / 10;
                    if (slideStep == 10) {
                        ballParams.y = screenHeight - ballSize;
                        cancelEdgeMessages();
                        edgeHandler.sendEmptyMessageDelayed(11, 2000);
                    }
                    break;
                case 2:
                    ballParams.x -= leftDistance / 10;
                    if (slideStep == 10) {
                        ballParams.x = 0;
                        cancelEdgeMessages();
                        edgeHandler.sendEmptyMessageDelayed(12, 2000);
                    }
                    break;
                case 3:
                    ballParams.x += rightDistance / 10;
                    if (slideStep == 10) {
                        ballParams.x = screenWidth - ballSize;
                        cancelEdgeMessages();
                        edgeHandler.sendEmptyMessageDelayed(13, 2000);
                    }
                    break;
            }
            windowManager.updateViewLayout(this.floatingView, ballParams);
            // Queues the next step at once; after the tenth step slideStep is 10, so the repeated
            // message does nothing.
            this.edgeHandler.sendEmptyMessage(gotoEdge);
        }
    }

    private void animateEdgeHide(int animateSide) {
        // moved is checked too, so an edge-hide message arriving during a drag is ignored.
        if (!(this.autoHide && this.ballParams.type == WindowManager.LayoutParams.TYPE_APPLICATION && !moved)) {
            return;
        }

        float toX = 0.0f;
        float toY = 0.0f;
        switch (animateSide) {
            case 10:
                // Half the ball size, with integer division done first: a 161 px ball moves 80 px
                // towards the edge it rests on.
                toY = -ballSize / 2;
                break;
            case 11:
                toY = ballSize / 2;
                break;
            case 12:
                toX = -ballSize / 2;
                break;
            case 13:
                toX = ballSize / 2;
                break;
            default:
                return;
        }
        slideAnimation = new TranslateAnimation(0.0f, toX, 0.0f, toY);
        slideAnimation.setDuration(300);
        // fillAfter keeps the ball drawn half off-screen after the 300 ms animation; only
        // clearAnimation, called by show and on touch down, undoes it.
        slideAnimation.setFillAfter(true);

        this.ballImage.startAnimation(slideAnimation);
    }
}
