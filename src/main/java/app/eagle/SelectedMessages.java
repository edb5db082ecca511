/*
 * Collects the texts of selected messages and hands them to a new UserListFragment. The first
 * constructor walks the checked positions, gathers non-null contents, and builds a reply text with
 * each line prefixed '<' for type 0 and '>' otherwise, plus a plain forward text. It unchecks each
 * row it processes. The second constructor wraps a single text. showDialog puts both results into
 * the fragment's arguments and swaps it in on the back stack.
 */
package app.eagle;

import al.bts.eagle.database.MessagesTable;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import java.util.ArrayList;

class SelectedMessages {
    final ArrayList checkedTexts;
    final String[] combinedTexts;
    @SuppressWarnings("FieldCanBeLocal")
    final ChatFragment fragment;

    SelectedMessages(ChatFragment fragment, SparseBooleanArray checked) {
        this.fragment = fragment;
        int count = checked.size();
        checkedTexts = new ArrayList(count);
        StringBuilder textsForReply = new StringBuilder();
        StringBuilder textsForForward = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // SparseBooleanArray can keep false entries for rows that were unchecked, so only true
            // values are taken.
            if (checked.valueAt(i)) {
                Cursor message = (Cursor) fragment.messageAdapter
                        .getItem(checked.keyAt(i));
                String value = MessagesTable.INSTANCE.getContent(message);
                if (value != null) {
                    checkedTexts.add(value);
                    textsForReply
                            .append(MessagesTable.INSTANCE.getType(message) == 0 ?
                                    '<' : '>')
                            .append(value).append('\n');
                    textsForForward.append(value).append('\n');
                }
                // Every checked row is unchecked, even one with null content. The single
                // notifyDataSetChanged below then redraws their backgrounds.
                fragment.listView.setItemChecked(checked.keyAt(i), false);
            }
        }
        fragment.messageAdapter.notifyDataSetChanged();
        if (checkedTexts.isEmpty()) {
            Toast.makeText(fragment.getActivity(),
                    R.string.toast_nothing_selected,
                    Toast.LENGTH_SHORT).show();
            // When no selected row had content, a toast is shown and combinedTexts stays null.
            combinedTexts = null;
        } else {
            // Index 0 is the reply text and index 1 the forward text. A single message uses its
            // raw text for both, with no prefix. Otherwise the trailing newline is removed; for
            // example, type 0 "hi" then type 1 "yo" gives "<hi\n>yo" and "hi\nyo".
            combinedTexts = checkedTexts.size() == 1 ?
                    new String[]{(String) checkedTexts.get(0), (String) checkedTexts.get(0)} :
                    new String[]{
                            textsForReply.deleteCharAt(textsForReply.length() - 1).toString(),
                            textsForForward.deleteCharAt(textsForForward.length() - 1).toString()};
        }
    }

    SelectedMessages(ChatFragment fragment, String text) {
        this.fragment = fragment;
        checkedTexts = new ArrayList(1);
        checkedTexts.add(text);
        combinedTexts = new String[]{text, text};
    }

    void showDialog() {
        UserListFragment userListFragment = new UserListFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("checkedTexts", checkedTexts);
        arguments.putStringArray("combinedTexts", combinedTexts);
        userListFragment.setArguments(arguments);
        fragment.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, userListFragment).addToBackStack(null).commit();
    }
}
