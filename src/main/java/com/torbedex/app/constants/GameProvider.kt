/*
 * Lists the known game providers as enum constants, each with an id, fragments that mark its
 * resources (patternPaths) and fragments to leave out (skipPaths). fromId maps an id string to a
 * constant case-insensitively, falling back to NONE. getPatternPaths is the only outside access to
 * patternPaths: for some providers it appends a segment built from the game id, and for the rest
 * it returns the declared array. Fragments mix path segments, host parts and query starts. Ones
 * written as "\${NAME}" are literal text, not interpolated.
 */
package com.torbedex.app.constants

/**
 * id is a var, so it can be reassigned at runtime, and fromId sees the change process-wide. The
 * arrays are shared instances, and getPatternPaths may hand out the declared array itself.
 */
enum class GameProvider(
    var id: String,
    private val patternPaths: Array<String>,
    val skipPaths: Array<String>
) {
    /**
     * Returned by fromId when no id matches, including null. It has no paths of its own.
     */
    NONE("NONE", arrayOf(), arrayOf()),
    PWA(
        id = "PWA",
        patternPaths = arrayOf(
            "/pool/"
        ),
        skipPaths = arrayOf()
    ),
    IMAGES(
        id = "images",
        patternPaths = arrayOf(
            "/default/games/"
        ),
        skipPaths = arrayOf()
    ),
    /**
     * The first fragment is part of a host name, not a path.
     */
    KP(
        id = "KP",
        patternPaths = arrayOf(
            "cloudfront.net/",
            "/h5/",
            "/static/"
        ),
        skipPaths = arrayOf("/goral/api/", "/login.js", "/resource/cdn.worker")
    ),
    /**
     * The skip fragment begins a query right after a slash.
     */
    AMB(
        id = "AMB",
        patternPaths = arrayOf("/games/", "/newbanner/", "/logos/"),
        skipPaths = arrayOf("/?t=")
    ),
    /**
     * getPatternPaths also adds a "/<gameId>/" segment for this provider.
     */
    CQ9(
        id = "CQ9",
        patternPaths = arrayOf("/slot-common-files/"),
        skipPaths = arrayOf("/?token", "/app.js")
    ),
    FC(
        id = "FC",
        patternPaths = arrayOf("/assets/"),
        skipPaths = arrayOf("/index.html", "/lineSettings.json")
    ),
    HABA(
        id = "HABA",
        patternPaths = arrayOf("/gamecontent/"), skipPaths = arrayOf()
    ),
    /**
     * The first fragment contains the second, so any path holding "/h5/games/js/" also holds
     * "/h5/games/".
     */
    JDB(
        id = "JDB",
        patternPaths = arrayOf(
            "/h5/games/js/",
            "/h5/games/",
            "/jdb-assetsv3/games/"
        ), skipPaths = arrayOf()
    ),
    /**
     * Unlike most entries, the skip fragment starts at a query, not a path segment.
     */
    JDB_SPRIBE(
        id = "JDB_SPRIBE",
        patternPaths = arrayOf(
            "/games/",
            "/assets/",
            "/card-"
        ),
        skipPaths = arrayOf("?user=")
    ),
    /**
     * The backslash escapes the dollar sign, so these strings hold the literal text
     * "${JDB_GTF_PREFIX}". Kotlin substitutes nothing here.
     */
    JDB_GTF(
        id = "JDB_GTF",
        patternPaths = arrayOf(
            "/game_container/",
            "/\${JDB_GTF_PREFIX}/help/",
            "/\${JDB_GTF_PREFIX}/resource/"
        ), skipPaths = arrayOf()
    ),
    /**
     * Shares its pattern with UPG; the only difference is the extra Foxium skip path.
     */
    MG(
        id = "MG",
        patternPaths = arrayOf("/MobileWebGames/"),
        skipPaths = arrayOf(
            "/MobileWebGames/game/mgs",
            "/MobileWebGames/validate/",
            "/MobileWebGames/Games/mgs/",
            "/MobileWebGames/game/Foxium"
        )
    ),
    UPG(
        id = "UPG",
        patternPaths = arrayOf("/MobileWebGames/"),
        skipPaths = arrayOf(
            "/MobileWebGames/game/mgs",
            "/MobileWebGames/validate/",
            "/MobileWebGames/Games/mgs/"
        )
    ),
    /**
     * Like CQ9, it gains a "/<gameId>/" pattern from getPatternPaths. Its skip fragments single
     * out index files.
     */
    PG(
        id = "PG",
        patternPaths = arrayOf("/shared/"),
        skipPaths = arrayOf("/index.html?", "/index.json", "/index.js")
    ),
    RT(
        id = "RT",
        patternPaths = arrayOf("/games/", "/Content/css/fonts/"), skipPaths = arrayOf()
    ),
    SLOTXO(
        id = "SLOTXO",
        patternPaths = arrayOf("/eanew/games/", "/games/html5/", "/Content/", "/bundles/", "/gw/"),
        skipPaths = arrayOf("embed.html", "/small/DragonPowerflame.js")
    ),
    /**
     * These use the same kind of literal placeholder as JDB_GTF, here "${JILI_PREFIX}". Each
     * fragment names a folder or a file-name start such as "main.".
     */
    JILI(
        id = "JILI",
        patternPaths = arrayOf(
            "/\${JILI_PREFIX}/assets/",
            "/\${JILI_PREFIX}/logo/",
            "/\${JILI_PREFIX}/left/",
            "/\${JILI_PREFIX}/right/",
            "/\${JILI_PREFIX}/src/",
            "/\${JILI_PREFIX}/main.",
            "/\${JILI_PREFIX}/style-mobile.",
            "/\${JILI_PREFIX}/cocos2d-js-min.",
            "/\${JILI_PREFIX}/bg."
        ),
        skipPaths = arrayOf()
    ),
    SG(
        id = "SG",
        patternPaths = arrayOf("/spadenew/"),
        skipPaths = arrayOf("/index.jsp?")
    ),
    /**
     * It has no declared patterns, so getPatternPaths supplies only the "/<gameId>/" segment. With
     * an empty game id, the result is empty.
     */
    ICG(
        id = "ICG",
        patternPaths = arrayOf(),
        skipPaths = arrayOf()
    ),
    RSG(
        id = "RSG",
        patternPaths = arrayOf("/Resource/slotgame/h5slot/"),
        skipPaths = arrayOf(
            "/resource.json",
            "/version.json",
            "/default.thm.json",
            "/animation/",
            "/particel/",
            "/error_code/"
        )
    ),
    /**
     * Skip fragments here are bare folder or game names, without surrounding slashes.
     */
    KA(
        id = "KA",
        patternPaths = arrayOf("/\${KA_PREFIX}/res/", "/ico/", "/game.min"),
        skipPaths = arrayOf("KingOctopus/webp/", "GoldenDragon", "KAFishHunter", "SpaceCat", "AirCombat1942")
    ),
    EPICWIN(
        id = "EPICWIN",
        patternPaths = arrayOf("/web/"),
        skipPaths = arrayOf()
    ),
    /**
     * Patterns come only from getPatternPaths, which first drops "gps_" from the game id.
     */
    GPS(
        id = "GPS",
        patternPaths = arrayOf(),
        skipPaths = arrayOf("/version", "/login", "/ping", "/go", "/enter")
    ),
    /**
     * The second skip fragment is a host name.
     */
    AMBSLOT(
        id = "AMBSLOT",
        patternPaths = arrayOf("/h5/v3/"),
        skipPaths = arrayOf("/?token=", "google-analytics.com")
    ),
    PP(
        id = "PP",
        patternPaths = arrayOf("/common/games-html5/", "/lobby/icons/", "/desktop/"),
        skipPaths = arrayOf(
            "/desktop/home",
            "/desktop/assets/api/",
            "/desktop/assets/currency/",
            "/desktop/assets/language_files/"
        )
    ),
    KALAMBA(
        id = "KALAMBA",
        patternPaths = arrayOf("/static/assets/"), skipPaths = arrayOf()
    ),
    SEXY_RT(
        id = "SEXY_RT",
        patternPaths = arrayOf(
            "/games/slots/",
            "/games/assets/"
        ), skipPaths = arrayOf()
    ),
    /**
     * Skip fragments include a version query start and one specific image name.
     */
    SEXY_SEXYBCRT(
        id = "SEXY_SEXYBCRT",
        patternPaths = arrayOf(
            "/images/",
            "/sound/",
            "/imagesPixi/",
            "/js/",
            "/CSS/"
        ), skipPaths = arrayOf("?v=", "AUTORUN.jpg")
    ),
    SEXY_VENUS(
        id = "SEXY_VENUS",
        patternPaths = arrayOf(
            "/imagesPixi/gamehall/",
            "/js/",
            "/CSS/"
        ), skipPaths = arrayOf()
    ),
    SEXY_KINGMAKER(
        id = "SEXY_KINGMAKER",
        patternPaths = arrayOf(
            "/images/",
            "/native/"
        ), skipPaths = arrayOf()
    ),
    RICH88(
        id = "RICH88",
        patternPaths = arrayOf(
            "/game/",
            "/res/"
        ),
        skipPaths = arrayOf("/login/")
    ),
    /**
     * getPatternPaths builds its one pattern as "/<gameId>/res/".
     */
    PS(
        id = "PS",
        patternPaths = arrayOf(),
        skipPaths = arrayOf()
    ),
    MP(
        id = "MP",
        patternPaths = arrayOf("/resource/assets/", "/resource/res/", "/js/"),
        skipPaths = arrayOf()
    ),
    V8(
        id = "V8",
        patternPaths = arrayOf("/md5/"),
        skipPaths = arrayOf()
    ),
    I8(
        id = "I8",
        patternPaths = arrayOf("/\${I8_PREFIX}/resources/"),
        skipPaths = arrayOf()
    ),
    T9(
        id = "T9",
        patternPaths = arrayOf("/static/", "/games/"),
        skipPaths = arrayOf("/index.html")
    ),
    /**
     * Like ICG, its only pattern is the game-id segment added by getPatternPaths.
     */
    AVATARUX(
        id = "AVATARUX",
        patternPaths = arrayOf(),
        skipPaths = arrayOf()
    ),
    YGG_RELAX(
        id = "YGG_RELAX",
        patternPaths = arrayOf("/games/"),
        skipPaths = arrayOf()
    ),
    YGG_YG(
        id = "YGG_YG",
        patternPaths = arrayOf("/images/", "/sounds/", "/bucket/games/"),
        skipPaths = arrayOf()
    ),
    YGG_EVO(
        id = "YGG_EVO",
        patternPaths = arrayOf("/icons/", "/images/", "/animations/"),
        skipPaths = arrayOf()
    ),
    YGG_NLC(
        id = "YGG_NLC",
        patternPaths = arrayOf("/games/"),
        skipPaths = arrayOf()
    ),
    YGG_PNG(
        id = "YGG_PNG",
        patternPaths = arrayOf("/resources/games/", "/resources/common/"),
        skipPaths = arrayOf()
    ),
    SKYWIND(
        id = "SKYWIND",
        patternPaths = arrayOf("/\${SKYWIND_PREFIX}/img/", "/\${SKYWIND_PREFIX}/sounds/"),
        skipPaths = arrayOf()
    ),
    YB(
        id = "YB",
        patternPaths = arrayOf("/games/"),
        skipPaths = arrayOf("/index.html", "/help/")
    ),
    DS88(
        id = "DS88",
        patternPaths = arrayOf("/media/"),
        skipPaths = arrayOf()
    ),
    BONG(
        id = "BONG",
        patternPaths = arrayOf("/assets/lib/"),
        skipPaths = arrayOf()
    ),
    EVO(
        id = "EVO",
        patternPaths = arrayOf("/r1/images", "/assets/sounds"),
        skipPaths = arrayOf()
    ),
    AMBGAMING(
        id = "AMBGAMING",
        patternPaths = arrayOf("/\${AMBGAMING_PREFIX}/assets/"),
        skipPaths = arrayOf()
    ),

    TGG(
        id = "TGG",
        patternPaths = arrayOf("/raw-assets/"),
        skipPaths = arrayOf()
    ),

    /**
     * The pattern holds a host name between slashes, and the skip fragment has no leading slash.
     */
    T1GAMES(
        id = "T1GAMES",
        patternPaths = arrayOf("/game.t1games.app/"),
        skipPaths = arrayOf("parse?token")
    ),

    HS(
        id = "HS",
        patternPaths = arrayOf("/\${HS_PREFIX}/assets/", "/\${HS_PREFIX}/gameinfoassets/"),
        skipPaths = arrayOf()
    ),

    YGR(
        id = "YGR",
        patternPaths = arrayOf("/\${YGR_PREFIX}/assets/", "/slot_commonUI/"),
        skipPaths = arrayOf()
    ),

    SPINIX(
        id = "SPINIX",
        patternPaths = arrayOf("/game/"),
        skipPaths = arrayOf()
    ),

    HG5(
        id = "HG5",
        patternPaths = arrayOf("/\${HG5_PREFIX}/assets/"),
        skipPaths = arrayOf()
    ),

    HRG(
        id = "HRG",
        patternPaths = arrayOf("/LIVE/"),
        skipPaths = arrayOf()
    ),

    /**
     * BTI, THREESING, VD_ONLY_PLAY and VD_BTI declare the same single "/assets/" pattern with no
     * skips. They differ only in id.
     */
    BTI(
        id = "BTI",
        patternPaths = arrayOf("/assets/"),
        skipPaths = arrayOf()
    ),

    BETBY(
        id = "BETBY",
        patternPaths = arrayOf("/competitors/images/", "/static/media/"),
        skipPaths = arrayOf()
    ),

    THREESING(
        id = "THREESING",
        patternPaths = arrayOf("/assets/"),
        skipPaths = arrayOf()
    ),

    WE(
        id = "WE",
        patternPaths = arrayOf("/animations/", "/res/", "/static/resource/"),
        skipPaths = arrayOf()
    ),

    DBG(
        id = "DBG",
        patternPaths = arrayOf("/front/theme/", "/storage/machine/"),
        skipPaths = arrayOf()
    ),

    TITO(
        id = "TITO",
        patternPaths = arrayOf("/FUP/", "/rtc/img/"),
        skipPaths = arrayOf()
    ),

    BNG_BNG(
        id = "BNG_BNG",
        patternPaths = arrayOf("/\${BNG_PREFIX}/assets/"),
        skipPaths = arrayOf()
    ),

    LUCKYSPORT(
        id = "LUCKYSPORT",
        patternPaths = arrayOf("/images/", "/images-v3/"),
        skipPaths = arrayOf()
    ),

    NINEWICKET(
        id = "NINEWICKET",
        patternPaths = arrayOf("/images/mobile/"),
        skipPaths = arrayOf()
    ),

    /**
     * The literal "${PREFIX}" appears on both sides of assets, so both folder orders are listed.
     */
    BIGPOT(
        id = "BIGPOT",
        patternPaths = arrayOf("/assets/\${PREFIX}/", "/\${PREFIX}/assets/"),
        skipPaths = arrayOf()
    ),

    VD_ASTAR(
        id = "VD_ASTAR",
        patternPaths = arrayOf("/astar/assets/"),
        skipPaths = arrayOf()
    ),

    VD_SEXY(
        id = "VD_SEXY",
        patternPaths = arrayOf("/images/player/"),
        skipPaths = arrayOf()
    ),

    VD_MOTIVATION(
        id = "VD_MOTIVATION",
        patternPaths = arrayOf("/ginkgo/motivation/", "/latest/baccarat/", "/static/media/"),
        skipPaths = arrayOf()
    ),

    VD_MGPG(
        id = "VD_MGPG",
        patternPaths = arrayOf("/static/assets/", "/players/"),
        skipPaths = arrayOf()
    ),

    VD_SKYWIND(
        id = "VD_SKYWIND",
        patternPaths = arrayOf("/splash/default/", "/\${PREFIX}/afc/"),
        skipPaths = arrayOf()
    ),

    /**
     * Same paths as FC under a different id.
     */
    VD_FC(
        id = "VD_FC",
        patternPaths = arrayOf("/assets/"),
        skipPaths = arrayOf("/index.html", "/lineSettings.json")
    ),

    VD_ONLY_PLAY(
        id = "VD_ONLY_PLAY",
        patternPaths = arrayOf("/assets/"),
        skipPaths = arrayOf()
    ),

    VD_BTI(
        id = "VD_BTI",
        patternPaths = arrayOf("/assets/"),
        skipPaths = arrayOf()
    ),

    /**
     * Same pattern paths as JDB under a different id.
     */
    VD_JDB(
        id = "VD_JDB",
        patternPaths = arrayOf("/h5/games/js/", "/h5/games/", "/jdb-assetsv3/games/"),
        skipPaths = arrayOf()
    ),

    VD_DBC(
        id = "VD_DBC",
        patternPaths = arrayOf("/assets/", "/font/"),
        skipPaths = arrayOf()
    ),
    /**
     * Same pattern as HRG under a different id.
     */
    VD_HRG(
        id = "VD_HRG",
        patternPaths = arrayOf("/LIVE/"),
        skipPaths = arrayOf()
    ),
    /**
     * The semicolon after the last constant is required before the members below.
     */
    SBO_SBO(
        id = "SBO_SBO",
        patternPaths = arrayOf("/images/"),
        skipPaths = arrayOf()
    );

    /**
     * When gameId is null or empty, this returns the given array itself. Otherwise it returns a
     * new array with "/gameId/" appended and leaves the declared one untouched. ["/shared/"] with
     * "123" gives ["/shared/", "/123/"].
     */
    private fun withGameIdPath(patternPaths: Array<String>, gameId: String?): Array<String> {
        if (gameId.isNullOrEmpty()) return patternPaths

        val gamePathPart = "/$gameId/"
        return patternPaths.toMutableList().apply { add(gamePathPart) }.toTypedArray()
    }

    companion object {
        private val TAG: String = GameProvider::class.java.simpleName

        /**
         * Scans constants in declaration order and returns the first whose id equals the argument
         * ignoring case, so "kp" gives KP. Null or unknown ids give NONE, and reassigning an id
         * changes what matches.
         */
        fun fromId(id: String?): GameProvider {
            return values().find { it.id.equals(id, ignoreCase = true) } ?: NONE
        }
    }

    /**
     * Only CQ9, PG, ICG, AVATARUX, PS and GPS get an extra segment. All others return their
     * declared array, not a copy.
     */
    fun getPatternPaths(gameId: String): Array<String> {
        return when (this) {
            CQ9, PG, ICG, AVATARUX -> withGameIdPath(patternPaths, gameId)
            // gameId "abc" appends "/abc/res/". An empty gameId still yields "/res" here, so a
            // "//res/" segment is added.
            PS -> withGameIdPath(patternPaths, "$gameId/res")
            // replace removes every "gps_", so "gps_42" appends "/42/". A game id of exactly
            // "gps_" becomes empty and adds nothing.
            GPS -> withGameIdPath(patternPaths, gameId.replace("gps_", ""))
            else -> patternPaths
        }
    }
}
