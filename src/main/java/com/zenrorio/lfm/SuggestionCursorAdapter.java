/*
 * Turns rows from a content provider cursor into dropdown items, each showing an icon, the
 * suggestion text with the typed query bolded, and optional delete and refine buttons.
 * CursorAdapter's filter calls runQueryOnBackgroundThread with the constraint. Each row is
 * inflated in newView and filled in bindView from the source_type, suggest_text_1 and
 * suggest_intent_query columns. Button taps pass the row's query string to the optional listener.
 * The highlight follows whatever setCurrentQuery last stored, so it should be set before rows
 * bind. Each new dropdown parent also gets a touch listener that hides the soft keyboard.
 */
package com.zenrorio.lfm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import java.lang.ref.WeakReference;

public class SuggestionCursorAdapter extends CursorAdapter {

    public interface OnSuggestionInteractionListener {
        void onRefineSuggestion(String suggestion);
        void onDeleteRecent(String query);
    }

    private final LayoutInflater inflater;
    private final Context queryContext;
    /**
     * Starts empty and is never null. An empty value turns off highlighting in
     * buildHighlightedText.
     */
    private String currentQuery = "";
    /**
     * Weak, so the adapter does not hold a detached dropdown in memory. It is used only to tell
     * when newView receives a different parent.
     */
    @Nullable private WeakReference<ViewGroup> dropdownParentRef = null;
    /**
     * May be null. In that case taps on delete or refine only record a diagnostic tap.
     */
    @Nullable private final OnSuggestionInteractionListener listener;

    public SuggestionCursorAdapter(Context context, @Nullable OnSuggestionInteractionListener listener) {
        // Starts with no cursor and flags 0, so there is no auto-requery and no content observer.
        // Cursors come from the filter.
        super(context, null, 0);
        this.queryContext = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachHideImeOnTouch(@NonNull final ViewGroup parent, @NonNull final Context context) {
        try {
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    try {
                        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            IBinder token = null;
                            if (context instanceof Activity) {
                                Activity a = (Activity) context;
                                Window w = a.getWindow();
                                if (w != null) {
                                    View dv = w.getDecorView();
                                    if (dv != null) {
                                        token = dv.getWindowToken();
                                    }
                                }
                            }
                            if (token == null) {
                                token = v.getWindowToken();
                            }
                            if (token != null) {
                                InputMethodManager imm =
                                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(token, 0);
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Logger.printStackTrace(e2);
                    }
                    // Returning false leaves the touch unconsumed, so the dropdown still gets the
                    // event for its own handling.
                    return false;
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @NonNull
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        if (parent != null) {
            try {
                WeakReference<ViewGroup> wr = dropdownParentRef;
                ViewGroup cached = (wr == null) ? null : wr.get();
                // Compares by identity, so each distinct parent gets a listener once rather than
                // on every inflation. A reference that has been cleared also reads as a mismatch,
                // which attaches the listener again.
                if (cached != parent) {
                    this.dropdownParentRef = new WeakReference<>(parent);
                    attachHideImeOnTouch(parent, context);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        View v = inflater.inflate(R.layout.sqmimeruaqilwatchingcurrently, parent, false);
        try {
            View delete = v.findViewById(R.id.becomeportuguesevancouverwiwitan);
            if (delete != null) {
                // Accessibility labels are set only at inflation. bindView never changes them, so
                // every row shares them.
                delete.setContentDescription(StringResolver.get(context, R.string.ImmigrantsHalimunsalakMeaning));
            }
            View refine = v.findViewById(R.id.pestilencelanguagesfertile);
            if (refine != null) {
                refine.setContentDescription(StringResolver.get(context, R.string.GlobeSouthamptonAttitudesMostly));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ImageView icon = view.findViewById(R.id.recognisablethanksmaterial);
            TextView text = view.findViewById(R.id.affluentgovernoranne);
            ImageView deleteBtn = view.findViewById(R.id.becomeportuguesevancouverwiwitan);
            ImageView refineBtn = view.findViewById(R.id.pestilencelanguagesfertile);

            int sourceType = readSourceType(cursor);
            String suggestionText = readSuggestionText(cursor);
            String suggestionQuery = readSuggestionQuery(cursor, suggestionText);

            // Icon and tint depend only on the source type; a cursor without that column reads as
            // type 1.
            icon.setImageResource(pickIconForSource(sourceType));
            icon.setColorFilter(resolveIconTintForSource(context, sourceType));

            text.setText(buildHighlightedText(suggestionText, currentQuery));

            // Only source types 1 and 3 show delete. Because a missing source_type column reads as
            // 1, rows from such a cursor are deletable.
            if (sourceType == 1 || sourceType == 3) {
                deleteBtn.setVisibility(View.VISIBLE);
                // The lambda captures this row's query. Row views are recycled, so the listener is
                // replaced on every bind and cleared in the else branch, which keeps a reused view
                // from sending a stale query.
                deleteBtn.setOnClickListener(v -> {
                    Diagnostics.tap("SearchSuggestions", "delete-recent");
                    if (listener != null) {
                        listener.onDeleteRecent(suggestionQuery);
                    }
                });
            } else {
                deleteBtn.setVisibility(View.GONE);
                deleteBtn.setOnClickListener(null);
            }

            // Every type except 0 shows refine, including types this class does not otherwise
            // name.
            if (sourceType != 0) {
                refineBtn.setVisibility(View.VISIBLE);
                refineBtn.setOnClickListener(v -> {
                    Diagnostics.tap("SearchSuggestions", "refine");
                    if (listener != null) {
                        listener.onRefineSuggestion(suggestionQuery);
                    }
                });
            } else {
                refineBtn.setVisibility(View.GONE);
                refineBtn.setOnClickListener(null);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private int readSourceType(@NonNull Cursor cursor) {
        int sourceTypeIndex = cursor.getColumnIndex("source_type");
        // Rows without a source type column are treated as type 1
        return sourceTypeIndex >= 0
                ? cursor.getInt(sourceTypeIndex)
                : 1;
    }

    @NonNull
    private String readSuggestionText(@NonNull Cursor cursor) {
        int textIndex = cursor.getColumnIndex("suggest_text_1");
        if (textIndex < 0) {
            return "";
        }
        String value = cursor.getString(textIndex);
        return value != null ? value : "";
    }

    @NonNull
    private String readSuggestionQuery(@NonNull Cursor cursor, @NonNull String fallbackText) {
        // A null or empty intent query falls back to the display text, so the listener and
        // convertToString always receive a non-null string.
        int queryIndex = cursor.getColumnIndex("suggest_intent_query");
        if (queryIndex >= 0) {
            String value = cursor.getString(queryIndex);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return fallbackText;
    }

    private int pickIconForSource(int sourceType) {
        if (sourceType == 1) {
            return R.drawable.doibjaanthropologicalminoritywar;
        }
        if (sourceType == 3) {
            return R.drawable.parkscentralareanorwalkclerics;
        }
        if (sourceType == 0) {
            return R.drawable.kawintempleperdanahautesbernard;
        }
        // Any type other than 1, 3 or 0 uses this fallback drawable.
        return R.drawable.seathasilhighestpointreflected;
    }

    private int resolveIconTintForSource(@NonNull Context context, int sourceType) {
        // Type 0 uses the themed primary color when ThemeEngine has one, otherwise the primary
        // color resource. All other types share the secondary text color.
        if (sourceType == 0) {
            return ThemeEngine.colorOrFallback(
                    ColorSlot.PRIMARY,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));
        }
        return ContextCompat.getColor(context, R.color.myTextSecondaryColor);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Returns the intent query for the row, or the display text when the query is absent. A
        // null cursor or any error gives an empty string.
        if (cursor == null) {
            return "";
        }
        try {
            String fallback = readSuggestionText(cursor);
            return readSuggestionQuery(cursor, fallback);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    public void setCurrentQuery(@Nullable String query) {
        this.currentQuery = query == null ? "" : query;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        try {
            // A null constraint becomes an empty argument. A missing context or any exception
            // returns a null cursor instead of throwing on the filter's background thread.
            if (queryContext == null) {
                return null;
            }
            String queryText = constraint == null ? "" : constraint.toString();
            Uri uri = Uri.parse("content://" + TangerangComparativeRefersGeographicalMountains.AUTHORITY + "/search_suggest_query");
            // The constraint is the only selection argument. Projection and sort order are left to
            // the provider.
            return queryContext.getContentResolver().query(uri, null, " ?", new String[]{queryText}, null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    @NonNull
    private CharSequence buildHighlightedText(@NonNull String suggestion, @NonNull String currentQuery) {
        if (suggestion.isEmpty()) {
            return "";
        }
        if (currentQuery.isEmpty()) {
            return suggestion;
        }
        // Both sides are compared character by character, ignoring case, on the original strings so
        // offsets stay valid. Only the first occurrence is bolded. Example: "Blue Moon" with query
        // "moon" gives idx 5, end 9, and "Moon" is bolded.
        int queryLength = currentQuery.length();
        int idx = -1;
        // The bound stops before the query would run past the end, so a query longer than the
        // suggestion never matches. For example, "Moo" with query "moon" gives 0 + 4 > 3, the loop
        // never runs, and the plain text is returned.
        for (int i = 0; i + queryLength <= suggestion.length(); i++) {
            if (suggestion.regionMatches(true, i, currentQuery, 0, queryLength)) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            return suggestion;
        }
        int end = idx + queryLength;
        SpannableString span = new SpannableString(suggestion);
        span.setSpan(new StyleSpan(Typeface.BOLD), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

}
