/*
 * Adds a clear icon to an AppCompatEditText and keeps it in the right compound-drawable slot. Text
 * changes and focus changes both call updateClearIcon, which shows the icon only while the field
 * is focused and has text. onTouchEvent uses isClearIconShown to decide whether a touch belongs to
 * the icon.
 */
package pl.taltalia.android.utlis.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * EditText with a clear button at its end. The button shows while the field has focus and holds
 * text; a tap on it empties the field.
 */
public class ClearableEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        // Sized as a square one text line high, so it fits the field's line.
        int size = getLineHeight();
        clearIcon.setBounds(0, 0, size, size);
        updateClearIcon();
    }

    // The super constructor sets the text before init has made the icon.
    private void updateClearIcon() {
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = hasFocus() && length() > 0 ? clearIcon : null;
        // Only the right slot changes; the left, top and bottom drawables are passed back as they
        // were.
        setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
    }

    private boolean isClearIconShown() {
        // Compared by identity, so any other right drawable does not count as the icon.
        return clearIcon != null && getCompoundDrawables()[2] == clearIcon;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The icon's area runs from its left edge to the view's right edge.
        if (isClearIconShown()
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            // Every event in the area is consumed, so none reaches the EditText's own touch
            // handling, and only the lift clears the text. With width 400, right padding 16 and an
            // icon 48 wide, touches at x 336 or more hit the icon.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
