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

    public ButtonClickListener(MainActivity activity, int handlerId) {
        this.handlerId = handlerId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Dispatches to the MainActivity handler selected by handlerId.
        switch (this.handlerId) {
            case 0:
                MainActivity.onPairClick(this.activity, view);
                break;
            case 1:
                MainActivity.onPlayerToggleClick(this.activity, view);
                break;
            case 2:
                MainActivity.onSyncClick(this.activity, view);
                break;
            case 3:
                MainActivity.onOpenTivimateClick(this.activity, view);
                break;
            case 4:
                MainActivity.onOpenVlcClick(this.activity, view);
                break;
            // Any handlerId outside 0 to 4, including a negative one, reaches onOverlayPermClick
            // instead of throwing.
            default:
                MainActivity.onOverlayPermClick(this.activity, view);
                break;
        }
    }
}
