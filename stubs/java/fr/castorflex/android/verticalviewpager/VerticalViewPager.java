/*
 * Stand-in for castorflex's VerticalViewPager (com.github.castorflex.verticalviewpager:library is served
 * only against the old support library, whose PagerAdapter and OnPageChangeListener the app's androidx
 * callers don't fit): androidx's ViewPager turned on its side. Pages are laid out top to bottom, touch
 * drags go up and down, and D-pad up/down move focus or page.
 */
package fr.castorflex.android.verticalviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The horizontal pager's offset is undone and the page is moved down by its position.
        setPageTransformer(false, (page, position) -> {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(position * page.getHeight());
        });
    }

    /** Up and down drags become the left and right drags that the horizontal pager reads. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Moves focus to the next view above or below inside the pager; where there is none, pages up or down.
     */
    @Override
    public boolean arrowScroll(int direction) {
        if (direction != FOCUS_UP && direction != FOCUS_DOWN) {
            return super.arrowScroll(direction);
        }
        View currentFocused = findFocus();
        View nextFocused = currentFocused == null ? null
                : FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            return nextFocused.requestFocus();
        }
        int item = getCurrentItem() + (direction == FOCUS_UP ? -1 : 1);
        if (getAdapter() == null || item < 0 || item >= getAdapter().getCount()) {
            return false;
        }
        setCurrentItem(item, true);
        return true;
    }
}
