/**
 * Each array lists the raw key codes that count as one logical key, so a key matches if any entry
 * equals it; numbers starts with ten null entries.
 */
public class KeyCodes {
   public static final int KEY_OK = -6;
   public static final int KEY_BACK = -7;
   public static short[] up = {-1, 50};
   public static short[] down = {-2, 56};
   public static short[] left = {-3, 52};
   public static short[] right = {-4, 54};
   public static short[] ok = {-5, 53};
   public static short[] softLeft = {-6, -21};
   public static short[] softRight = {-7, -22};
   public static short[] star = {42};
   public static short[] pound = {35};
   public static short[][] numbers = new short[10][];
}
