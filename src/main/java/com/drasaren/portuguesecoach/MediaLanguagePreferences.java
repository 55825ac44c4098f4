/*
 * Maps language settings to ordered tag lists: normalize reduces free-form codes to EN, ES, PT or
 * BR, audioLanguages turns that into audio track tags from most to least specific, and
 * speechLanguages gives speech locales with the requested variant first.
 */
package com.drasaren.portuguesecoach;

import java.util.Locale;

final class MediaLanguagePreferences {
    private MediaLanguagePreferences() { }

    static String normalize(String language) {
        // Trimmed and upper-cased with the root locale, so " eng " becomes "EN"; null, empty and
        // any unlisted code, including "PT-BR", fall to BR.
        String upper = language == null ? "" : language.trim().toUpperCase(Locale.ROOT);
        switch (upper) {
            case "EN":
            case "ENG":
                return "EN";
            case "ES":
            case "SPA":
                return "ES";
            case "PT":
            case "PT-PT":
                return "PT";
            default:
                return "BR";
        }
    }

    static String[] audioLanguages(String language) {
        switch (normalize(language)) {
            case "EN":
                return new String[] {"en", "eng"};
            case "ES":
                return new String[] {"es", "spa"};
            case "PT":
                // For PT the European tag leads, then generic pt and the three-letter por.
                return new String[] {"pt-PT", "pt", "por"};
            default:
                return new String[] {"pt-BR", "pt", "por"};
        }
    }

    static String[] speechLanguages(String tag) {
        // Underscores become hyphens and case is dropped, so "pt_BR" and "PT-br" both match
        // "pt-br"; null or unlisted tags give an empty array.
        switch (tag == null ? "" : tag.trim().replace('_', '-').toLowerCase(Locale.ROOT)) {
            case "pt":
            case "pt-br":
                return new String[] {"pt-BR", "pt-PT", "pt"};
            case "pt-pt":
                return new String[] {"pt-PT", "pt-BR", "pt"};
            case "en":
            case "en-us":
                return new String[] {"en-US", "en-GB", "en"};
            case "en-gb":
                return new String[] {"en-GB", "en-US", "en"};
            case "es":
            case "es-es":
                return new String[] {"es-ES", "es-MX", "es"};
            case "es-mx":
                return new String[] {"es-MX", "es-ES", "es"};
            default:
                return new String[0];
        }
    }
}
