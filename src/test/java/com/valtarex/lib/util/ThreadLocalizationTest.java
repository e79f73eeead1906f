package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThreadLocalizationTest {

    /**
     * The class must be public and static, because the bundle is looked up by class name and made
     * through its no-argument constructor. It has no locale variants, only the base bundle.
     */
    public static class Texts extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] { { "greeting", "hello" } };
        }
    }

    @AfterEach
    void reset() {
        // Null returns the thread to the JVM defaults, as shown below, so the next test starts
        // clean.
        ThreadLocalization.setLocale(null);
        ThreadLocalization.setTimeZone(null);
    }

    @Test
    void localeBelongsToTheThreadThatSetIt() throws Exception {
        ThreadLocalization.setLocale(Locale.JAPANESE);
        assertEquals(Locale.JAPANESE, ThreadLocalization.getLocale());

        Locale[] seen = new Locale[1];
        // A new thread sees the default locale, not the Japanese one: the setting is not
        // inherited.
        Thread other = new Thread(() -> seen[0] = ThreadLocalization.getLocale());
        other.start();
        other.join();
        assertEquals(Locale.getDefault(), seen[0]);

        ThreadLocalization.setLocale(null);
        assertEquals(Locale.getDefault(), ThreadLocalization.getLocale());
    }

    @Test
    void resourceManagerFallsBackToTheBaseBundleThenToTheKey() {
        // Neither a Japanese nor a French variant exists, so both lookups fall back to the base
        // bundle.
        ThreadLocalization.setLocales(new Locale[] { Locale.JAPANESE, Locale.FRENCH });
        ResourceManager res = ResourceManager.getManager(Texts.class.getName());

        assertEquals("hello", res.getString("greeting"));
        // A key found in no bundle comes back as itself.
        assertEquals("farewell", res.getString("farewell"));
        assertEquals(List.of("greeting"),
                Collections.list(ThreadLocalization.getBundle(Texts.class.getName()).getKeys()));
    }

    @Test
    void settingTheDefaultTimeZoneFollowsLaterDefaultChanges() {
        TimeZone saved = TimeZone.getDefault();
        // This picks a zone that is sure to differ from the current default.
        TimeZone other = TimeZone.getTimeZone(saved.getID().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo");
        try {
            ThreadLocalization.setLocale(Locale.JAPANESE);
            ThreadLocalization.setTimeZone(other);
            assertEquals(other, ThreadLocalization.getTimeZone());

            // Setting the default zone itself keeps the thread tied to the default, so the change
            // made next is followed.
            ThreadLocalization.setTimeZone(TimeZone.getDefault());
            TimeZone.setDefault(other);
            assertEquals(other, ThreadLocalization.getTimeZone());
        } finally {
            // The JVM-wide default is restored so later tests see the zone they started with.
            TimeZone.setDefault(saved);
        }
    }
}
