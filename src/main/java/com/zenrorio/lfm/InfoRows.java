/*
 * Builds an ordered list of InfoRow key/value pairs by resolving pairs of string resources through
 * StringResolver. A pair becomes a row only when both strings come back non-null and non-empty,
 * and rows appear in the same order as the addIfPresent calls in all. Each pair is resolved inside
 * its own try, so a failure is logged and that pair is skipped while the later pairs are still
 * tried.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list of (key, value) info rows from pairs of string resources,
 * skipping pairs where either string is missing or empty.
 */
public final class InfoRows {

    /**
     * Only static members exist, so instances are never needed.
     */
    private InfoRows() {}

    private static void addIfPresent(Context ctx,
                                     List<InfoRow> out,
                                     int keyRes, int valueRes) {
        // The try covers both lookups and the add, so an exception from either resolution drops
        // just this pair instead of ending the whole build.
        try {
            String k = StringResolver.get(ctx, keyRes);
            String v = StringResolver.get(ctx, valueRes);
            // Both sides must be present; for example, a key that resolves to text with a value
            // that resolves to "" adds no row.
            if (k == null || k.isEmpty() || v == null || v.isEmpty()) return;
            // Appending here keeps rows in the order the calls are made in all.
            out.add(new InfoRow(k, v));
        } catch (Exception x) { Logger.printStackTrace(x); }
    }

    /** Build the full list in {@code (key, value)} order. */
    public static List<InfoRow> all(Context ctx) {
        // A fresh list is made on each call; it is empty if every pair is skipped.
        ArrayList<InfoRow> out = new ArrayList<>();

        // In every call the first resource is the key and the second the value; moving a line
        // changes where its row appears.
        addIfPresent(ctx, out, R.string.RisesMeantMountainIntermediaries,            R.string.TheSpecialEvents);
        addIfPresent(ctx, out, R.string.GeographieLikelyMountainous,             R.string.EstimatedItsHasilCoins);
        addIfPresent(ctx, out, R.string.AltersThousandHumaniora,             R.string.FlourishedMuslimsHautesPeasants);
        addIfPresent(ctx, out, R.string.ReturnedGenerallyInlandZoneClass,      R.string.BuiltLeastCthThem);
        addIfPresent(ctx, out, R.string.HumanioraEarliestResettlingCultivationAuthorities,         R.string.TimSyncreticCultureeditReturnedAttest);

        addIfPresent(ctx, out, R.string.LindsayFactorsTheatreHotterNumber,            R.string.GndSaidIbnuSerang);

        addIfPresent(ctx, out, R.string.BaileyMatsubayashiCastPower,             R.string.ConstitutionConservationOpenhabitat);
        addIfPresent(ctx, out, R.string.HandbuchHistoryMentionedExplainedOver,            R.string.CambridgeMixedJanSoeriaatmadja);

        addIfPresent(ctx, out, R.string.OceanGrandeAgamaDepicted,   R.string.RainforestsDirectionalityFerns);
        addIfPresent(ctx, out, R.string.VolMagazineTownsMillionyearoldPoem,    R.string.VastBnfAuthorBerlakuFamine);
        addIfPresent(ctx, out, R.string.UpdatedAttractsBudayaPesantren,          R.string.SyntypeScidAboveMingIts);
        addIfPresent(ctx, out, R.string.UsePrestAwaiki,            R.string.MalangBritannicaConstitution);
        addIfPresent(ctx, out, R.string.ReliableJavabSystemsNational,               R.string.WarsitoHydromorphicTemperature);
        addIfPresent(ctx, out, R.string.MapsGrafitiImposedBarleyTierra,                 R.string.VolumeAnnualJagatkartaPoussin);

        addIfPresent(ctx, out, R.string.FourshipConstructedIntermentSlopes,               R.string.CiochonSurroundedLastGuideEpidemics);
        addIfPresent(ctx, out, R.string.AgochapterTownsDied,        R.string.EnvironmentHumanioraLiteratureDoijournalponeInfluential);

        addIfPresent(ctx, out, R.string.TraditionalMillimetresNetworks,           R.string.PartsSeasonFruit);
        addIfPresent(ctx, out, R.string.ExodusShiaRockyLedRan,               R.string.AwaiDanielouBelitung);
        addIfPresent(ctx, out, R.string.UnitedDepartmentHenry,               R.string.PlantationBeattyThisSupported);

        addIfPresent(ctx, out, R.string.JosephPrestSee,             R.string.CreditedWrittenThreeThanksInland);
        addIfPresent(ctx, out, R.string.SpecialVolcanoGrineSedjarahContributes,       R.string.MaduransAdditionTekenEffect);
        addIfPresent(ctx, out, R.string.DoiscienceRatarataGresik, R.string.CubaCommunicationLiteracySouthcentral);

        addIfPresent(ctx, out, R.string.HeavilyMillionsAgochapterTransport,         R.string.WarsitoComposedPeninsulas);
        addIfPresent(ctx, out, R.string.MythicalPoliticallyFactbookYediao,    R.string.BlambanganLooseneessFamineSevere);

        addIfPresent(ctx, out, R.string.LegitimisedMarriedSchwabeCriticallyLocals,      R.string.GrpSecureUntilDensity);

        // Returns the mutable ArrayList itself; callers get rows only for pairs that passed the
        // presence check.
        return out;
    }
}
