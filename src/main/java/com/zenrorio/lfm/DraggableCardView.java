/*
 * Lets a card be dragged by reporting finger movement to an OnWindowDragListener; the card does
 * not move itself. A press records the raw screen position in onInterceptTouchEvent or
 * onTouchEvent. Once either method sees movement past the touch slop, it sets isDragging and calls
 * onDragStart. From then on, onTouchEvent forwards the total offset from the press through onDrag
 * and finishes with onDragEnd or onDragCancel. startDragDirectly enters the same dragging state
 * without a press, and passthrough mode makes the card ignore touches entirely.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.cardview.widget.CardView;

/**
 * 能拦截触摸事件并处理拖动的 CardView
 * 用于让浮动窗口优先处理拖动手势，避免被内部子视图抢走
 *
 * 要点：
 * 1. 在 ACTION_DOWN 时立即调用 requestDisallowInterceptTouchEvent(true)
 *    阻止父视图拦截后续事件
 * 2. 当在 onTouchEvent 中检测到拖动后，向父类的 onTouchEvent 发送 ACTION_CANCEL
 *    取消其已开始的按下处理
 */
public class DraggableCardView extends CardView {

    private OnWindowDragListener dragListener;
    /**
     * Raw screen coordinates of the press, so the offsets stay correct even while the listener
     * moves the window under the finger.
     */
    private float startX, startY;
    /**
     * Shared by both touch paths and startDragDirectly, and it stops onDragStart from firing twice
     * in one gesture.
     */
    private boolean isDragging = false;
    /**
     * Distance in pixels, scaled for the display, that a finger must move on either axis before a
     * press counts as a drag.
     */
    private int touchSlop;

    public DraggableCardView(Context context) {
        super(context);
        init(context);
    }

    public DraggableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraggableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
    }

    /**
     * 是否让触摸事件穿透（放行给下层视图）。
     * 默认 false（正常工作：拦截、消费、拖动）。
     * 设为 true 时，dispatchTouchEvent 直接返回 false，
     * 事件会像卡片不存在一样继续传递到下层同位置的视图。
     */
    private boolean touchPassthrough = false;

    public void setTouchPassthrough(boolean passthrough) {
        this.touchPassthrough = passthrough;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 穿透模式：完全不干预事件分发，让下层视图收到事件
        if (touchPassthrough) {
            // Returning false tells the parent that this view did not handle the event, so after
            // an ACTION_DOWN it gets none of that gesture.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                isDragging = false;
                // 立即阻止父视图拦截后续事件
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - startX;
                float deltaY = event.getRawY() - startY;

                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    isDragging = true;
                    // 拦截事件，阻止子视图继续处理
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragListener != null) {
                        dragListener.onDragStart(startX, startY);
                    }
                    // Returning true makes the framework send ACTION_CANCEL to the touched child
                    // and route the rest of the gesture to onTouchEvent, where isDragging is
                    // already set so onDragStart is not repeated.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                isDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Lets CardView start its own press handling, while the true return keeps the
                // gesture coming here even if CardView would not consume it.
                super.onTouchEvent(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - startX;
                float deltaY = event.getRawY() - startY;

                if (!isDragging && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                    isDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragListener != null) {
                        dragListener.onDragStart(startX, startY);
                    }
                    // 向父类的 onTouchEvent 发送 ACTION_CANCEL
                    // 取消其已开始的按下处理
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    // Only reached on the first move past the slop inside onTouchEvent; drags
                    // started by interception or by startDragDirectly already have isDragging set
                    // and skip this cancel.
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (isDragging) {
                    if (dragListener != null) {
                        // Offsets are totals from the press, not per-event steps: a press at (100,
                        // 200) that moves to (130, 190) reports (30, -10).
                        dragListener.onDrag(deltaX, deltaY);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    if (dragListener != null) {
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            dragListener.onDragCancel();
                        } else {
                            // Sends the final offset before onDragEnd, so the distance moved
                            // between the last move event and the lift is not lost.
                            dragListener.onDrag(event.getRawX() - startX, event.getRawY() - startY);
                            dragListener.onDragEnd();
                        }
                    }
                    return true;
                }
                break;
        }
        // Other actions that arrive during a drag, such as extra pointers, are consumed here
        // without reaching CardView.
        return isDragging ? true : super.onTouchEvent(event);
    }

    public void setOnWindowDragListener(OnWindowDragListener listener) {
        this.dragListener = listener;
    }

    /**
     * 从外部直接启动拖动。
     * 不等待 ACTION_DOWN，直接设置状态为拖动中。
     *
     * @param x 按下时的 rawX
     * @param y 按下时的 rawY
     */
    public void startDragDirectly(float x, float y) {
        startX = x;
        startY = y;
        // Later moves that reach onTouchEvent skip the slop check and go straight to onDrag, with
        // offsets measured from (x, y).
        isDragging = true;
        // 阻止父视图拦截后续事件
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragListener != null) {
            dragListener.onDragStart(startX, startY);
        }
    }

    public interface OnWindowDragListener {
        void onDragStart(float startX, float startY);
        void onDrag(float deltaX, float deltaY);
        void onDragEnd();
        default void onDragCancel() {}
    }
}
