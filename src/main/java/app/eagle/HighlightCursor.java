/*
 * A MatrixCursor with the source cursor's columns plus two highlighted-text arrays with one slot
 * per source row, filled by ContactTreeAdapter.
 */
package app.eagle;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.SpannableString;

class HighlightCursor extends MatrixCursor {

    final CharSequence[] givenNameSpans;
    final CharSequence[] userIdSpans;

    public HighlightCursor(Cursor cursor) {

        super(cursor.getColumnNames());

        this.givenNameSpans = new SpannableString[cursor.getCount()];
        this.userIdSpans = new SpannableString[cursor.getCount()];
    }
}
