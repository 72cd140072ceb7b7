/*
 * Handles the Enter key in text fields. Only the key-up of Enter acts: it moves focus to the view
 * below, or hides the soft keyboard when there is none. Subclasses can replace the key tests, the
 * action or the focus search through the protected methods.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class DefaultEditorActionListener implements TextView.OnEditorActionListener {

    private static final String LOGTAG = "DefaultEditorActionListener";

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean continueWithAction = false;

        if (!isEnterKey(actionId, event))
        {
            Log.d(LOGTAG, "Not enter key");
            return continueWithAction;
        }

        //Note: catch the down and up action
        continueWithAction = true;

        // By this point the key is Enter, so both its down and up events are reported as handled;
        // only the up event acts.
        if (isEnterAction(actionId, event))
        {
            //Enter ACTION_UP
            Log.d(LOGTAG, "Enter Action");
            handleEnterKey(v);
        }
        else
        {
            Log.d(LOGTAG, "Enter key Down");
        }


        return continueWithAction;
    }

    protected boolean isEnterKey(int actionId, KeyEvent event)
    {
        // event is read only when actionId is IME_NULL, so IME action buttons, which may pass a
        // null event, return false here.
        return (actionId==EditorInfo.IME_NULL &&
                event.getKeyCode()==KeyEvent.KEYCODE_ENTER);
    }

    protected boolean isEnterAction(int actionId, KeyEvent event)
    {
        return isEnterKey(actionId, event) && event.getAction()==KeyEvent.ACTION_UP;
    }

    protected void handleEnterKey(TextView v)
    {
        View nextView=findNextViewToFocus(v);

        if (nextView!=null)
            nextView.requestFocus();
        else {

            //Close the Keyboard
            InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * FOCUS_DOWN searches below v; a null result sends handleEnterKey to hiding the keyboard.
     */
    protected View findNextViewToFocus(TextView v)
    {
        //Find the next view down
        return v.focusSearch(View.FOCUS_DOWN);
    }

}
