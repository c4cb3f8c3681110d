/*
 * Resolves a track given by artist, title and duration to a search-result video. It returns the
 * query it used, the scored candidates and an optional confident pick. resolve builds a cleaned
 * query with searchQuery. When a source video id is given, it first searches with the
 * "music_videos" filter and keeps that result only if the pick is the source video itself with
 * useful metadata; otherwise it searches "music_songs". search turns the first page of stream
 * items into unscored candidates and hands them to select, which scores them against
 * TrackQueryPlanner plans, sorts them and drops an ambiguous pick. Cancellation, by thread
 * interrupt or CallScope, is checked between steps, and cancellations or exceptions inside the
 * searches yield an empty Result that still carries the query.
 */
package com.zenrorio.lfm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

final class TrackResolver
{
	/**
	 * Caps both the items collected per search page and the candidates scored in select.
	 */
	static final int MAX_CANDIDATES = 20;
	/**
	 * Counted in code points, so truncation never splits a surrogate pair.
	 */
	private static final int MAX_QUERY_CHARS = 240;

	private TrackResolver() { }

	/**
	 * Immutable. Candidates built by search carry sameVideoId and timingCompatible as false and a
	 * score of -1; select rebuilds each one with real values.
	 */
	static final class Candidate
	{
		final String videoId;
		final String title;
		final String artist;
		final long durationMs;
		final boolean sameVideoId;
		final boolean timingCompatible;
		final int score;

		Candidate(String videoId, String title, String artist, long durationMs,
				boolean sameVideoId, boolean timingCompatible, int score)
		{
			this.videoId = videoId;
			this.title = title;
			this.artist = artist;
			this.durationMs = durationMs;
			this.sameVideoId = sameVideoId;
			this.timingCompatible = timingCompatible;
			this.score = score;
		}
	}

	/**
	 * The candidate list is copied into an unmodifiable list, so later changes to the caller's
	 * list do not show through.
	 */
	static final class Result
	{
		final String query;
		final Candidate selected; // null when no candidate is confident enough
		final List<Candidate> candidates;

		Result(String query, Candidate selected, List<Candidate> candidates)
		{
			this.query = query;
			this.selected = selected;
			this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
		}
	}

	/**
	 * The limited-mode gate, an empty query or a pending cancellation return an empty Result
	 * before any network work is done.
	 */
	static Result resolve(String sourceVideoId, String artist, String title, long durationMs)
	{
		String query = searchQuery(artist, title, durationMs);
		if (LimitedModeGate.isLimited() || query.isEmpty() || cancelled())
		{
			return empty(query);
		}
		try
		{
			DataClient.ensureReady();
			CallScope.checkCurrent();
			// sameVideoId can only be true for a non-empty source id, so the music-video search is
			// skipped when there is nothing to compare against.
			if (!value(sourceVideoId).isEmpty())
			{
				Result musicVideos = search(query, sourceVideoId, artist, title, durationMs, "music_videos");
				if (cancelled())
				{
					return empty(query);
				}
				if (musicVideos.selected != null
						&& musicVideos.selected.sameVideoId
						&& sameVideoMetadataUseful(artist, title, durationMs, musicVideos.selected))
				{
					return musicVideos;
				}
			}
			return search(query, sourceVideoId, artist, title, durationMs, "music_songs");
		}
		catch (Exception e)
		{
			if (!cancelled())
			{
				Diagnostics.w("KambanganSurayaLight: " + e.getClass().getSimpleName() + ": " + e.getMessage());
				Logger.printStackTrace(e);
			}
			return empty(query);
		}
	}

	/**
	 * A same-video hit is trusted when a high-confidence planned artist
	 * matches its uploader, or when its uploader doesn't match the given
	 * artist. Each planned query is tried.
	 */
	private static boolean sameVideoMetadataUseful(String artist, String title,
			long durationMs, Candidate selected)
	{
		List<TrackQueryPlanner.Query> queries = TrackQueryPlanner.plan(artist, title, durationMs, false);
		for (TrackQueryPlanner.Query query : queries)
		{
			if (query.confidence >= 90
					&& LyricsMatching.artistMatches(query.artist, selected.artist))
			{
				return true;
			}
		}
		// An uploader matching the given artist, with no plan of confidence 90 or more backing it,
		// returns false here, so resolve falls through to the songs search.
		return !LyricsMatching.artistMatches(artist, selected.artist);
	}

	private static Result search(String query, String sourceVideoId, String artist,
			String title, long durationMs, String filter)
	{
		if (cancelled())
		{
			return empty(query);
		}
		try
		{
			CallScope.checkCurrent();
			// Uses the extractor's service 0 with the single content filter and an empty sort
			// filter; locale is forced before the page is fetched.
			SearchExtractor extractor = NewPipe.getService(0).getSearchExtractor(query,
					Collections.singletonList(filter), "");
			DataClient.forceLocale(extractor);
			extractor.fetchPage();
			CallScope.checkCurrent();
			List<Candidate> candidates = new ArrayList<>();
			for (InfoItem item : extractor.getInitialPage().getItems())
			{
				if (cancelled())
				{
					return empty(query);
				}
				if (!(item instanceof StreamInfoItem))
				{
					continue;
				}
				StreamInfoItem stream = (StreamInfoItem) item;
				long streamDuration = stream.getDuration();
				// The stream duration is in seconds and is turned into milliseconds; non-positive
				// values, and values whose multiplication would overflow, become 0 for unknown.
				// For example, 215 becomes 215000.
				long candidateDuration = streamDuration > 0
						&& streamDuration < Long.MAX_VALUE / 1000
						? streamDuration * 1000 : 0;
				// The video id is empty when the URL holds no recognisable id, so such a candidate
				// can never count as the source video.
				candidates.add(new Candidate(videoId(stream.getUrl()), value(stream.getName()),
						value(stream.getUploaderName()), candidateDuration, false, false, -1));
				if (candidates.size() >= MAX_CANDIDATES)
				{
					break;
				}
			}
			if (cancelled())
			{
				return empty(query);
			}
			return select(query, sourceVideoId, artist, title, durationMs, candidates);
		}
		catch (Exception e)
		{
			if (!cancelled())
			{
				Diagnostics.w("KambanganSurayaLight: " + filter + ": " + e.getClass().getSimpleName()
						+ ": " + e.getMessage());
				Logger.printStackTrace(e);
			}
			return empty(query);
		}
	}

	static String searchQuery(String artist, String title, long durationMs)
	{
		// Removes official video/audio/MV markers together with a trailing year in brackets, so
		// "Song (Official Music Video) (2019)" keeps only "Song"; straight and curly double quotes
		// become spaces.
		String text = value(title)
				.replaceAll("(?iu)\\(?\\bofficial\\s+(?:music\\s+)?(?:lyrics?\\s+)?(?:video|audio|m/?v)\\b\\)?(?:\\s*\\((?:19|20)\\d{2}\\))?", " ")
				// A final standalone M/V is a source marker; M/V elsewhere in
				// the title is kept.
				.replaceAll("(?iu)\\s+(?:m/v|mv)\\s*$", " ")
				.replaceAll("[\"\u201c\u201d]", " ");
		List<String> parts = new ArrayList<>();
		// The pipe splits the title into pieces, and pieces that queryLabel classifies as quality,
		// format or label words are dropped.
		for (String part : text.split("\\s*\\|\\s*"))
		{
			// Trim all dash/whitespace edges, not only spaces.
			String clean = part.replaceAll("^[\\s\u2013\u2014-]+|[\\s\u2013\u2014-]+$", "")
					.trim();
			if (!clean.isEmpty() && !queryLabel(clean))
			{
				parts.add(clean);
			}
		}
		String query = String.join(" ", parts).replaceAll("\\s+", " ").trim();
		// If cleaning removed everything, the raw title with collapsed whitespace is used instead.
		if (query.isEmpty())
		{
			query = value(title).replaceAll("\\s+", " ").trim();
		}
		if (query.isEmpty())
		{
			return "";
		}
		// Prefix the first planned artist when it is trusted, not a label,
		// and not already contained in the query.
		List<TrackQueryPlanner.Query> plans = TrackQueryPlanner.plan(artist, title, durationMs, false);
		if (!plans.isEmpty())
		{
			TrackQueryPlanner.Query primary = plans.get(0);
			if (primary.confidence >= 60
					&& !primary.artist.isEmpty()
					&& !queryLabel(primary.artist)
					&& !LyricsMatching.containsTokens(
					LyricsMatching.normalizeName(query),
					LyricsMatching.normalizeName(primary.artist)))
			{
				query = primary.artist + " " + query;
			}
		}
		// Truncates to at most MAX_QUERY_CHARS code points, after the artist prefix has been
		// added.
		if (query.codePointCount(0, query.length()) > MAX_QUERY_CHARS)
		{
			query = query.substring(0, query.offsetByCodePoints(0, MAX_QUERY_CHARS));
		}
		return query;
	}

	/**
	 * True when the whole normalized value is a quality or format word, or when it contains a word
	 * such as records, label or studios anywhere.
	 */
	private static boolean queryLabel(String value)
	{
		String normalized = LyricsMatching.normalizeName(value);
		return normalized.matches("(?:hd(?: version)?|hq|4k|lyrics?|lyric video|audio|video)")
				|| normalized.matches(".*\\b(?:animation|labels?|records|entertainment|studios)\\b.*");
	}

	/**
	 * A score of -1 means unusable: candidates with an empty title or an unusable uploader keep
	 * it, and so do candidates no plan ranks non-negatively.
	 */
	static Result select(String query, String sourceVideoId, String artist,
			String title, long durationMs, List<Candidate> candidates)
	{
		List<TrackQueryPlanner.Query> queries = TrackQueryPlanner.plan(artist, title, durationMs, false);
		List<Candidate> scored = new ArrayList<>();
		for (Candidate candidate : candidates)
		{
			if (scored.size() >= MAX_CANDIDATES)
			{
				break;
			}
			boolean source = !value(sourceVideoId).isEmpty()
					&& sourceVideoId.equals(candidate.videoId);
			int score = -1;
			boolean timingCompatible = false;
			if (!candidate.title.isEmpty() && usableArtist(candidate.artist))
			{
				if (source)
				{
					// The source video itself is identity, not a rank.
					score = 100000;
					// For the source video, timing is compatible only when both durations are
					// known and durationOk accepts them.
					timingCompatible = durationMs > 0 && candidate.durationMs > 0
							&& LyricsMatching.durationOk(candidate.durationMs / 1000.0, durationMs);
				}
				else
				{
					// Keeps the best rank over all plans, along with that plan's timing verdict. A
					// negative rank is lifted to 7900 when the artist has unique unanchored
					// support, and that fallback always counts as timing compatible.
					for (TrackQueryPlanner.Query q : queries)
					{
						int cq = TrackQueryPlanner.rank(q, candidate.artist, candidate.title,
								candidate.durationMs / 1000.0, false);
						if (cq < 0
								&& hasUniqueUnanchoredArtistSupport(candidates, q, candidate,
								durationMs))
						{
							cq = 7900;
						}
						if (cq > score)
						{
							score = cq;
							timingCompatible = TrackQueryPlanner.timingCompatible(q, candidate.artist,
									candidate.title, candidate.durationMs / 1000.0);
							if (cq == 7900)
							{
								timingCompatible = true;
							}
						}
					}
				}
			}
			scored.add(new Candidate(candidate.videoId, candidate.title, candidate.artist,
					candidate.durationMs, source, timingCompatible, score));
		}
		// Highest score comes first; ties go to the duration closest to the target, and unknown
		// durations sort last among ties.
		scored.sort(Comparator.comparingInt((Candidate c) -> c.score).reversed()
				.thenComparingLong(c -> durationDistance(c.durationMs, durationMs)));
		// A top score below 0 means no candidate qualifies, so nothing is selected.
		Candidate selected = !scored.isEmpty() && scored.get(0).score >= 0
				? scored.get(0) : null;
		// The tie check is skipped for the source video, since its score already outranks any
		// rank.
		if (selected != null && !selected.sameVideoId)
		{
			// Candidates tied with the selected one must agree on artist,
			// title and recording version; otherwise nothing is selected.
			for (int i = 1; i < scored.size(); i++)
			{
				Candidate next = scored.get(i);
				if (next.score < selected.score)
				{
					break;
				}
				if (!LyricsMatching.artistMatches(selected.artist, next.artist)
						|| !LyricsMatching.titleMatchesStrict(selected.title, next.title)
						|| !LyricsMatching.versionsCompatible(
						LyricsMatching.recordingVersion(selected.title),
						LyricsMatching.recordingVersion(next.title)))
				{
					selected = null;
					break;
				}
			}
		}
		return new Result(query, selected, scored);
	}

	/**
	 * For each eligible candidate, counts the eligible peers (itself included) whose artist
	 * matches. The selected artist's group needs at least 2 and more than any other group. With
	 * two eligible uploads by A and one by B, A gets 2 against 1 and passes; a 2-to-2 split fails.
	 */
	private static boolean hasUniqueUnanchoredArtistSupport(List<Candidate> candidates,
			TrackQueryPlanner.Query query, Candidate selected, long durationMs)
	{
		if (!unanchoredFallbackCandidate(query, selected, durationMs))
		{
			return false;
		}
		int selectedSupport = 0;
		int otherSupport = 0;
		for (Candidate item : candidates)
		{
			if (!unanchoredFallbackCandidate(query, item, durationMs))
			{
				continue;
			}
			int support = 0;
			for (Candidate peer : candidates)
			{
				if (unanchoredFallbackCandidate(query, peer, durationMs)
						&& LyricsMatching.artistMatches(item.artist, peer.artist))
				{
					support++;
				}
			}
			if (LyricsMatching.artistMatches(selected.artist, item.artist))
			{
				selectedSupport = support;
			}
			else
			{
				otherSupport = Math.max(otherSupport, support);
			}
		}
		return selectedSupport >= 2 && selectedSupport > otherSupport;
	}

	/**
	 * Eligible only for a plan of confidence exactly 80, a known target and candidate duration
	 * that durationOk accepts, a usable uploader and a strict title match.
	 */
	private static boolean unanchoredFallbackCandidate(TrackQueryPlanner.Query query,
			Candidate candidate, long durationMs)
	{
		return query != null && query.confidence == 80 && durationMs > 0
				&& candidate != null && candidate.durationMs > 0
				&& usableArtist(candidate.artist)
				&& LyricsMatching.durationOk(candidate.durationMs / 1000.0, durationMs)
				&& LyricsMatching.titleMatchesStrict(query.title, candidate.title);
	}

	/**
	 * Absolute distance in milliseconds; Long.MAX_VALUE when either side is unknown, so such
	 * candidates lose duration ties.
	 */
	private static long durationDistance(long candidateMs, long targetMs)
	{
		return candidateMs <= 0 || targetMs <= 0 ? Long.MAX_VALUE
				: Math.abs(candidateMs - targetMs);
	}

	/**
	 * Rejects empty uploaders and those that are wholly a date, a view count or a relative age.
	 */
	private static boolean usableArtist(String artist)
	{
		String value = value(artist);
		return !value.isEmpty()
				// Search results sometimes carry an upload date, a view count or
				// a relative age (e.g. "3 years ago") in the uploader field.
				&& !value.matches("(?iu)(?:\\d{1,2}\\s+(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\s+\\d{4}|\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}|\\d[\\d.,]*\\s*[KMB]?\\s+views?|no views|\\d+\\s+(?:second|minute|hour|day|week|month|year)s?\\s+ago)");
	}

	private static boolean cancelled()
	{
		return Thread.currentThread().isInterrupted() || CallScope.currentCancelled();
	}

	private static Result empty(String query)
	{
		return new Result(query, null, Collections.emptyList());
	}

	private static String value(String text)
	{
		return text == null ? "" : text.trim();
	}

	/**
	 * Takes the 11-character id after "v=" or a short-link host, followed by a delimiter or the
	 * end of the URL; otherwise it returns an empty string.
	 */
	private static String videoId(String url)
	{
		Matcher matcher = Pattern.compile("(?:[?&]v=|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[&#/?]|$)")
				.matcher(value(url));
		return matcher.find() ? matcher.group(1) : "";
	}
}
