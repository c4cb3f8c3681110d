/*
 * Builds the views and theme colors for the stats screens and keeps placeholder cells pulsing
 * until real data arrives. row() assembles a list row whose pieces are kept in a Row. holdRow()
 * and hold() fill those pieces with rounded skeleton blocks that one shared animator pulses, and
 * bind() and reveal() later put the real text in and fade the blocks out. FlowRow wraps chips onto
 * lines. Colors are resolved once in the constructor and read by every builder; the list of
 * pulsing drawables is the only mutable state, and release() empties it and stops the animator.
 */
package com.zenrorio.lfm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * The row/view factory and theme colors shared by the Stats screens: list
 * rows, FlowRow chip layouts, skeleton placeholders that pulse until their
 * data is revealed, and text fitting. Keeps no state beyond the pulsing
 * placeholder drawables, which release() drains.
 */
final class StatsRenderer {

	/**
	 * One list row, kept in pieces so a ghost/real item can fill its cells later
	 * without rebuilding the row.
	 */
	static final class Row {

		/**
		 * The horizontal LinearLayout built by row(); every field is final, so a Row always refers
		 * to the same views across ghost and real binds.
		 */
		final LinearLayout root;
		final TextView rank;
		final ImageView thumb;
		final TextView title;
		final TextView artist;
		final TextView trailing;
		/**
		 * Starts GONE and empty; nothing in this class fills it.
		 */
		final FrameLayout slot;

		Row(LinearLayout root, TextView rank, ImageView thumb, TextView title, TextView artist, TextView trailing, FrameLayout slot) {
			this.root = root;
			this.rank = rank;
			this.thumb = thumb;
			this.title = title;
			this.artist = artist;
			this.trailing = trailing;
			this.slot = slot;
		}
	}

	/**
	 * Chips wrap onto new lines instead of overflowing or shrinking. With
	 * {@code centered}, each line's chips are centered as a group.
	 */
	static final class FlowRow extends ViewGroup {

		/**
		 * Gaps are raw pixels, used as given with no dp conversion: hGap between chips on a line,
		 * vGap between lines.
		 */
		private final int hGap;
		private final int vGap;
		private final boolean centered;

		/**
		 * No gaps and lines packed against the start edge.
		 */
		FlowRow(Context context) {
			this(context, 0, 0, false);
		}

		FlowRow(Context context, int hGap, int vGap, boolean centered) {
			super(context);
			this.hGap = hGap;
			this.vGap = vGap;
			this.centered = centered;
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
			boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
			int y = getPaddingTop();
			int childCount = getChildCount();
			int childIndex = 0;
			// Each outer pass gathers one line of visible children, then lays them out; GONE
			// children are skipped in both passes but still advance the index.
			while (childIndex < childCount) {
				int lineWidth = 0;
				int lineHeight = 0;
				int lineStart = childIndex;
				while (childIndex < childCount) {
					View child = getChildAt(childIndex);
					if (child.getVisibility() == View.GONE) {
						childIndex++;
						continue;
					}
					int childWidth = child.getMeasuredWidth();
					// A break happens only when the line already holds a child, so a chip wider
					// than the whole row still gets a line of its own instead of looping forever.
					if (lineWidth > 0 && lineWidth + hGap + childWidth > availableWidth) {
						break;
					}
					lineWidth += (lineWidth > 0 ? hGap : 0) + childWidth;
					lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
					childIndex++;
				}
				// Centering splits the leftover width evenly: with 300 px available and a 200 px
				// line the indent is 50; an overwide line gets 0 rather than a negative indent.
				int lineIndent = centered
						? Math.max(0, (availableWidth - lineWidth) / 2)
						: 0;
				// Running offset from the line's start edge; in RTL it is measured from the right,
				// so with 300 px available, indent 50 and a first child 80 wide, childLeft is 300
				// - 50 - 0 - 80 = 170 and the chip ends at 250.
				int checkFlipped = 0;
				for (int i = lineStart; i < childIndex; i++) {
					View child = getChildAt(i);
					if (child.getVisibility() == View.GONE) {
						continue;
					}
					int childWidth = child.getMeasuredWidth();
					int childHeight = child.getMeasuredHeight();
					int childLeft = rtl
							? getPaddingLeft() + (availableWidth - lineIndent) - checkFlipped - childWidth
							: getPaddingLeft() + lineIndent + checkFlipped;
					// Shorter chips are centered vertically within the tallest chip on their line.
					int childTop = y + (lineHeight - childHeight) / 2;
					child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
					checkFlipped += childWidth + hGap;
				}
				y += lineHeight + vGap;
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// An UNSPECIFIED width means no limit, so every chip lands on one line.
			int usableWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
					? Integer.MAX_VALUE
					: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			int y = 0;
			int lineWidth = 0;
			int scroll = 0;
			int lineHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == View.GONE) {
					continue;
				}
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// Children may use at most the usable width, or any width when it is unbounded;
				// getChildMeasureSpec then applies each child's own width parameter against that.
				int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0,
						usableWidth == Integer.MAX_VALUE ? 0 : usableWidth),
						usableWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
				int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
						getPaddingTop() + getPaddingBottom(), params.height);
				int widthSpec = getChildMeasureSpec(childWidthSpec, 0, params.width);
				child.measure(widthSpec, childHeightSpec);
				int childWidth = child.getMeasuredWidth();
				// Same break test as onLayout, so the lines counted here match the lines laid out
				// there when the final width equals the measured one.
				if (lineWidth > 0 && lineWidth + hGap + childWidth > usableWidth) {
					y += lineHeight + vGap;
					lineWidth = 0;
					lineHeight = 0;
				}
				lineWidth += (lineWidth > 0 ? hGap : 0) + childWidth;
				// Tracks the widest line, which becomes the wrap-content width.
				scroll = Math.max(scroll, lineWidth);
				lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			}
			// Height is each line's tallest chip plus vGap between lines (added only on a break),
			// plus vertical padding.
			y += lineHeight + getPaddingTop() + getPaddingBottom();
			int horizontalPad = getPaddingLeft() + getPaddingRight();
			// An EXACTLY width is kept as is; otherwise the widest line plus padding is used, and
			// resolveSize caps it for AT_MOST.
			int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
					? MeasureSpec.getSize(widthMeasureSpec)
					: scroll + horizontalPad;
			setMeasuredDimension(resolveSize(width, widthMeasureSpec),
					resolveSize(y, heightMeasureSpec));
		}
	}

	/**
	 * A pluralized count: the singular format for 1, the plural one otherwise.
	 */
	static String count(Context context, int n, int singleRes, int pluralRes) {
		// Only exactly 1 takes the singular format; 0 and negatives use the plural one.
		return String.format(StringResolver.get(context, n == 1 ? singleRes : pluralRes), n);
	}

	/**
	 * Reports the view as not clickable to accessibility services and drops its
	 * click action.
	 */
	static void hideClickFromAccessibility(View view) {
		// Replaces any accessibility delegate already set on the view.
		androidx.core.view.ViewCompat.setAccessibilityDelegate(view, new androidx.core.view.AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View v, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(v, info);
				info.setClickable(false);
				info.removeAction(androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
			}
		});
	}

	/**
	 * Rounds the later of the two times down to a multiple of 60 and steps one
	 * back. Returns -1 unless that still lies after the earlier time.
	 */
	static long lastHourEndBetween(long min, long max) {
		long lower = Math.min(min, max);
		long upper = Math.max(min, max);
		// Example: for 250 and 100, 250 rounds down to 240 and steps back to 239, which is after
		// 100, so 239 is returned; for 250 and 245 the result 239 is not after 245, so -1.
		// Argument order does not matter.
		long lastHour = upper / 60L * 60L - 1;
		return lastHour > lower ? lastHour : -1L;
	}

	static String number(long n) {
		// Uses the default locale, so digits follow the device's number format.
		return String.format(Locale.getDefault(), "%d", n);
	}

	/**
	 * The play count as a pluralized phrase.
	 */
	static String plays(Context context, int n) {
		return count(context, n, R.string.IncludedBeyondPaleogeographicMadaJagatkarta, R.string.KingsSomewhatMappingDoijournalponeSurvived);
	}

	/**
	 * Sets a background without letting it replace the view's padding.
	 */
	static void setBackgroundKeepingPadding(View view, Drawable background) {
		// setBackground can replace the padding with the drawable's own, and the InsetDrawable
		// from hold() reports padding, so the four values are saved first and put back after.
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackground(background);
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * Consumes taps so they don't reach the views below, without offering a
	 * click action to accessibility services.
	 */
	static void swallowTapsQuietly(View view) {
		// Clickable so the view consumes the touch; not focusable so keyboard focus passes it by.
		view.setClickable(true);
		view.setFocusable(false);
		hideClickFromAccessibility(view);
	}

	/**
	 * One animator shared by every pulsing skeleton.
	 */
	private ValueAnimator pulse;
	/**
	 * The skeleton fills currently pulsing.
	 */
	private final java.util.ArrayList<Drawable> pulsing = new java.util.ArrayList<>();
	/**
	 * All color fields below are resolved once here and never change, so a theme or night-mode
	 * change needs a new renderer.
	 */
	final Context ctx;
	private final float density;
	/**
	 * True when the configuration's UI mode is night; it picks the alpha and blend amounts below.
	 */
	final boolean night;
	final int surface;
	final int onSurface;
	final int muted;
	final int card;
	final int accent;
	final int accentSoft;
	final int accentText;
	final int skeleton;
	final int headerStart;
	final int headerEnd;
	final int onHeader;
	final int tabSelected;
	final int danger;
	private final android.text.TextPaint fitPaint = new android.text.TextPaint();

	StatsRenderer(Context ctx) {
		this.ctx = ctx;
		density = ctx.getResources().getDisplayMetrics().density;
		night = (ctx.getResources().getConfiguration().uiMode
				& android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
				android.content.res.Configuration.UI_MODE_NIGHT_YES;
		// Each ThemeEngine slot falls back to the given color when the theme supplies none.
		surface = ThemeEngine.colorOrFallback(
				ColorSlot.SURFACE,
				ContextCompat.getColor(ctx, R.color.mySurfaceColor));
		onSurface = ThemeEngine.colorOrFallback(
				ColorSlot.ON_SURFACE,
				ContextCompat.getColor(ctx, R.color.myTextPrimaryColor));
		// Secondary text color: 62% of the way from the surface to the on-surface color.
		muted = ColorUtils.blendARGB(surface, onSurface, 0.62f);
		card = ThemeEngine.colorOrFallback(
				ColorSlot.CHIP_PRESET_BG,
				ColorUtils.blendARGB(surface, onSurface, 0.06f));
		accent = ThemeEngine.colorOrFallback(
				ColorSlot.PRIMARY_ON_SURFACE,
				ContextCompat.getColor(ctx, R.color.myPrimaryColor));
		// Alpha 46 of 255 at night and 31 by day over the accent color.
		accentSoft = ColorUtils.setAlphaComponent(accent, night ? 46 : 31);
		accentText = ThemeEngine.colorOrFallback(
				ColorSlot.CHIP_PRESET_FG, accent);
		// The skeleton sits a clear step above the plain card in either theme.
		skeleton = ColorUtils.blendARGB(card, onSurface, night ? .10f : .07f);
		// Both header colors fall back to this same primary color, so they differ only when the
		// theme sets those slots.
		int star = ContextCompat.getColor(ctx, R.color.myPrimaryColor);
		headerStart = ThemeEngine.colorOrFallback(
				ColorSlot.STATS_HEADER_START, star);
		headerEnd = ThemeEngine.colorOrFallback(
				ColorSlot.STATS_HEADER_END, star);
		onHeader = ThemeEngine.colorOrFallback(
				ColorSlot.STATS_ON_HEADER, 0xffffffff);
		tabSelected = ThemeEngine.colorOrFallback(
				ColorSlot.STATS_TAB_SELECTED, surface);
		danger = ContextCompat.getColor(ctx, R.color.chip_destructive);
	}

	private void startPulse() {
		// Safe to call on every hold(): a running animator is reused, and with animations turned
		// off in system settings no animator is made and the blocks keep their current alpha.
		if (pulse != null || !ValueAnimator.areAnimatorsEnabled()) return;
		pulse = ValueAnimator.ofFloat(0f, 1f);
		pulse.setDuration(1300);
		pulse.setRepeatCount(ValueAnimator.INFINITE);
		pulse.setRepeatMode(ValueAnimator.REVERSE);
		pulse.setInterpolator(new LinearInterpolator());
		pulse.addUpdateListener(a -> {
			// Nothing left to pulse: the animator stops itself.
			if (pulsing.isEmpty()) {
				stopPulse();
				return;
			}
			// Alpha swings between 0.55 and 1.0 of full: value 0 gives round(140.25) = 140, value
			// 1 gives 255; REVERSE mode sweeps back and forth, 1.3 s each way.
			int alpha = Math.round(((float) a.getAnimatedValue() * 0.45f + 0.55f) * 255f);
			for (Drawable drawable : pulsing) drawable.setAlpha(alpha);
		});
		pulse.start();
	}

	private void stopPulse() {
		// The field is cleared first so a later startPulse() builds a fresh animator; listeners
		// are removed before cancel so no further frame touches the drawables.
		ValueAnimator running = pulse;
		pulse = null;
		if (running != null) {
			running.removeAllUpdateListeners();
			running.cancel();
		}
	}

	void bind(Row row, StatsSnapshot.Row data, int rank, boolean trailingIsAgo, long now, boolean animate) {
		// A rank of 0 or less hides the rank cell instead of showing a number.
		row.rank.setVisibility(rank > 0 ? View.VISIBLE : View.GONE);
		if (rank > 0) reveal(row.rank, number(rank), muted, animate);
		reveal(row.title, data.song, onSurface, animate);
		// An empty artist is hidden but still revealed, so its skeleton is cleared as well.
		row.artist.setVisibility(!data.artist.isEmpty() ? View.VISIBLE : View.GONE);
		reveal(row.artist, data.artist, muted, animate);
		reveal(row.trailing, trailing(data, trailingIsAgo, now), muted, animate);
		loadThumb(row.thumb, data.videoId);
	}

	/**
	 * Only the five content cells fade; the row root and the slot keep full opacity.
	 */
	void dim(Row row, boolean faded) {
		float alpha = faded ? .65f : 1f;
		row.rank.setAlpha(alpha);
		row.thumb.setAlpha(alpha);
		row.title.setAlpha(alpha);
		row.artist.setAlpha(alpha);
		row.trailing.setAlpha(alpha);
	}

	/**
	 * Rounds to whole pixels: 16 dp at density 2.75 is 44 px.
	 */
	int dp(float value) {
		return Math.round(value * density);
	}

	String duration(long ms) {
		// Negative input counts as 0 and division truncates, so 59,999 ms is 0 minutes and 90
		// minutes formats with hours 1 and minutes 30.
		long minutes = Math.max(0, ms) / 60_000;
		if (minutes >= 60) {
			return String.format(StringResolver.get(ctx, R.string.BorobudurTekThan),
					minutes / 60, minutes % 60);
		}
		return String.format(StringResolver.get(ctx, R.string.PoaceaeCilegonDerivedSheikLater), minutes);
	}

	String durationSpoken(long ms) {
		long minutes = Math.max(0, ms) / 60_000;
		// The minute phrase is always built; for exactly 60 minutes it is the plural form with 0.
		String rest = count(ctx, (int) (minutes % 60), R.string.RootJosephSilveryEncouraged, R.string.TheseTimExtinct);
		if (minutes < 60) {
			return rest;
		}
		// Hours are capped at Integer.MAX_VALUE before the int cast that count() needs.
		return String.format(StringResolver.get(ctx, R.string.HdiSpurredWithinLimited),
				count(ctx, (int) Math.min(Integer.MAX_VALUE, minutes / 60), R.string.KuwadoSustainHurgronjeTime, R.string.BangladeshAdvancesAgo),
				rest);
	}

	/**
	 * Shrinks the text size in 2sp steps from maxSp toward minSp until the text
	 * fits the given width, then applies that size.
	 */
	void fitText(TextView title, CharSequence text, float maxSp, float minSp, int textWidth) {
		// A non-positive width or null text leaves the size untouched.
		if (textWidth <= 0 || text == null) return;
		// Copies the view's paint so the measurement uses its typeface; the reused field avoids an
		// allocation on each bind.
		fitPaint.set(title.getPaint());
		android.util.DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float sp = maxSp;
		// Example with maxSp 20 and minSp 13: sizes 20, 18, 16 and 14 are measured, then the step
		// clamps to 13, which ends the loop and is applied without being measured; if maxSp is not
		// above minSp, maxSp is applied unmeasured.
		while (sp > minSp) {
			fitPaint.setTextSize(android.util.TypedValue.applyDimension(
					android.util.TypedValue.COMPLEX_UNIT_SP, sp, metrics));
			if (fitPaint.measureText(text, 0, text.length()) <= textWidth) break;
			sp = Math.max(minSp, sp - 2f);
		}
		float current = title.getTextSize();
		float fittedPx = android.util.TypedValue.applyDimension(
				android.util.TypedValue.COMPLEX_UNIT_SP, sp, metrics);
		// Resetting the same value still requests a layout; the guard keeps steady
		// rebinds off it.
		if (Math.abs(current - fittedPx) > 0.5f) {
			title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
		}
	}

	/**
	 * Shows a pulsing placeholder block sized by the given measuring text, with
	 * the text itself made invisible.
	 */
	void hold(TextView text, String measure, int fill) {
		// A new drawable on each call; reveal() relies on this identity to tell its own skeleton
		// from a newer one.
		GradientDrawable background = rounded(fill, 6);
		// The block is inset by 12% of the text size top and bottom, so it sits slightly inside
		// the line height.
		int vPad = Math.max(0, Math.round(text.getTextSize() * 0.12f));
		setBackgroundKeepingPadding(text, new android.graphics.drawable.InsetDrawable(background, 0, vPad, 0, vPad));
		// The measuring text gives the block its width while the transparent color hides it.
		text.setText(measure);
		text.setTextColor(android.graphics.Color.TRANSPARENT);
		// Placeholders stay out of the accessibility tree until revealed.
		text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// The inner GradientDrawable is what gets pulsed and what reveal() later removes from the
		// list.
		pulsing.add(background);
		startPulse();
	}

	void holdRow(Row row, int fill) {
		// The fill argument only decides whether the rank cell is held; every block uses the
		// skeleton color.
		row.rank.setVisibility(fill > 0 ? View.VISIBLE : View.GONE);
		if (fill > 0) hold(row.rank, "0", skeleton);
		hold(row.title, "Song title placeholder", skeleton);
		hold(row.artist, "Artist name", skeleton);
		hold(row.trailing, "00 plays", skeleton);
		// The thumb's rounded background from row() is pulsed directly, without an inset wrapper.
		android.graphics.drawable.Drawable thumbFill = row.thumb.getBackground();
		if (thumbFill != null) {
			pulsing.add(thumbFill);
			startPulse();
		}
	}

	void loadThumb(ImageView view, String videoId) {
		// A failed load is logged and never thrown into the bind.
		try {
			// The URL comes from a format resource filled with the video id; the shared tag lets
			// Picasso handle these requests as a group, and fit() plus centerCrop() scales the
			// image to the 44 dp view.
			Picasso.get()
					.load(String.format(StringResolver.get(ctx, R.string.RanIsraelMilletUtcCivilization), videoId))
					.placeholder(rounded(skeleton, 10))
					.error(rounded(skeleton, 10))
					.fit()
					.centerCrop()
					.tag(StringResolver.get(ctx, R.string.IndianizedMajorWritingAnthropologicalGrowthedit))
					.into(view);
		} catch (Exception e) {
			Diagnostics.w("Stats: thumb load failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			Logger.printStackTrace(e);
		}
	}

	/**
	 * Forgets every pulsing placeholder and stops the pulse.
	 */
	void release() {
		// After this, the next hold() starts a fresh animator.
		pulsing.clear();
		stopPulse();
	}

	void reveal(TextView text, CharSequence value, int color, boolean animate) {
		android.graphics.drawable.Drawable fill = text.getBackground();
		// Only a background set by hold() is an InsetDrawable, so this tells a skeleton cell from
		// a plain one.
		boolean masked = fill instanceof android.graphics.drawable.InsetDrawable;
		text.setText(value);
		// Revealed text is exposed to accessibility again.
		text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		if (!masked) {
			text.setTextColor(color);
			return;
		}
		// Removing the inner drawable stops the pulse from overwriting the fade's alpha; the
		// animator stops itself once the list is empty.
		pulsing.remove(((android.graphics.drawable.InsetDrawable) fill).getDrawable());
		if (animate && ValueAnimator.areAnimatorsEnabled()) {
			// The fade starts from the block's current pulse alpha: with 200 and t = 0.5 the block
			// is at 100 while the text is at half its color's alpha.
			int alpha = fill.getAlpha();
			ValueAnimator fade = ValueAnimator.ofFloat(0f, 1f);
			fade.setDuration(260);
			fade.addUpdateListener(a -> {
				// If a newer hold() replaced the background mid-fade, this fade leaves the view
				// alone.
				if (text.getBackground() != fill) return;
				float t = (float) a.getAnimatedValue();
				fill.setAlpha(Math.round(alpha * (1f - t)));
				text.setTextColor(ColorUtils.setAlphaComponent(color, Math.round(android.graphics.Color.alpha(color) * t)));
			});
			fade.addListener(new android.animation.AnimatorListenerAdapter() {
				// Only clear what THIS reveal set — a newer skeleton (a new
				// background instance) stays put.
				@Override
				public void onAnimationEnd(android.animation.Animator a) {
					if (text.getBackground() == fill) {
						text.setBackground(null);
						text.setTextColor(color);
					}
				}
			});
			fade.start();
		} else {
			// Without animation the block is dropped at once.
			text.setBackground(null);
			text.setTextColor(color);
		}
	}

	/**
	 * Clips the view to a rounded outline.
	 */
	void roundCorners(View view, float radiusDp) {
		// The radius is rounded to whole pixels; the outline reads the view's size each time it is
		// requested, so it follows resizes.
		float radiusPx = dp(radiusDp);
		view.setOutlineProvider(new android.view.ViewOutlineProvider() {
			@Override
			public void getOutline(View v, android.graphics.Outline outline) {
				outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
			}
		});
		view.setClipToOutline(true);
	}

	/**
	 * A fresh drawable on each call, so pulsing the alpha of one never changes another.
	 */
	GradientDrawable rounded(int color, float radiusDp) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(radiusDp));
		return drawable;
	}

	/**
	 * Builds a list row: rank | thumb | title over artist | trailing text. The
	 * height is a minimum; the row grows to fit its text.
	 */
	Row row() {
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(60));
		row.setPadding(dp(16), dp(7), dp(16), dp(7));
		TextView rankView = text(14, muted, true);
		rankView.setGravity(Gravity.CENTER);
		rankView.setMinWidth(dp(22));
		LinearLayout.LayoutParams rankParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rankParams.setMarginEnd(dp(10));
		row.addView(rankView, rankParams);

		ImageView thumb = new ImageView(ctx);
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Decorative: hidden from accessibility.
		thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		roundCorners(thumb, 10);
		// The skeleton-colored background shows until Picasso places an image, and holdRow()
		// pulses this same drawable.
		thumb.setBackground(rounded(skeleton, 10));
		row.addView(thumb, new LinearLayout.LayoutParams(dp(44), dp(44)));

		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		textsParams.setMarginStart(dp(12));
		textsParams.setMarginEnd(dp(10));
		row.addView(texts, textsParams);

		TextView title = text(15, onSurface, false);
		title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		texts.addView(title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView artist = text(12.5f, muted, false);
		LinearLayout.LayoutParams artistLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		artistLp.topMargin = dp(4);
		texts.addView(artist, artistLp);

		// An extra slot, hidden and empty until something is placed in it.
		FrameLayout slot = new FrameLayout(ctx);
		slot.setVisibility(View.GONE);
		row.addView(slot);

		// At large font scales the trailing text drops under the artist line;
		// otherwise it sits at the row's end with a capped width.
		TextView trailing = text(13, muted, false);
		// 1.3 is the font-scale threshold where the trailing text moves into the text column.
		if (ctx.getResources().getConfiguration().fontScale >= 1.3f) {
			LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			metaLp.topMargin = dp(2);
			texts.addView(trailing, metaLp);
		} else {
			trailing.setMaxWidth(dp(120));
			row.addView(trailing);
		}
		// Lets a screen reader focus the whole row as one item.
		androidx.core.view.ViewCompat.setScreenReaderFocusable(row, true);
		return new Row(row, rankView, thumb, title, artist, trailing, slot);
	}

	/**
	 * A single-line, end-ellipsized text view, bold when asked.
	 */
	TextView text(float sizeSp, int color, boolean mono) {
		TextView text = new TextView(ctx);
		text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp);
		text.setTextColor(color);
		text.setIncludeFontPadding(false);
		// The mono flag only switches to the default bold typeface.
		if (mono) text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setMaxLines(1);
		text.setEllipsize(TextUtils.TruncateAt.END);
		return text;
	}

	CharSequence trailing(StatsSnapshot.Row row, boolean trailingIsAgo, long now) {
		// Recency is shown with minute granularity relative to now, and an unset last-played time
		// (0 or less) gives empty text; otherwise the play count is shown.
		return trailingIsAgo
				? (row.lastPlayedMs > 0 ? DateUtils.getRelativeTimeSpanString(row.lastPlayedMs, now, DateUtils.MINUTE_IN_MILLIS) : "")
				: plays(ctx, row.plays);
	}
}
