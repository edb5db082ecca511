package al.bts.eagle.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import app.eagle.ChatService;
import app.eagle.R;

/**
 * Abstract base class for friend dialogs
 */
public abstract class BaseFriendDialog extends android.support.v4.app.DialogFragment {

    // application-wide state
    ChatService appState;

    ContextThemeWrapper createThemedContext() {
        // contextual menu theme is only applied for API levels 14 to 20
        return Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 14
                ? new ContextThemeWrapper(getActivity(), R.style.ContextualMenuTheme)
                : getActivity();
    }

    /**
     * Run dialog of given type
     *
     * @param action the action
     * @param args   the dialog arguments
     * @param activity used to show the dialog
     */
    public void runAction(int action, Bundle args, android.support.v4.app.FragmentActivity activity) {
        // The tag is the simple class name, so every subclass is shown under its own tag. A lookup
        // by tag, as in FriendActionClickListener, must use this same name.
        args.putInt("action", action);
        setArguments(args);
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    @Override
    public void onAttach(Activity activity) {
        // appState stays null until this callback runs, so it must not be read before the dialog
        // is attached.
        super.onAttach(activity);
        // obtain reference to the application-wide state
        appState = ChatService.getInstance(activity.getApplicationContext());
    }
}
