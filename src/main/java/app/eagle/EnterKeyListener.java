package app.eagle;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener {
    final ChatFragment fragment;
    final View rootView;

    EnterKeyListener(ChatFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // As in MyMultilineEditText, Enter sends only when enterKeySends is set. Then both down and
        // up are consumed and only the up event sends, so one press sends once.
        if (keyCode == KeyEvent.KEYCODE_ENTER && fragment.session.enterKeySends) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                View send = rootView.findViewById(R.id.button_send);
                if (send.isEnabled()) {
                    send.performClick();
                }
            }
            return true;
        }
        return false;
    }
}
