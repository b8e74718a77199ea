/*
 * Creates the language entries in one static initializer, each a LanguageItem built from a code
 * and a display name. Seventeen of them are kept in named constants, and DEFAULT points at one of
 * those. The remaining entries are created and dropped at once, so any effect they have comes from
 * the LanguageItem constructor alone.
 */
package unnamed;

public final class Languages {
    /**
     * Each static final field must be assigned exactly once in the static block, and the compiler
     * rejects a field left unset, so a new constant needs its own assignment there.
     */
    public static final LanguageItem ENGLISH;
    public static final LanguageItem RUSSIAN;
    public static final LanguageItem ROMANIAN;
    public static final LanguageItem ARMENIAN;
    public static final LanguageItem TAJIK;
    public static final LanguageItem MONGOLIAN;
    public static final LanguageItem TURKMEN;
    public static final LanguageItem UZBEK;
    public static final LanguageItem KYRGYZ;
    public static final LanguageItem GEORGIAN;
    public static final LanguageItem AZERBAIJANI;
    public static final LanguageItem BULGARIAN;
    public static final LanguageItem KAZAKH;
    public static final LanguageItem BELARUSIAN;
    public static final LanguageItem UKRAINIAN;
    public static final LanguageItem DUTCH;
    public static final LanguageItem GERMAN;

    public static final LanguageItem DEFAULT;

    /**
     * The final modifier fixes only the array reference; its elements can still be changed by any
     * caller.
     */
    public static final int[] codes;

    static {
        // Entries are constructed in the order listed. Each named constant takes the object from
        // its own construction call, so it is one of these entries and not a separate copy.
        new LanguageItem("af", "Afrikaans");
        new LanguageItem("sq", "Shqip");
        new LanguageItem("am", "\u12a0\u121b\u122d\u129b");
        // A few entries pass a third argument of true, while the rest use the two-argument
        // constructor.
        new LanguageItem("ar", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", true);
        ARMENIAN = new LanguageItem("hy", "\u0540\u0561\u0575\u0565\u0580\u0565\u0576");
        new LanguageItem("as", "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be");
        AZERBAIJANI = new LanguageItem("az", "Az\u0259rbaycan Dili");
        new LanguageItem("eu", "Euskara");
        BELARUSIAN = new LanguageItem("be", "\u0411\u0435\u043b\u0430\u0440\u0443\u0441\u043a\u0430\u044f");
        new LanguageItem("bn", "\u09ac\u09be\u0982\u09b2\u09be");
        new LanguageItem("bn_bd", "Bengali(Bangladesh)");
        new LanguageItem("bs", "Bosanski Jezik");
        BULGARIAN = new LanguageItem("bg", "\u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438 \u0435\u0437\u0438\u043a");
        new LanguageItem("ca", "Catal\u00e0");
        new LanguageItem("zh_hk", "\u5ee3\u6771\u8a71");
        new LanguageItem("zh_cn", "\u7b80\u4f53\u5b57");
        new LanguageItem("zh_tw", "\u767d\u8a71\u6587");
        new LanguageItem("hr", "Hrvatski");
        new LanguageItem("cs", "\u010desky");
        new LanguageItem("da", "Dansk");
        DUTCH = new LanguageItem("nl", "Nederlands");
        ENGLISH = new LanguageItem("en", "English");
        new LanguageItem("en_us", "English(US)");
        new LanguageItem("et", "Eesti");
        new LanguageItem("fa", "\u0641\u0627\u0631\u0633\u06cc", true);
        new LanguageItem("fi", "Suomi");
        new LanguageItem("fr", "Fran\u00e7ais");
        new LanguageItem("fr_ca", "Fran\u00e7ais(Canada)");
        new LanguageItem("gl", "Galego");
        GEORGIAN = new LanguageItem("ka", "\u10e5\u10d0\u10e0\u10d7\u10e3\u10da\u10d8");
        GERMAN = new LanguageItem("de", "Deutsch");
        new LanguageItem("el", "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac");
        new LanguageItem("gu", "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0");
        new LanguageItem("ha", "\u0647\u064e\u0648\u064f\u0633\u064e");
        new LanguageItem("he", "\u05e2\u05d1\u05e8\u05d9\u05ea", true);
        new LanguageItem("hi", "\u0939\u093f\u0928\u094d\u0926\u0940");
        new LanguageItem("hu", "Magyar");
        new LanguageItem("is", "\u00cdslenska");
        new LanguageItem("ig", "As\u1ee5s\u1ee5 Igbo");
        new LanguageItem("id", "Bahasa Indonesia");
        new LanguageItem("it", "Italiano");
        new LanguageItem("ja", "\u65e5\u672c\u8a9e");
        new LanguageItem("kn", "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1");
        new LanguageItem("ks", "\u0915\u0936\u094d\u092e\u0940\u0930\u0940", true);
        KAZAKH = new LanguageItem("kk", "\u049a\u0430\u0437\u0430\u049b \u0442\u0456\u043b\u0456");
        new LanguageItem("km", "\u1797\u17b6\u179f\u17b6\u1781\u17d2\u1798\u17c2\u179a");
        KYRGYZ = new LanguageItem("ky", "\u043a\u044b\u0440\u0433\u044b\u0437 \u0442\u0438\u043b\u0438");
        new LanguageItem("ko", "\ud55c\uad6d\uc5b4");
        new LanguageItem("lo", "\u0e9e\u0eb2\u0eaa\u0eb2\u0ea5\u0eb2\u0ea7");
        new LanguageItem("lv", "Latvie\u0161u valoda");
        new LanguageItem("ln", "Ling\u00e1la");
        new LanguageItem("lt", "Lietuvi\u0173 Kalba");
        new LanguageItem("mk", "M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438 J\u0430\u0437\u0438\u043a");
        new LanguageItem("mg", "Malagasy Fiteny");
        new LanguageItem("ms", "\u0628\u0647\u0627\u0633 \u0645\u0644\u0627\u064a\u0648");
        new LanguageItem("ml", "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02");
        new LanguageItem("mr", "\u092e\u0930\u093e\u0920\u0940");
        MONGOLIAN = new LanguageItem("mn", "\u043c\u043e\u043d\u0433\u043e\u043b");
        new LanguageItem("no", "Norsk");
        new LanguageItem("or", "\u0b13\u0b21\u0b3c\u0b3f\u0b06");
        new LanguageItem("fa_af", "\u200f\u062f\u0631\u0649\u200e");
        new LanguageItem("pl", "Polski");
        new LanguageItem("pt", "Portugu\u00eas");
        new LanguageItem("pt_br", "Portugu\u00eas(Brasil)");
        new LanguageItem("pa", "\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40");
        new LanguageItem("ps", "\u067e\u069a\u062a\u0648", true);
        ROMANIAN = new LanguageItem("ro", "Rom\u00e2n\u0103");
        RUSSIAN = new LanguageItem("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
        new LanguageItem("sr", "C\u0440\u043f\u0441\u043a\u0438");
        new LanguageItem("st", "Sesotho");
        new LanguageItem("si", "\u0dc3\u0dd2\u0d82\u0dc4\u0dbd");
        new LanguageItem("sk", "Sloven\u010dina");
        new LanguageItem("sl", "Sloven\u0161\u010dina");
        new LanguageItem("es", "Espa\u00f1ol");
        new LanguageItem("es_us", "Espa\u00f1ol(Estados Unidos)");
        new LanguageItem("es_mx", "Espa\u00f1ol(M\u00e9jico)");
        new LanguageItem("sw", "Kiswahili");
        new LanguageItem("sv", "Svenska");
        new LanguageItem("tl", "Wikang Tagalog");
        TAJIK = new LanguageItem("tg", "\u0442\u043e\u04b7\u0438\u043a\u04e3");
        new LanguageItem("ta", "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd");
        new LanguageItem("te", "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41");
        new LanguageItem("th", "\u0e44\u0e17\u0e22");
        new LanguageItem("tr", "T\u00fcrk\u00e7e");
        TURKMEN = new LanguageItem("tk", "\u0422\u04af\u0440\u043a\u043c\u0435\u043d");
        new LanguageItem("tk", "T\u00fcrkmen Dili");
        UKRAINIAN = new LanguageItem("uk", "Y\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430");
        new LanguageItem("ur", "\u0627\u0631\u062f\u0648", true);
        UZBEK = new LanguageItem("uz", "O\u2018zbek");
        new LanguageItem("vi", "Ti\u1ebfng Vi\u1ec7t");
        new LanguageItem("xh", "IsiXhosa");
        new LanguageItem("yo", "Yor\u00f9b\u00e1");
        new LanguageItem("zu", "IsiZulu");
        // DEFAULT is the same object as ENGLISH, so a reference comparison treats them as one.
        DEFAULT = ENGLISH;
        new Short((short) 100);
        new Short((short) 101);
        new Short((short) 102);
        // The array is created once, when the class is initialized.
        codes = new int[] {16385, 16386};
    }
}
