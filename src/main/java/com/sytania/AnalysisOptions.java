/*
 * Holds one immutable choice of explorer source plus rating and speed filters, and turns it into
 * strings for query parameters, cache identifiers and a configuration key that parse reads back.
 * Every change goes through withMasters or a toggle method, which return a new instance or this
 * one unchanged. Ratings sit in a TreeSet (ascending) and speeds in an EnumSet (declaration
 * order), so every derived string is the same whatever order the values were added in. equals,
 * hashCode and toString all rest on that key.
 */
package com.sytania;

import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Analysis options for the explorer: which <b>data source</b> is queried, and — for
 * the lichess source — which ratings and speeds to consider. It is a small immutable
 * value, also used as the cache key (see {@link #configKey()}).
 *
 * <p>Two sources are available:</p>
 * <ul>
 *   <li>{@code masters} — lichess's explorer on master games. It does not use the filters.</li>
 *   <li>{@code lichess} — lichess's database of users' games, with the {@link #ratings}
 *       (Elo) and {@link #speeds} (time controls) filters.</li>
 * </ul>
 *
 * <p>Valid ratings are the values of {@link #ratingBuckets}; neither the ratings nor the
 * speeds can be empty.</p>
 */
public final class AnalysisOptions
{
	/** Selectable speeds (the names are used by the {@code speeds} parameter of the explorer). */
	public enum Speed
	{
		/**
		 * Declaration order is the order an EnumSet iterates, so it fixes the order speeds appear
		 * in both the query parameters and the configuration key.
		 */
		BULLET("bullet"),
		BLITZ("blitz"),
		RAPID("rapid"),
		CLASSICAL("classical"),
		CORRESPONDENCE("correspondence");

		private final String label;

		private Speed(String label)
		{
			this.label = label;
		}

		public String getName()
		{
			return label;
		}

		/**
		 * Exact, case-sensitive match on the label; any other string yields null, which parse
		 * skips.
		 */
		static Speed fromName(String s)
		{
			for (Speed v : values())
			{
				if (v.label.equals(s))
				{
					return v;
				}
			}
			return null;
		}
	}

	/** Rating values accepted when parsing a configuration key. */
	public static final int[] ratingBuckets = { 0, 1000, 1200, 1400, 1600, 1800, 2000, 2200, 2500 };

	/** Default options: lichess, middle/high ratings, blitz/rapid/classical. */
	public static final AnalysisOptions DEFAULT = new AnalysisOptions(
		false,
		Set.of(1600, 1800, 2000, 2200, 2500),
		EnumSet.of(Speed.BLITZ, Speed.RAPID, Speed.CLASSICAL));

	/** Id and label of the data sources. */
	private static final String mastersSource = "masters";
	private static final String lichessSource = "lichess";

	/** {@code true} = master games, {@code false} = lichess users' games. */
	private final boolean masters;
	/** Selected ratings (only for the lichess source). */
	private final TreeSet<Integer> ratings;
	/** Selected speeds (only for the lichess source). */
	private final EnumSet<Speed> speeds;

	/**
	 * Validate rejects an empty rating or speed set before copying, so every instance holds at
	 * least one of each; the copies keep later changes to the caller's sets from reaching this
	 * instance.
	 */
	private AnalysisOptions(boolean masters, Set<Integer> ratings, Set<Speed> speeds)
	{
		Validate.isTrue(!ratings.isEmpty() && !speeds.isEmpty());
		this.masters = masters;
		this.ratings = new TreeSet<>(ratings);
		this.speeds = EnumSet.copyOf(speeds);
	}

	public boolean isMasters()
	{
		return masters;
	}

	public boolean containsRating(int rating)
	{
		return ratings.contains(rating);
	}

	public boolean containsSpeed(Speed speed)
	{
		return speeds.contains(speed);
	}

	/** The chosen rating weighs on the lookup only with the lichess source (not using the {@code masters} one). */
	public boolean allowsRating(int rating)
	{
		// Always false for the masters source, whatever the rating set holds.
		return !masters && containsRating(rating);
	}

	/** The chosen speed weighs on the lookup only with the lichess source (not using the {@code masters} one). */
	public boolean allowsSpeed(Speed speed)
	{
		return !masters && containsSpeed(speed);
	}

	/** Returns the same options with a different data source. */
	public AnalysisOptions withMasters(boolean masters)
	{
		// Returns the same instance when the source is unchanged, so callers can compare by
		// identity to spot a no-op.
		return masters == this.masters ? this : new AnalysisOptions(masters, ratings, speeds);
	}

	/** Toggles a rating: if absent it is added, if present it is removed (unless it would make the set empty). */
	public AnalysisOptions toggleRating(int rating)
	{
		// Works on a copy; remove returns false when the rating was absent, which triggers the
		// add. With ratings {1600}, toggling 1600 would empty the set, so this is returned
		// unchanged.
		TreeSet<Integer> r = new TreeSet<>(ratings);
		if (!r.remove(rating))
		{
			r.add(rating);
		}
		return r.isEmpty() ? this : new AnalysisOptions(masters, r, speeds);
	}

	/** Toggles a speed: if absent it is added, if present it is removed (unless it would make the set empty). */
	public AnalysisOptions toggleSpeed(Speed speed)
	{
		EnumSet<Speed> s = EnumSet.copyOf(speeds);
		if (!s.remove(speed))
		{
			s.add(speed);
		}
		return s.isEmpty() ? this : new AnalysisOptions(masters, ratings, s);
	}

	/** Data source name for the query URL. */
	String sourceName()
	{
		return masters ? mastersSource : lichessSource;
	}

	/**
	 * Query parameters <b>after</b> the FEN, starting with {@code &}: empty for the
	 * masters source, the speed and rating filters for the lichess one.
	 */
	String queryParams()
	{
		if (masters)
		{
			return "";
		}
		// For DEFAULT this gives "&speeds=blitz,rapid,classical&ratings=1600,1800,2000,2200,2500".
		return "&speeds=" + speeds.stream().map(Speed::getName).collect(Collectors.joining(","))
			+ "&ratings=" + ratings.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Identifier of this database: the masters source alone, or the full configuration
	 * for the lichess source.
	 */
	String databaseId()
	{
		// All masters options map to the bare source name, so they share cache entries whatever
		// their filters, while lichess entries differ per filter set.
		return masters ? mastersSource : configKey();
	}

	/** Identifier of the configuration, stable and parsable (the cache key). */
	public String configKey()
	{
		// Filters are included even for masters, so two masters options with different filters are
		// not equal here, and the source's filters survive a round trip through parse. DEFAULT
		// gives "lichess;1600,1800,2000,2200,2500;blitz,rapid,classical".
		if (masters)
		{
			return mastersSource + ";" + filterKey();
		}
		return lichessSource + ";" + filterKey();
	}

	private String filterKey()
	{
		return ratings.stream().map(String::valueOf).collect(Collectors.joining(","))
			+ ";" + speeds.stream().map(Speed::getName).collect(Collectors.joining(","));
	}

	/**
	 * Reverses {@link #configKey()}. A {@code null}, blank or unrecognizable value
	 * yields the {@link #DEFAULT default} options; a value with a different number of
	 * fields, or without any valid rating or speed, yields the default filters on the
	 * chosen source.
	 */
	public static AnalysisOptions parse(String s)
	{
		if (StringLib.isBlank(s))
		{
			return DEFAULT;
		}
		// The -1 limit keeps trailing empty fields, so "lichess;1600;" splits into three parts and
		// then falls to the default filters because its speed field is empty.
		String[] parts = s.trim().split(";", -1);
		boolean masters = mastersSource.equals(parts[0]);
		if (!masters && !lichessSource.equals(parts[0]))
		{
			return DEFAULT;
		}
		// A known source with the wrong field count keeps that source but takes the default
		// filters.
		if (parts.length != 3)
		{
			return masters ? DEFAULT.withMasters(true) : DEFAULT;
		}
		TreeSet<Integer> r = new TreeSet<>();
		// A token is kept only if it parses as an int equal to a bucket value; "1500,1600,x"
		// yields {1600}, and the TreeSet drops repeated tokens.
		for (String p : parts[1].split(","))
		{
			try
			{
				int val = Integer.parseInt(p.trim());
				for (int b : ratingBuckets)
				{
					if (b == val)
					{
						r.add(val);
					}
				}
			}
			catch (NumberFormatException ignored)
			{ // a token that is not a number is ignored
			}
		}
		EnumSet<Speed> sp = EnumSet.noneOf(Speed.class);
		for (String p : parts[2].split(","))
		{
			Speed v = Speed.fromName(p.trim());
			if (v != null)
			{
				sp.add(v);
			}
		}
		// For example "masters;1500;blitz" leaves no valid rating, so it returns DEFAULT switched
		// to masters.
		if (r.isEmpty() || sp.isEmpty())
		{
			return masters ? DEFAULT.withMasters(true) : DEFAULT;
		}
		return new AnalysisOptions(masters, r, sp);
	}

	/**
	 * A fresh mutable list in ascending order; changing it does not touch these options.
	 */
	public List<Integer> ratingList()
	{
		return new ArrayList<>(ratings);
	}

	@Override
	public boolean equals(Object o)
	{
		// Sets are compared through their stable string form, so options built from the same
		// values in any order are equal.
		return o instanceof AnalysisOptions that && configKey().equals(that.configKey());
	}

	@Override
	public int hashCode()
	{
		return configKey().hashCode();
	}

	@Override
	public String toString()
	{
		return configKey();
	}
}
