package app.eagle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MyMultilineEditText extends android.support.v7.widget.AppCompatEditText {
    public MyMultilineEditText(final Context context) {
        super(context);
    }

    public MyMultilineEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMultilineEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        final InputConnection connection = super.onCreateInputConnection(editorInfo);
        final ChatService appState = ChatService.getInstance(getContext().getApplicationContext());

        if (appState.enterKeySends) {
            // IME_FLAG_NO_ENTER_ACTION is cleared only when enterKeySends is true; otherwise the
            // superclass flags stay. Editing editorInfo after super still applies, because the IME
            // reads it after this returns.
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return connection;
    }
}
