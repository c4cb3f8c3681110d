package com.zenrorio.lfm;

/**
 * Custom color slots that themes provide values for.
 */
public enum ColorSlot {

	// ── M3 ROLE SLOTS ──────────────────────────────────────────────────────

	PRIMARY,
	/**
	 * ordinal() and values() follow declaration order, so inserting a slot shifts every later
	 * ordinal. Append new slots at the end if ordinals are stored or used as indexes.
	 */
	ON_PRIMARY,
	SURFACE,
	ON_SURFACE,
	STATUS_BAR,
	NAV_BAR,

	// ── MINI PLAYER ────────────────────────────────────────────────────────

	MINI_PLAYER_BG,
	MINI_PLAYER_BORDER,
	MINI_PLAYER_BANNER_BG,

	// ── MAIN PLAYER SHEET ──────────────────────────────────────────────────

	PLAYER_SURFACE,

	// ── FILE CARD — currently-playing highlight ─────────────────────────────

	CARD_PLAYING_BG,
	CARD_PLAYING_STROKE,

	// ── STATUS CHIP PALETTE ────────────────────────────────────────────────

	CHIP_AUDIO_BG,
	CHIP_AUDIO_DONE_BG,
	CHIP_AUDIO_FG,
	CHIP_AUDIO_GLOW,

	CHIP_VIDEO_BG,
	CHIP_VIDEO_DONE_BG,
	CHIP_VIDEO_FG,
	CHIP_VIDEO_GLOW,

	CHIP_PLAY_BG,
	CHIP_PLAY_FG,
	CHIP_PLAY_GLOW,

	// ── NOW PLAYING ROW ────────────────────────────────────────────────────

	PLAYING_ROW_BG,
	PLAYING_ROW_ACCENT,
	PLAYING_ROW_SHADOW,

	// ── TAB INDICATOR ──────────────────────────────────────────────────────

	TAB_INDICATOR,

	// ── FILE CARD — long-press flash ───────────────────────────────────────

	ROW_LONG_PRESS_BG,

	// ── MAIN PLAYER — album art overlay ────────────────────────────────────

	PLAYER_ART_GLYPH,

	// ── EQ PRESET CHIPS ────────────────────────────────────────────────────

	CHIP_PRESET_BG,
	CHIP_PRESET_RIPPLE,
	CHIP_PRESET_FG,

	// ── LYRICS ─────────────────────────────────────────────────────────────

	LYRICS_ACTIVE,

	/**
	 * This slot sits under the lyrics heading without a group of its own.
	 */
	PRIMARY_ON_SURFACE,

	// ── MUSIC PLAYER SHEET ─────────────────────────────────────────────────

	PLAYER_AMBIENT,
	PLAYER_GLOW,
	PLAYER_PLAY_START,
	PLAYER_PLAY_END,
	PLAYER_SEEK_START,
	PLAYER_PAGE,
	PLAYER_ON_PAGE,
	PLAYER_ACCENT,
	PLAYER_ON_PLAY,
	PLAYER_ART_SHADOW,
	PLAYER_SCRUB_CARD,
	PLAYER_ON_SCRUB_CARD,

	// ── STATS FRAGMENT ─────────────────────────────────────────────────────

	STATS_HEADER_START,
	STATS_HEADER_END,
	STATS_ON_HEADER,
	STATS_TAB_SELECTED
}
