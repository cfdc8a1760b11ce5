/*
 * Fixed set of punishment categories, each with a stable id derived from its constant name, plus
 * an optional lookup by localized name. The id table is built once when the class loads. The name
 * table stays empty until loadLocalizedValues runs with a language configuration, and each later
 * run replaces it. Commands resolve typed category names through getFromName and use getNames for
 * tab completion.
 */
package com.garnotia.minecraft.auth.common.api;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Known punishment categories.
 */
public enum Category {
    BOTTING, BULLYING, DOXING, EXCESSIVE_BLAMING, EXPLOITING_MECHANICS, EXTREMISM, FARMING,
    GRIEFING_PLAYERS, GRIEFING_SERVER_OR_STAFF,
    GROOMING, HACKING, HOMOPHOBIA,
    HOSTILITY, IDENTITY_THEFT, INAPPROPRIATE_CONTENT, IRL_TRADES, MOBBING, OTHER, PAYMENT_DISPUTE, PUNISHMENT_EVASION, RACISM,
    RELENTLESS_MSG, SABOTAGING, SCAMMING, SELF__BAN_REQUEST, SELF__HARM_OTHERS, SELF__HARM_SELF, SEXISM,
    SEXUAL_MISCONDUCT, SMURFING, SPAMMING, STAFF_IMPERSONATION, STAFF_ABUSING_POWER, STALKING, SWATTING,SWEARING, TROLLING,
    VIOLENT_THREAT, XENOPHOBIA;

    /**
     * Built through getId, which reads the id field; every constant is constructed before this
     * static initializer runs, so each id is already set. toMap has no merge function here, but
     * distinct constant names always yield distinct ids.
     */
    private static final Map<String, Category> IDS = Arrays.stream(Category.values())
            .collect(Collectors.toMap(Category::getId, Function.identity()));
    /**
     * Keys are normalized localized names. Until loadLocalizedValues runs, this is empty and
     * getFromName can only resolve 'other'.
     */
    private static Map<String, Category> nameToCategory = Collections.emptyMap();

    public static void loadLocalizedValues(LanguageConfiguration lang, ILogger logger) {
        // Collects categories whose normalized localized name clashed with one already collected,
        // so they can still be reached by their id afterwards.
        Set<Category> toAdd = EnumSet.noneOf(Category.class);

        // Each localized name is trimmed, its spaces become underscores and it is lowercased, e.g.
        // ' Identity Theft ' becomes 'identity_theft', to match the lowercase lookup in
        // getFromName. The whole table is swapped in, not merged with the previous one.
        nameToCategory = lang.getCategoryToLocalizedName()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        entry -> entry.getValue().trim().replace(' ', '_').toLowerCase(),
                        Map.Entry::getKey,
                        (l,r) -> {
                            // On a clash, l is the category already holding the name and keeps it;
                            // r is logged and queued in toAdd.
                            logger.error(lang.getLogCategoryNameDuplicate()
                                    .replace("{left}", l.getId())
                                    .replace("{right}", r.getId())
                            );
                            toAdd.add(r);
                            return l;
                        }
                ));

        // Runs only after collect finishes, adding each queued category under its id, e.g.
        // 'self-harm_self', so it stays reachable by name.
        toAdd.forEach(value -> nameToCategory.put(value.getId(), value));
    }

    public static Optional<Category> getFromId(String id) {
        return Optional.ofNullable(IDS.get(id));
    }

    public static Category getFromIdOrThrow(String id) {
        return getFromId(id).orElseThrow(() -> new IllegalArgumentException("Invalid category id " + id));
    }

    public static Optional<Category> getFromName(String name) {
        // 'other' is matched in any letter case before the table is consulted, so it resolves even
        // when no localized names are loaded.
        if (name.equalsIgnoreCase("other")) {
            return Optional.of(Category.OTHER);
        }

        // Lowercased with the default locale, as the keys were. Spaces are not converted here, so
        // a name must be typed with underscores to match.
        return Optional.ofNullable(nameToCategory.get(name.toLowerCase()));
    }

    public static Set<String> getNames() {
        // Returns the key set of the current table; a later loadLocalizedValues assigns a new map,
        // which an earlier returned set does not follow.
        return nameToCategory.keySet();
    }

    /**
     * Locale.ROOT keeps ids independent of the server locale; e.g. SELF__BAN_REQUEST gives
     * 'self-ban_request'.
     */
    private final String id = this.name().replace("__","-").toLowerCase(Locale.ROOT);

    /**
     * Get the id of this category.
     * <p>
     * The id is the lowercase constant name with each {@code __} replaced by {@code -}.
     *
     * @return the id of this category
     */
    public String getId() {
        return this.id;
    }

    /**
     * Get the category's name as configured in the plugin's language configuration.
     *
     * @param languageConfiguration the plugin's language configuration
     * @return the localized category name
     */
    public String getLocalizedName(LanguageConfiguration languageConfiguration) {
        return languageConfiguration.getCategoryLocalizedName(this);
    }

    /**
     * Delegates to {@link #getId()}
     */
    @Override
    public String toString() {
        return getId();
    }
}
