package com.valranex.touch;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps one TouchArea per pointer that is down, updated from every MotionEvent. A lifted pointer
 * keeps its area, with enabled off and no position (-1, -1), until the next event, so a control
 * can see it go.
 */
public class TouchController {
    public final ArrayList<TouchArea> areas = new ArrayList<>();

    public static class TouchArea {
        public int x = -1;
        public int y = -1;
        public int id;
        /** The pointer is down. */
        public boolean enabled;
        /** Set by a control that took this touch during the current event. */
        public boolean pressed;
    }

    public TouchController(Context context) {
    }

    public void onTouchEvent(MotionEvent event) {
        // Areas lifted by the previous event have been seen once, so they go.
        for (Iterator<TouchArea> it = areas.iterator(); it.hasNext(); ) {
            TouchArea ta = it.next();
            if (!ta.enabled) {
                it.remove();
            }
            ta.pressed = false;
        }
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture: no earlier pointer is down any more.
                liftAll();
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                place(event, index);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    place(event, i);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                lift(area(event.getPointerId(index)));
                break;
            case MotionEvent.ACTION_CANCEL:
                liftAll();
                break;
            default:
                break;
        }
    }

    private TouchArea area(int id) {
        for (TouchArea ta : areas) {
            if (ta.id == id) {
                return ta;
            }
        }
        TouchArea ta = new TouchArea();
        ta.id = id;
        areas.add(ta);
        return ta;
    }

    private void place(MotionEvent event, int index) {
        TouchArea ta = area(event.getPointerId(index));
        ta.x = (int) event.getX(index);
        ta.y = (int) event.getY(index);
        ta.enabled = true;
    }

    private void lift(TouchArea ta) {
        ta.x = -1;
        ta.y = -1;
        ta.enabled = false;
    }

    private void liftAll() {
        for (TouchArea ta : areas) {
            lift(ta);
        }
    }
}
