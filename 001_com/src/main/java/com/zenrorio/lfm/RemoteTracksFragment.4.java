package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists remote (search) tracks and handles playing and downloading them.
 */
public class RemoteTracksFragment extends BaseTrackListFragment implements
												NewpipeSearch.NewpipeSearchResultsListener, RemoteTracksAdapter.AdapterListener {

	private RemoteTracksAdapter mAdapter;
	private String mSearchSessionToken;

	/**
	 * The L suffix keeps the product in long arithmetic: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DOWNLOAD_FAILED_SUPPRESS_MS = 24L * 60 * 60 * 1000; // 24 hours

	/* -------------------------------------------------------------------------- */
	/* Handle RemoteList Single Click */
	/* -------------------------------------------------------------------------- */


	private void sendPlayCommand(final String startIndex){
		// Without an adapter there is no track list to play, so the request is ignored without
		// bumping the play generation.
		if(null == mAdapter) return;

		try {
			Diagnostics.d("RemoteList: sendPlayCommand startId=" + startIndex + " tracks=" + getAdapter().getData().size());
		} catch (Exception e) { Diagnostics.d("RemoteList: sendPlayCommand"); }
		// Copy the adapter data now, on the calling thread, so later list changes cannot affect
		// the background build.
		final List<TrackEntry> playTracks = new ArrayList<>(getAdapter().getData());
		// Bump play request first — stale builds check this after async work finishes
		final long playGen = PlaybackQueue.bumpPlayRequestGen();
		// Resolve the context before going off-thread.
		final Context appCtx = context();
		final Bundle playerBundle = new Bundle();
		playerBundle.putString(StringResolver.get(appCtx, R.string.TownsNeededEditions), startIndex);
		// PlayerTrack construction runs on refreshExecutor; only the queue update and player start
		// go back to the UI thread.
		refreshExecutor.execute(() -> {
			try {
				long t0 = SystemClock.elapsedRealtime();
				// Entries whose PlayerTrack constructor throws are skipped, so preBuilt can be
				// shorter than the adapter list and positions can differ.
				final ArrayList<PlayerTrack> preBuilt = new ArrayList<>(playTracks.size());
				for (TrackEntry t : playTracks) {
					try { preBuilt.add(new PlayerTrack(t, appCtx)); }
					catch (Exception ex) { Logger.printStackTrace(ex); }
				}
				long dt = SystemClock.elapsedRealtime() - t0;
				// Builds slower than 1.5 seconds are logged with their duration and track count.
				if (dt > 1500) try {
					Diagnostics.w("RemoteList: sendPlayCommand RealmHendryHundreds-build slow: " + dt + "ms tracks=" + playTracks.size());
				} catch (Exception ex) { Diagnostics.w("RemoteList: sendPlayCommand RealmHendryHundreds-build slow"); }
				// If the fragment has been detached by the time the build finishes, the built
				// tracks are discarded and nothing plays.
				Activity a = getActivity();
				if (a != null) a.runOnUiThread(() -> {
					try {
						// A newer sendPlayCommand bumps the generation while this build runs. That
						// makes this result stale, so it is dropped here rather than replacing the
						// newer queue.
						if (PlaybackQueue.currentPlayRequestGen() != playGen) return;
						PlaybackQueue.getInstance().setPlaylistId(-2);
						// The queue must be filled before initPlayerAndPlay, which receives only
						// the start value in the bundle.
						PlaybackQueue.getInstance().setTracks(preBuilt);
						PlaybackQueue.getInstance().setSessionToken(mSearchSessionToken);
						initPlayerAndPlay(playerBundle);
					} catch (Exception e) { Logger.printStackTrace(e); }
				});
			} catch (Exception e) { Logger.printStackTrace(e); }
		});
	}

	/* -------------------------------------------------------------------------- */
	/* Handle Existing File */
	/* -------------------------------------------------------------------------- */

	/**
	 * Show a dialog when the file already exists instead of a plain Toast.
	 * Lets the user delete and re-download or just play the existing file.
	 *
	 * @param trackEntry  entry to play or download
	 * @param storedMedia Existing StoredMedia entry (or null)
	 * @param fileMissing true when the stored file is gone (stream or re-download instead)
	 * @param fileType    1 for video, otherwise audio
	 */
	private void showAlreadyDownloadedDialog(final TrackEntry trackEntry, final StoredMedia storedMedia,
											 final boolean fileMissing, final int fileType) {
		try {
			final Context ctx = context();
			if (ctx == null) return;

			// Sizes below are in dp converted to pixels. For example, at density 2.0, padding is
			// 40 px and marginSmall is 12 px.
			final float density = ctx.getResources().getDisplayMetrics().density;
			final int padding = (int) (20 * density);
			final int marginSmall = (int) (6 * density);

			// Root layout
			final LinearLayout rootLayout = new LinearLayout(ctx);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setPadding(padding, padding, padding, (int) (12 * density));

			// Thumbnail with play button overlay — clicking the thumbnail plays
			FrameLayout thumbContainer = null;
			// Each section has its own try so that a failure in one section still leaves the rest
			// of the dialog usable.
			try {
				thumbContainer = new FrameLayout(ctx);
				LinearLayout.LayoutParams tcParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (160 * density));
				thumbContainer.setLayoutParams(tcParams);

				ImageView imgThumb = new ImageView(ctx);
				FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				imgThumb.setLayoutParams(imgParams);
				imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgThumb.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_900));
				thumbContainer.addView(imgThumb);
			try {
				final String thumbUrl = trackEntry.getThumbnailURLHighQuality(ctx);
				if (thumbUrl != null && !thumbUrl.isEmpty()) {
					Picasso.get().load(thumbUrl).fit().centerCrop().into(imgThumb);
				}
			} catch (Exception e) { Logger.printStackTrace(e); }

				// Play icon overlay
				GradientDrawable circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(0xCC000000);
				int iconSize = (int) (56 * density);
				ImageView ivPlay = new ImageView(ctx);
				FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(iconSize, iconSize);
				ivParams.gravity = android.view.Gravity.CENTER;
				ivPlay.setLayoutParams(ivParams);
				ivPlay.setBackground(circle);
				ivPlay.setImageResource(android.R.drawable.ic_media_play);
				ivPlay.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
				ivPlay.setScaleType(ImageView.ScaleType.CENTER);
				// The left padding shifts the play glyph right by marginSmall inside the circle.
				ivPlay.setPadding(marginSmall, 0, 0, 0);
				thumbContainer.addView(ivPlay);

				rootLayout.addView(thumbContainer);
			}
			catch (Exception e){ Logger.printStackTrace(e); }

			// Title
			try {
				TextView tvTitle = new TextView(ctx);
				tvTitle.setText(trackEntry.title);
				tvTitle.setTextSize(16);
				tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
				tvTitle.setTextColor(ContextCompat.getColor(ctx, R.color.myTextPrimaryColor));
				tvTitle.setPadding(0, (int) (14 * density), 0, 0);
				tvTitle.setMaxLines(2);
				tvTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
				rootLayout.addView(tvTitle);
			}
			catch (Exception e){ Logger.printStackTrace(e); }

			// Channel
			try {
				if (trackEntry.channelTitle != null && !trackEntry.channelTitle.isEmpty()) {
					TextView tvChannel = new TextView(ctx);
					tvChannel.setText(trackEntry.channelTitle);
					tvChannel.setTextSize(13);
					tvChannel.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
					tvChannel.setPadding(0, marginSmall, 0, 0);
					rootLayout.addView(tvChannel);
				}
			}
			catch (Exception e){ Logger.printStackTrace(e); }

			// Info row: type badge + duration + file size + date
			LinearLayout infoRow = new LinearLayout(ctx);
			infoRow.setOrientation(LinearLayout.HORIZONTAL);
			infoRow.setPadding(0, (int) (10 * density), 0, 0);
			infoRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

			// Type badge
			try {
				TextView tvType = new TextView(ctx);
				tvType.setText(StringResolver.get(ctx,
						fileMissing
								? R.string.SubductionMissingKingSumarah
								: R.string.DemonsRegimeRepublicSlowWuruk));
				tvType.setTextSize(12);
				tvType.setTypeface(null, android.graphics.Typeface.BOLD);
				tvType.setTextColor(ContextCompat.getColor(ctx, R.color.white));
				tvType.setBackgroundColor(fileMissing
						? 0xFFD32F2F // red
						: ThemeManager.isReady()
								? ThemeManager.get().getPalette().getColor(PaletteRole.PRIMARY)
								: ContextCompat.getColor(ctx, R.color.blue_500));
				int badgePadH = (int) (8 * density);
				int badgePadV = (int) (3 * density);
				tvType.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
				infoRow.addView(tvType);
			} catch (Exception e){ Logger.printStackTrace(e); }

			// Duration
			try {
				final String duration = trackEntry.getDuration(ctx);
				if (duration != null && !duration.isEmpty()) {
					TextView tvDuration = new TextView(ctx);
					tvDuration.setText(duration);
					tvDuration.setTextSize(12);
					tvDuration.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
					tvDuration.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_200));
					int badgePadH = (int) (8 * density);
					int badgePadV = (int) (3 * density);
					tvDuration.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
					LinearLayout.LayoutParams durationLp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					durationLp.setMarginStart(badgePadH);
					tvDuration.setLayoutParams(durationLp);
					infoRow.addView(tvDuration);
				}
			} catch (Exception e){ Logger.printStackTrace(e); }

			// File size + date
			try {
				final String storedPath = storedMedia != null ? storedMedia.getPath(ctx) : null;
				if (storedPath != null) {
					final java.io.File file = new java.io.File(storedPath);
					// File.length() returns 0 for a missing file, so a missing or empty file shows
					// neither the size badge nor the date badge.
					final long fileSize = file.length();
					if (fileSize > 0) {
						TextView tvSize = new TextView(ctx);
						String sizeText;
						// Sizes over exactly 1 MiB are shown in MB, others in KB. For example,
						// 1,572,864 bytes gives "1.5 MB", 512,000 bytes gives "500 KB", and
						// exactly 1,048,576 bytes gives "1024 KB".
						if (fileSize > 1024 * 1024) {
							sizeText = String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024.0));
						} else {
							sizeText = String.format(Locale.US, "%.0f KB", fileSize / 1024.0);
						}
						tvSize.setText(sizeText);
						tvSize.setTextSize(12);
						tvSize.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
						tvSize.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_200));
						int badgePadH = (int) (8 * density);
						int badgePadV = (int) (3 * density);
						tvSize.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
						LinearLayout.LayoutParams sizeLp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						sizeLp.setMarginStart(badgePadH);
						tvSize.setLayoutParams(sizeLp);
						infoRow.addView(tvSize);

						final long modDate = file.lastModified();
						// lastModified() returns 0 when the time is unavailable, and the date
						// badge is then left out.
						if (modDate > 0) {
							TextView tvDate = new TextView(ctx);
							String dateStr = android.text.format.DateFormat
									.getMediumDateFormat(ctx).format(new java.util.Date(modDate));
							tvDate.setText(dateStr);
							tvDate.setTextSize(12);
							tvDate.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
							tvDate.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_200));
							tvDate.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
							LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							dateLp.setMarginStart(badgePadH);
							tvDate.setLayoutParams(dateLp);
							infoRow.addView(tvDate);
						}
					}
				}
			} catch (Exception e){ Logger.printStackTrace(e); }
			rootLayout.addView(infoRow);

			// Button row: [Delete] [Close] [Play]
			LinearLayout buttonRow = new LinearLayout(ctx);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			// Without Delete, END gravity still keeps Close and Play at the end of the row.
			buttonRow.setGravity(android.view.Gravity.END);  // RTL-aware: buttons to the end
			buttonRow.setPadding(0, (int) (14 * density), 0, 0);

			// Build dialog
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
			alertBuilder.setView(rootLayout);
			alertBuilder.setCancelable(true);
			// The dialog is created before the buttons so their listeners can dismiss it. setView
			// took rootLayout itself, so views added afterwards still appear.
			final AlertDialog alertDialog = alertBuilder.create();
			if (alertDialog.getWindow() != null) {
				alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
			}

			// Play action shared by the thumbnail and the Play button.
			final TrackEntry finalTrackEntry = trackEntry;
			final boolean finalForceStream = fileMissing;
			final Runnable playAction = () -> {
				alertDialog.dismiss();
				play(finalTrackEntry);
			};

			// Click the thumbnail/play-icon to play directly — same as clicking the Play button
			if (thumbContainer != null) {
				// Both branches dismiss the dialog and call play(). Unlike the Play button, the
				// thumbnail never starts a download, even when the file is missing.
				final View.OnClickListener thumbListener = v -> {
					Diagnostics.tap("RemoteTracks", "already-dl thumb");
					try {
						if (finalForceStream) {
							alertDialog.dismiss();
							Diagnostics.d("File missing: stream play id=" + finalTrackEntry.videoId);
							play(finalTrackEntry);
						} else {
							playAction.run();
						}
					} catch (Exception e) { Logger.printStackTrace(e); }
				};
				thumbContainer.setOnClickListener(thumbListener);
			}

			// Delete (left) — only when the stored file exists; its weight pushes
			// Close and Play to the end.
			if (!finalForceStream && storedMedia != null && storedMedia.uri != null) {
				TextView tvDelete = new TextView(ctx);
				tvDelete.setText(StringResolver.get(ctx,
						fileType == 1
								? R.string.BothResultsSyaputra
								: R.string.SyncreticClassicalCultivationZaman));
				tvDelete.setTextSize(14);
				tvDelete.setTypeface(null, android.graphics.Typeface.BOLD);
				tvDelete.setTextColor(0xFFD32F2F); // red
				{
					int btnPadH = (int) (12 * density);
					int btnPadV = (int) (10 * density);
					tvDelete.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
				}
				tvDelete.setSingleLine(true);
				tvDelete.setEllipsize(android.text.TextUtils.TruncateAt.END);
				final int delType = fileType;
				final TrackEntry delEntry = trackEntry;
				final StoredMedia delStored = storedMedia;
				final AlertDialog delDialog = alertDialog;
				tvDelete.setOnClickListener(v -> {
					Diagnostics.tap("RemoteTracks", "already-dl delete", "type=" + delType);
					confirmRemoteDelete(delEntry, delStored, delType, delDialog);
				});
				LinearLayout.LayoutParams delParams =
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				buttonRow.addView(tvDelete, delParams);
			}

			// Close (right)
			TextView tvClose = new TextView(ctx);
			tvClose.setText(StringResolver.get(ctx, R.string.PanarukanMeetTek));
			tvClose.setTextSize(14);
			tvClose.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
			int btnPad = (int) (16 * density);
			int btnPadV = (int) (10 * density);
			tvClose.setPadding(btnPad, btnPadV, btnPad, btnPadV);
			tvClose.setOnClickListener(v -> {
				Diagnostics.tap("RemoteTracks", "already-dl close");
				alertDialog.dismiss();
			});
			buttonRow.addView(tvClose);

			// Play button (right) — label depends on whether the local file is still on disk
			TextView tvPlay = new TextView(ctx);
			tvPlay.setText(StringResolver.get(ctx,
					finalForceStream
							? R.string.NgandongOngoingDaendelsVolcanic
							: R.string.VocInhabitShujiRiau));
			tvPlay.setTextSize(14);
			tvPlay.setTypeface(null, android.graphics.Typeface.BOLD);
			tvPlay.setTextColor(ThemeManager.colorOrFallback(
					PaletteRole.PRIMARY_ON_SURFACE,
					ContextCompat.getColor(ctx, R.color.myPrimaryColor)));
			int btnPadH2 = (int) (16 * density);
			int btnPadV2 = (int) (10 * density);
			tvPlay.setPadding(btnPadH2, btnPadV2, btnPadH2, btnPadV2);
			tvPlay.setOnClickListener(v -> {
				Diagnostics.tap("RemoteTracks", "already-dl play");
				try {
					// When the file is missing, this button re-downloads instead of playing: video
					// when fileType is 1, audio otherwise.
					if (finalForceStream) {
						alertDialog.dismiss();
						Diagnostics.d("File missing: re-download id=" + finalTrackEntry.videoId);
						if (fileType == 1) {
							startVideoDownload(finalTrackEntry);
						} else {
							startAudioDownload(finalTrackEntry);
						}
					} else {
						playAction.run();
					}
				} catch (Exception e) { Logger.printStackTrace(e); }
			});
			buttonRow.addView(tvPlay);

			// Added last, so the buttons sit below the info row.
			rootLayout.addView(buttonRow);
			WindowGuard.safeShow(alertDialog);
		} catch (Exception e) { Logger.printStackTrace(e); }
	}

	/* -------------------------------------------------------------------------- */
	/* Handle Download Failure */
	/* -------------------------------------------------------------------------- */

	private void showDownloadFailedDialog(final TrackEntry track, final String reason) {
		// A dialog is shown only while the fragment is attached and resumed and its activity is
		// not finishing.
		if (!isAdded() || !isResumed() || getActivity() == null || getActivity().isFinishing()) return;
		final Context ctx = context();
		if (ctx == null) return;

		// Map reason to localized message
		int reasonResId;
		if ("copyright".equals(reason)) {
			reasonResId = R.string.WijayaReferPeasants;
		} else if ("private".equals(reason)) {
			reasonResId = R.string.PrabowoStevenssBastinFreshwaterByrne;
		} else if ("country".equals(reason)) {
			reasonResId = R.string.HoutmanWhatLutung;
		} else if ("unavailable".equals(reason)) {
			reasonResId = R.string.CorporationAjiAndPali;
		} else {
			// Only the four listed reasons produce a dialog; any other value, including null,
			// returns here.
			return; // Not a blocking reason — ignore
		}

		// Check "don't show again" suppression
		SharedPreferences safetyPrefs = ctx.getSharedPreferences(
				StringResolver.get(ctx, R.string.NeedIntroducingDailyGenetic), Context.MODE_PRIVATE);
		long suppressUntil = safetyPrefs.getLong("ts", 0);
		// Despite its name, suppressUntil holds the time the user chose "don't show again". The
		// dialog stays hidden for 24 hours after that. With the default 0 the difference far
		// exceeds the window, so the dialog shows.
		if (System.currentTimeMillis() - suppressUntil < DOWNLOAD_FAILED_SUPPRESS_MS) return;

		try {
			Diagnostics.i("Download failed dialog: reason=" + reason + " id=" + track.videoId);
		} catch (Exception e) { Diagnostics.i("Download failed dialog shown"); }

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View dialogView = inflater.inflate(R.layout.issuesmaintenancefertilitybeatty, null);
		ThemeManager.tintViewTree(dialogView);

		ImageView imgThumb = dialogView.findViewById(R.id.outlyingpaleogeographiccenturymonumental);
		TextView tvTitle = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
		TextView tvTrack = dialogView.findViewById(R.id.valmikiskejawenstraitmatsubayashi);
		TextView tvReason = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
		Button btnDontShow = dialogView.findViewById(R.id.supernaturalbrahmintrillionbanyumas);
		Button btnClose = dialogView.findViewById(R.id.warmouthoriginconfirming);

		// Set text
		tvTitle.setText(StringResolver.get(ctx, R.string.SoeriaatmadjaRecognisablePlainsLinkedInternational));
		// A null title is shown as empty text.
		tvTrack.setText(track.title != null ? track.title : "");
		tvReason.setText(StringResolver.get(ctx, reasonResId));
		btnDontShow.setText(StringResolver.get(ctx, R.string.RealmSocialesIntervened));
		btnClose.setText(StringResolver.get(ctx, R.string.FrogsDominatesConflictDemons));

		// Load thumbnail
		try {
			String thumbUrl = track.getThumbnailURLHighQuality(ctx);
			if (thumbUrl != null && !thumbUrl.isEmpty()) {
				Picasso.get().load(thumbUrl).fit().centerCrop().into(imgThumb);
			}
		} catch (Exception e) { Logger.printStackTrace(e); }

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
		}

		btnClose.setOnClickListener(v -> {
			Diagnostics.tap("RemoteTracks", "download-failed-dismiss");
			try { dialog.dismiss(); } catch (Exception ignored) {}
		});
		btnDontShow.setOnClickListener(v -> {
			Diagnostics.tap("RemoteTracks", "download-failed-suppress");
			try {
				// Stores the click time. The check above compares against it to hide the dialog
				// for DOWNLOAD_FAILED_SUPPRESS_MS.
				safetyPrefs.edit().putLong("ts", System.currentTimeMillis()).apply();
				Diagnostics.i("Download failed dialog suppressed for 24h");
				dialog.dismiss();
			} catch (Exception ignored) {}
		});

		try {
			WindowGuard.safeShow(dialog);
		} catch (Exception e) { Logger.printStackTrace(e); }
	}

}
