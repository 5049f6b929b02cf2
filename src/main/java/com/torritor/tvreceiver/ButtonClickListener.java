/*
 * Sends each click to one of MainActivity's static handlers, chosen by an integer fixed when the
 * listener is built. One listener class can therefore serve several buttons, and the activity is
 * passed on to the handler.
 */
package com.torritor.tvreceiver;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int handlerId;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity mainActivity, int i) {
        this.handlerId = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Dispatches to the MainActivity handler selected by handlerId.
        switch (this.handlerId) {
            case 0:
                MainActivity.onFirstButtonClick(this.activity, view);
                break;
            case 1:
                MainActivity.onSecondButtonClick(this.activity, view);
                break;
            case 2:
                MainActivity.onThirdButtonClick(this.activity, view);
                break;
            case 3:
                MainActivity.onFourthButtonClick(this.activity, view);
                break;
            case 4:
                MainActivity.onFifthButtonClick(this.activity, view);
                break;
            // Any handlerId outside 0 to 4, including a negative one, reaches onOtherButtonClick
            // instead of throwing.
            default:
                MainActivity.onOtherButtonClick(this.activity, view);
                break;
        }
    }
}
