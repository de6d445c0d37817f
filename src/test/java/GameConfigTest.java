import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameConfigTest {
   @BeforeClass
   public static void device() {
      Emulator.init();
   }

   @Test
   public void loadConfigReadsTheShippedConfigAndKeyFiles() {
      GameConfig.loadConfig();
      assertEquals(3, GameConfig.pansShowType);
      assertEquals("default", GameConfig.model);
      assertArrayEquals(new short[] {240, 320}, GameConfig.screenSize);
      assertEquals(3, GameConfig.rmsCount);
      assertTrue(GameConfig.allowMusic && GameConfig.playMusic);
      assertFalse(GameConfig.useStart);
      assertTrue(GameConfig.useWaterMirror);
      assertTrue(GameConfig.cacheOff);
      assertNull(GameConfig.logo);
      assertEquals("", GameConfig.portalLabel);
      assertNull(GameConfig.aboutTextOverride);

      assertArrayEquals(new short[] {-1, 50}, KeyCodes.up);
      assertArrayEquals(new short[] {-2, 56}, KeyCodes.down);
      assertArrayEquals(new short[] {-3, 52}, KeyCodes.left);
      assertArrayEquals(new short[] {-4, 54}, KeyCodes.right);
      assertArrayEquals(new short[] {-5, 53}, KeyCodes.ok);
      assertArrayEquals(new short[] {KeyCodes.KEY_OK}, KeyCodes.softLeft);
      assertArrayEquals(new short[] {KeyCodes.KEY_BACK}, KeyCodes.softRight);
      assertArrayEquals(new short[] {42}, KeyCodes.star);
      assertArrayEquals(new short[] {35}, KeyCodes.pound);
      for (int i = 0; i < 10; ++i) {
         assertArrayEquals(new short[] {(short) (48 + i)}, KeyCodes.numbers[i]);
      }
   }
}
