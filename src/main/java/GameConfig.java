/**
 * Holds the program's settings as static fields, which loadConfig fills from two text resources.
 * /bin/config.txt supplies rendering, music, storage, caching, logo and portal options, and
 * /bin/key.bin supplies key codes. Each value is pulled by its key name through the TextUtil
 * getters. The field initialisers are only the values in place before loadConfig runs, because it
 * overwrites most fields with whatever the getters return.
 */
public final class GameConfig {
   public static byte cutMapImg;
   public static byte cutAvImg;
   public static byte cutImg;
   public static boolean allowMusic;
   public static boolean playMusic;
   /**
    * loadConfig does not set this field, so it keeps 80 unless other code changes it.
    */
   public static byte musicVolume = 80;
   public static boolean notUseMusicClose;
   public static boolean allowDebug;
   public static boolean debug;
   public static String model;
   public static short[] screenSize;
   public static byte rmsCount;
   public static boolean useStart;
   public static boolean useEnemyFlash;
   public static boolean unloadBeforeBattle;
   public static boolean moreSleep;
   public static byte pansShowType = 3;
   public static String[] logo;
   public static short[] logoTime;
   public static int[] logoBgColor;
   public static boolean enableSkip = false;
   public static byte defaultGroup = 8;
   public static String[] crack;
   public static boolean cacheTxt;
   public static byte cacheTxtGroup;
   public static boolean cacheMap;
   public static byte cacheMapGroup;
   public static boolean cacheAv;
   public static byte cacheAvGroup;
   public static boolean cacheMusic;
   public static byte cacheMusicGroup;
   public static boolean needCopyRight;
   public static boolean useImgColorTable;
   /**
    * Starts true and is cleared when any of the four cache flags is on. loadConfig never sets it
    * back to true, and DialogBox empties image cache group 0 while it stays true.
    */
   public static boolean cacheOff = true;
   public static boolean allowFrameSkip = false;
   public static boolean useGlassMirror = true;
   public static boolean useWaterMirror = true;
   public static boolean useAlphaMirror = true;
   public static String portalLabel, portalUrl, aboutTextOverride;

   /**
    * Reads both files in turn and assigns fields in order. Later assignments override earlier
    * ones: playMusic is replaced by the allowMusic rule, and cacheOff is derived from the cache
    * flags read after it.
    */
   public static void loadConfig() {
      String text = TextUtil.readText("/bin/config.txt");
      cutMapImg = TextUtil.getByte(text, "cutMapImg");
      cutAvImg = TextUtil.getByte(text, "cutAvImg");
      cutImg = TextUtil.getByte(text, "cutImg");
      allowMusic = TextUtil.getBoolean(text, "allowMusic");
      playMusic = TextUtil.getBoolean(text, "playMusic");
      notUseMusicClose = TextUtil.getBoolean(text, "notUseMusicClose");
      // The key is looked up with the spelling "alowDebug", so the config file must use that
      // spelling for this field.
      allowDebug = TextUtil.getBoolean(text, "alowDebug");
      debug = TextUtil.getBoolean(text, "debug");
      model = TextUtil.getString(text, "model");
      allowFrameSkip = TextUtil.getBoolean(text, "allowUseFrameSkip");
      useGlassMirror = TextUtil.getBoolean(text, "useGlassMirror");
      useWaterMirror = TextUtil.getBoolean(text, "useWaterMirror");
      useAlphaMirror = TextUtil.getBoolean(text, "useAlphaMirror");
      // A missing model becomes a single space, so later uses of model do not get null.
      if (model == null) {
         model = " ";
      }

      TextUtil.getString(text, "modelNo");
      screenSize = TextUtil.getShorts(text, "screenSize");
      rmsCount = TextUtil.getByte(text, "rmsCount");
      TextUtil.getStrings(text, "rmsName");
      // A zero count, whether missing or written as 0, falls back to 3.
      if (rmsCount == 0) {
         rmsCount = 3;
      }

      crack = TextUtil.getStrings(text, "crack");
      // playMusic simply mirrors allowMusic, so the playMusic value read above does not survive.
      if (allowMusic) {
         playMusic = true;
      } else {
         playMusic = false;
      }

      cacheTxt = TextUtil.getBoolean(text, "cacheTxt");
      cacheTxtGroup = TextUtil.getByte(text, "cacheTxtGroup");
      cacheMap = TextUtil.getBoolean(text, "cacheMap");
      cacheMapGroup = TextUtil.getByte(text, "cacheMapGroup");
      cacheAv = TextUtil.getBoolean(text, "cacheAv");
      cacheAvGroup = TextUtil.getByte(text, "cacheAvGroup");
      cacheMusic = TextUtil.getBoolean(text, "cacheMusic");
      cacheMusicGroup = TextUtil.getByte(text, "cacheMusicGroup");
      needCopyRight = TextUtil.getBoolean(text, "needCopyRight");
      useImgColorTable = TextUtil.getBoolean(text, "useImgColorTable");
      if (cacheTxt || cacheMap || cacheAv || cacheMusic) {
         cacheOff = false;
      }

      useStart = TextUtil.getBoolean(text, "useStart");
      useEnemyFlash = TextUtil.getBoolean(text, "useEnemyFlash");
      unloadBeforeBattle = TextUtil.getBoolean(text, "unloadBeforeBattle");
      moreSleep = TextUtil.getBoolean(text, "moreSleep");
      pansShowType = TextUtil.getByte(text, "pansShowType");
      logo = TextUtil.getStrings(text, "logo");
      logoTime = TextUtil.getShorts(text, "logoTime");
      logoBgColor = TextUtil.getInts(text, "logoBgColor");
      portalLabel = TextUtil.getString(text, "portalLabel");
      portalUrl = TextUtil.getString(text, "portalUrl");
      aboutTextOverride = TextUtil.getString(text, "aboutTextOverride");
      // The key file is parsed with the same getters.
      text = TextUtil.readText("/bin/key.bin");
      short[] codes;
      // Each binding is replaced only when its key is present, so KeyCodes keeps its existing
      // codes otherwise. A binding is an array, so one action can have several key codes.
      if ((codes = TextUtil.getShorts(text, "u")) != null) {
         KeyCodes.up = codes;
      }

      if ((codes = TextUtil.getShorts(text, "d")) != null) {
         KeyCodes.down = codes;
      }

      if ((codes = TextUtil.getShorts(text, "l")) != null) {
         KeyCodes.left = codes;
      }

      if ((codes = TextUtil.getShorts(text, "r")) != null) {
         KeyCodes.right = codes;
      }

      if ((codes = TextUtil.getShorts(text, "ok")) != null) {
         KeyCodes.ok = codes;
      }

      if ((codes = TextUtil.getShorts(text, "sl")) != null) {
         KeyCodes.softLeft = codes;
      }

      if ((codes = TextUtil.getShorts(text, "sr")) != null) {
         KeyCodes.softRight = codes;
      }

      // Rows lie between "number:" and "end" and are split at "=". Row i replaces
      // KeyCodes.numbers[i] when it is non-null, so the table must not have more rows than numbers
      // has slots.
      short[][] numberKeys = TextUtil.getShortTable(text, "number:", "end", "=");

      for(int index = 0; numberKeys != null && index < numberKeys.length; ++index) {
         if (numberKeys[index] != null) {
            KeyCodes.numbers[index] = numberKeys[index];
         }
      }

      if ((codes = TextUtil.getShorts(text, "star")) != null) {
         KeyCodes.star = codes;
      }

      if ((codes = TextUtil.getShorts(text, "pound")) != null) {
         KeyCodes.pound = codes;
      }

   }
}
