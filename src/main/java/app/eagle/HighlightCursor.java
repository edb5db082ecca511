package app.eagle;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.SpannableString;

class HighlightCursor extends MatrixCursor {

    /**
     * Both arrays are SpannableString[] at runtime, so storing another CharSequence type throws
     * ArrayStoreException.
     */
    final CharSequence[] firstColumnSpans;
    final CharSequence[] secondColumnSpans;

    public HighlightCursor(Cursor cursor) {

        super(cursor.getColumnNames());

        this.firstColumnSpans = new SpannableString[cursor.getCount()];
        this.secondColumnSpans = new SpannableString[cursor.getCount()];
    }
}
