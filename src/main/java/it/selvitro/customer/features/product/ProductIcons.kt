/*
 * Turns free text from product detail rows into a ProductIcon by keyword matching. highlight,
 * amenity and requirement each pass the text to symbol with their own ordered rule list and
 * fallback. symbol lowercases and tokenises the text, then returns the icon of the first rule that
 * any token matches. The rule lists are immutable and built once with the object, so calls hold no
 * state and can run in any order. splitParenthetical is independent of the icon logic and only
 * separates a trailing bracketed part from a name.
 */
package it.selvitro.customer.features.product

/**
 * Icon resolution for product detail rows. Each icon is inferred from the row's text by
 * keyword matching.
 *
 * Keyword matching is multilingual (English + Italian + German + French).
 */
object ProductIcons {

    /** Highlight icon chosen from the label's text. */
    fun highlight(text: String): ProductIcon = symbol(text, highlightRules, fallback = ProductIcon.CHECK)

    /** Amenity icon chosen from the amenity name. */
    fun amenity(name: String): ProductIcon = symbol(name, amenityRules, fallback = ProductIcon.CHECK)

    /** Requirement icon chosen from the requirement text. */
    fun requirement(text: String): ProductIcon = symbol(text, requirementRules, fallback = ProductIcon.INFO)

    /**
     * Splits a trailing parenthetical off a name — "Green Sea Turtle (Chelonia mydas)" becomes
     * "Green Sea Turtle" and "(Chelonia mydas)". Text without one comes back with a null second part.
     */
    fun splitParenthetical(text: String): Pair<String, String?> {
        // Only a closing parenthesis as the very last character counts, so "Tour (2h) daily" or a
        // trailing space after the bracket returns the whole text unchanged.
        if (!text.endsWith(")")) return text to null
        // Searches for the last space followed by an opening parenthesis; with nested brackets
        // such as "A (b (c))" this is the inner one, giving "A (b" and "(c))".
        val open = text.lastIndexOf(" (")
        // A result of minus one means no " (" was found, as in "Tour(2h)"; zero means the text
        // starts with it, which would leave an empty name, so both keep the text whole.
        if (open <= 0) return text to null
        // Adding one skips the space but keeps the brackets: for "Tour (2h)", open is 4, giving
        // "Tour" and "(2h)".
        return text.substring(0, open) to text.substring(open + 1)
    }

    /**
     * A rule matches when any token starts with one of its stems or equals one of its words
     * exactly; with both lists left at their empty defaults it never matches. Stems and words must
     * be lowercase, since tokens are lowercased before comparison.
     */
    private class Rule(
        val icon: ProductIcon,
        /** Matched as word *prefixes* (stems), so "degust" catches degust·ation / degust·are. */
        val stems: List<String> = emptyList(),
        /** Matched only as *whole* words, for short roots that would otherwise over-match
         *  as prefixes. Use for short tokens only. */
        val words: List<String> = emptyList(),
    )

    /**
     * With the highlight rules, "Sunset boat cruise" yields the tokens sunset, boat and cruise;
     * SAIL matches boat before VIEW is ever tried for sunset, so the result is SAIL. With the
     * amenity rules, "Air conditioning" skips WIFI and WAVES and resolves to SNOW through the
     * whole word air.
     */
    private fun symbol(text: String, rules: List<Rule>, fallback: ProductIcon): ProductIcon {
        /**
         * Lowercasing uses invariant rules, so results do not depend on the device locale. A
         * leading separator, as in " Wi-Fi", makes split produce an empty first token, which the
         * filter drops; empty or blank input leaves no tokens at all and falls through to the
         * fallback.
         */
        val tokens = text.lowercase().split(separators).filter { it.isNotEmpty() }
        /**
         * firstOrNull keeps list order as priority, and within a rule any single token is enough.
         * A text matching several rules counts only for the earliest one, so "Private boat"
         * resolves to SAIL although private would match GROUP.
         */
        val rule = rules.firstOrNull { r ->
            tokens.any { t -> r.stems.any { t.startsWith(it) } || r.words.any { t == it } }
        }
        /**
         * The fallback is CHECK for highlights and amenities and INFO for requirements, so a text
         * that matches nothing still always gets an icon.
         */
        return rule?.icon ?: fallback
    }

    /**
     * Any run of characters that is not a letter, a decimal digit, '#', '/' or '-' splits tokens,
     * with the letter class covering accented ones such as é or ü. Keeping '#', '/' and '-' inside
     * tokens lets "#1", "a/c", "wi-fi" and "pick-up" match as written, and it also means
     * "boat-trip" stays one token that still matches the stem boat.
     */
    private val separators = Regex("[^\\p{L}\\p{Nd}#/\\-]+")

    // ----- Highlights -----

    // Order matters: the first rule with a match wins.
    private val highlightRules = listOf(
        // art (frescoes, paintings), before its host sites below
        Rule(ProductIcon.ART, listOf("tomb", "tomba", "tombe", "grab",
            "fresc", "affresc", "fresk", "fresque", "painting", "dipint", "gemälde", "peinture",
            "mosaic", "mosaik", "mosaïque", "museum", "museo", "musée", "musee")),
        // architecture: temples, excavations, amphitheatres, palaces
        Rule(ProductIcon.MUSEUM, listOf("temple", "tempio", "templi", "tempel", "basilic", "ruin",
            "rovin", "excavat", "scavi", "ausgrab", "fouille", "archaeolog", "archeolog", "archäolog",
            "archéolog", "amphithe", "anfiteatr", "amphithé", "palace", "reggia", "palazzo", "palast",
            "palais"), words = listOf("forum", "foro")),
        // recognition / best sellers
        Rule(ProductIcon.STAR, listOf("bestseller", "award", "premi", "auszeichn"),
            words = listOf("seller", "#1", "top")),
        // water / diving; the short forms only as whole words
        Rule(ProductIcon.SWIM, listOf("swim", "snorkel", "diving", "scuba", "nuot", "baden", "schwimm",
            "tauch", "nage", "baignade", "plong"),
            words = listOf("dive", "dives", "diver", "divers", "bagno", "bagni")),
        // grottoes and caves
        Rule(ProductIcon.WAVES, listOf("grott", "höhle", "hohle", "cave"),
            words = listOf("grotto", "grotte", "grottoes", "grottos")),
        // sailing / boats
        Rule(ProductIcon.SAIL, listOf("skipper", "captain", "capitan", "kapit", "sail", "cruise",
            "crociera", "kreuzfahrt", "croisi", "boat", "barca", "barche", "boot", "bateau", "yacht",
            "navig", "gozzo", "ferry", "traghett")),
        // beverages / wine tours — "vin" is too short to use as a prefix, so whole word only
        Rule(ProductIcon.WINE, listOf("prosecco", "wine", "vino", "wein", "aperitiv", "cocktail",
            "beer", "birra", "bier", "bière", "limoncello", "drink", "bevand", "getränk", "boisson"),
            words = listOf("vin", "vini")),
        // food
        Rule(ProductIcon.FOOD, listOf("lunch", "pranzo", "mittag", "déjeuner", "dejeuner", "dinner",
            "cena", "abendessen", "dîner", "snack", "meal", "pasto", "mahlzeit", "repas", "food", "cibo",
            "essen", "cuisine", "cucina", "cooking", "tasting", "degust", "verkost", "dégust", "pizza",
            "menu", "menü", "breakfast", "colazione", "frühstück", "petit-d")),
        // outdoors
        Rule(ProductIcon.HIKE, listOf("hike", "hiking", "trek", "walk", "path", "sentier", "passegg",
            "wander", "randonn") ),
        Rule(ProductIcon.BIKE, listOf("bike", "bici", "cycling", "fahrrad", "vélo", "radtour"),
            words = listOf("velo")),
        Rule(ProductIcon.CAMERA, listOf("photo", "foto", "camera", "fotocamera", "appareil")),
        // scenery
        Rule(ProductIcon.VIEW, listOf("sunset", "tramont", "sonnenunterg", "coucher", "sunrise",
            "sonnenaufg", "panoram", "scenic", "viewpoint", "aussicht"),
            words = listOf("view", "views", "vista", "vue", "alba", "lever")),
        // pickup / transfer
        Rule(ProductIcon.CAR, listOf("pickup", "pick-up", "transfer", "navetta", "shuttle", "chauffeur",
            "driver", "autista", "fahrer", "taxi", "vehicle", "veicolo", "fahrzeug", "véhicule"),
            words = listOf("car", "auto", "van")),
        // group / private format
        Rule(ProductIcon.GROUP, listOf("group", "gruppo", "gruppe", "groupe", "private", "privat",
            "privé", "guest", "ospit", "gäste", "family", "famigli", "famili", "famille", "couple",
            "coppia"), words = listOf("paar")),
        // practical, lowest priority, so they don't outrank the domain cues above
        Rule(ProductIcon.CLOCK, listOf("hours", "stunden", "heures", "duration", "durata", "dauer",
            "durée", "zeit", "flexible", "flessib"), words = listOf("time", "tempo", "temps", "ore")),
        Rule(ProductIcon.PLACE, listOf("meeting", "incontro", "treffpunkt", "rencontre", "location",
            "luogo", "hotel"), words = listOf("ort", "lieu")),
        Rule(ProductIcon.GUIDE, listOf("guide", "guida", "führer", "expert", "esperto", "biolog",
            "instructor", "istruttore", "lehrer", "moniteur")),
    )

    // ----- Amenities -----

    private val amenityRules = listOf(
        Rule(ProductIcon.WIFI, listOf("wifi", "wi-fi", "internet", "wlan")),
        // sea frontage
        Rule(ProductIcon.WAVES, listOf("meer", "seaside", "seafront", "oceanfront", "beachfront",
            "waterfront", "lungomare"), words = listOf("sea", "mare", "mer", "ocean")),
        Rule(ProductIcon.SNOW, listOf("conditioning", "condizion", "klima", "climatisation", "clima",
            "aircon"), words = listOf("air", "aria", "a/c", "ac")),
        Rule(ProductIcon.FOOD, listOf("kitchen", "cucina", "küche", "cuisine", "cooking", "dining")),
        Rule(ProductIcon.PARKING, listOf("parking", "parcheggio", "parkplatz", "stationnement", "garage")),
        Rule(ProductIcon.SWIM, listOf("pool", "piscina", "schwimmbad", "piscine")),
        Rule(ProductIcon.FLAME, listOf("heating", "riscaldamento", "heizung", "chauffage", "bbq",
            "barbecue", "grill", "fireplace", "camino", "kamin", "cheminée")),
        Rule(ProductIcon.TV, listOf("tv", "television", "televisione", "fernseher", "télévision"),
            words = listOf("télé")),
        Rule(ProductIcon.WASHER, listOf("washing", "lavatrice", "waschmaschine", "lave-linge", "washer",
            "laundry", "lavanderia", "wäscherei")),
        Rule(ProductIcon.LIFT, listOf("elevator", "ascensore", "aufzug", "ascenseur"), words = listOf("lift")),
        Rule(ProductIcon.SUN, listOf("balcon", "terrace", "terrazz", "terrasse", "balkon", "patio", "veranda")),
        Rule(ProductIcon.GARDEN, listOf("garden", "giardino", "garten", "jardin")),
        Rule(ProductIcon.BEACH, listOf("beach", "spiaggia", "strand", "plage")),
        Rule(ProductIcon.PETS, listOf("animali", "haustier", "animaux"),
            words = listOf("pet", "pets", "dog", "dogs", "cane", "cani", "hund", "hunde", "chien", "chiens")),
        Rule(ProductIcon.WIND, listOf("hairdryer", "asciugacapelli", "haartrockner", "sèche", "föhn"),
            words = listOf("hair", "phon")),
        Rule(ProductIcon.DESK, listOf("workspace", "scrivania", "schreibtisch"),
            words = listOf("desk", "bureau", "office")),
    )

    // ----- Requirements -----

    private val requirementRules = listOf(
        Rule(ProductIcon.LICENSE, listOf("licen", "licenz", "patente", "führerschein", "permis", "driving", "guida")),
        Rule(ProductIcon.DEPOSIT, listOf("deposit", "deposito", "cauzione", "kaution", "caution", "pfand")),
        Rule(ProductIcon.FUEL, listOf("fuel", "benzina", "tank", "carburant", "petrol")),
        Rule(ProductIcon.GAUGE, listOf("unlimited", "illimitat", "unbegrenzt", "illimité", "mileage", "chilometr",
            "kilometer", "kilomètr"), words = listOf("km")),
        Rule(ProductIcon.SHIELD, listOf("helmet", "casco", "caschi", "helm", "casque", "insurance",
            "assicurazion", "versicherung", "assurance")),
    )
}
