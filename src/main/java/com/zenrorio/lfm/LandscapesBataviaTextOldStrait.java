/*
 * Static helpers that percent-decode and percent-encode strings with URLDecoder and URLEncoder.
 * The character set names and replacement patterns come from MastersPossessionBengawan.get.
 */
package com.zenrorio.lfm;

import android.content.Context;

import j$.net.URLDecoder;
import j$.net.URLEncoder;

import java.io.UnsupportedEncodingException;

public class LandscapesBataviaTextOldStrait {
    /**
     * This class is not meant to be instantiated.
     */
    private LandscapesBataviaTextOldStrait() {
    }

    /**
     * Null input gives null. If the decoder rejects the charset or meets a malformed escape, the
     * input comes back unchanged.
     */
    public static String decodeURIComponent(String sStr, Context context){
        if(sStr == null) return null;
        String sResult = sStr;
        try {
            sResult = URLDecoder.decode(sStr, MastersPossessionBengawan.get(context, R.string.OutlyingWestawayPuraForAbove));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        return sResult;
    }

    /**
     * Runs URLEncoder.encode and then six replaceAll passes in fixed order. Each pattern is a
     * regular expression, and each pass sees the output of the ones before it. If the charset is
     * rejected, the original string is returned.
     */
    public static String encodeURIComponent(String sStr, Context context) {
        String sResult = sStr;
        try {
            sResult = URLEncoder.encode(sStr, MastersPossessionBengawan.get(context, R.string.ProceedingsReportedChildrenOriginsIndustry)).replaceAll(MastersPossessionBengawan.get(context, R.string.SiliwangiIntermentPopularlyKangean), MastersPossessionBengawan.get(context, R.string.TraditionSergeHefnerLevelsFacts)).replaceAll(MastersPossessionBengawan.get(context, R.string.LatestConstitutionGrineFinfishOnes), MastersPossessionBengawan.get(context, R.string.MousedeerTheseFlatterEruption)).replaceAll(MastersPossessionBengawan.get(context, R.string.PesantrenFourshipGibbonQueen), MastersPossessionBengawan.get(context, R.string.GramediaPressureCenturyPursuedDasar)).replaceAll(MastersPossessionBengawan.get(context, R.string.LocationSupportedWhoseFebruary), MastersPossessionBengawan.get(context, R.string.StockdaleEtudesRhacophorusBirdwatchersKingdom)).replaceAll(MastersPossessionBengawan.get(context, R.string.MembershipFirstPossessing), MastersPossessionBengawan.get(context, R.string.YingyaBuiltVillageNaturalis)).replaceAll(MastersPossessionBengawan.get(context, R.string.DescendantsDescribedProceedings), MastersPossessionBengawan.get(context, R.string.RemoveMonarchsPostVictoriaPersian));
        } catch (UnsupportedEncodingException e) {
        }
        return sResult;
    }
}
