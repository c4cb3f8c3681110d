package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The premium verdict's time rules (PremiumTimeRules, used by RestoringBackInterior). */
public class PremiumTimeRulesTest {

    @Test
    public void windowIncludesItsStartAndExcludesItsEnd() {
        assertTrue(PremiumTimeRules.isWithin(1000, 1000, 500));
        assertTrue(PremiumTimeRules.isWithin(1499, 1000, 500));
        assertFalse(PremiumTimeRules.isWithin(1500, 1000, 500));
        assertFalse(PremiumTimeRules.isWithin(999, 1000, 500));
        // Unset values never grant.
        assertFalse(PremiumTimeRules.isWithin(1200, 0, 500));
        assertFalse(PremiumTimeRules.isWithin(1200, 1000, 0));
        assertFalse(PremiumTimeRules.isWithin(0, 1000, 500));
    }

    @Test
    public void clockNeverRunsBackwardsNorOverflows() {
        assertEquals(13, PremiumTimeRules.effectiveNow(0, 0, 10, 5, 8));
        assertEquals(20, PremiumTimeRules.effectiveNow(20, 0, 10, 5, 8));
        // The elapsed clock went backwards: no advance, and the floor wins over the fallback.
        assertEquals(30, PremiumTimeRules.effectiveNow(99, 30, 10, 8, 5));
        assertEquals(Long.MAX_VALUE, PremiumTimeRules.effectiveNow(0, 0, Long.MAX_VALUE - 1, 0, 10));
        assertEquals(150, PremiumTimeRules.anchorTime(100, 0, 150));
        assertEquals(200, PremiumTimeRules.anchorTime(100, 200, 150));
        assertEquals(700, PremiumTimeRules.purchaseStartedAt(0, 700));
        assertEquals(600, PremiumTimeRules.purchaseStartedAt(600, 700));
    }

    @Test
    public void lifetimePremiumExcludesTimedGrants() {
        assertFalse(PremiumTimeRules.grantsTimedPremium(true, true, true));
        assertTrue(PremiumTimeRules.grantsTimedPremium(false, true, false));
        assertTrue(PremiumTimeRules.grantsTimedPremium(false, false, true));
        assertFalse(PremiumTimeRules.grantsTimedPremium(false, false, false));
    }
}
