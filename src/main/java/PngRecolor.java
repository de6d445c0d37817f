/**
 * Produces recoloured copies of PNG image bytes by editing only the palette chunk: a colour swap,
 * a darkening by percent and a grayscale. Each public method copies the input and locates the
 * palette data with findPalette. It then rewrites the RGB triples in place, recomputes the chunk's
 * CRC with crc32 and stores it big-endian right after the data. Input whose palette is not found
 * before the image data comes back as an unchanged copy, and recolor returns null when png or
 * toColors is null.
 */
public final class PngRecolor {
   /**
    * The standard reflected CRC-32 table used for PNG chunk checks, with one entry for each byte
    * value.
    */
   private static int[] crcTable = new int[256];

   static {
      for(int index = 0; index < 256; ++index) {
         int crc = index;

         for(int bit = 0; bit < 8; ++bit) {
            if ((crc & 1) == 1) {
               crc = -306674912 ^ crc >>> 1;
            } else {
               crc >>>= 1;
            }

            // The entry is written on every bit step, so the value left after the eighth step is
            // the final entry.
            crcTable[index] = crc;
         }
      }

   }

   /**
    * With fromColors null, every palette entry becomes toColors[0]. Otherwise each entry is
    * compared with fromColors in order, and the first match takes the toColors colour at the same
    * index, or the last toColors colour when toColors is shorter: from {A, B, C} to {X, Y} maps C
    * to Y. Colours are 0xRRGGBB ints.
    */
   public static byte[] recolor(byte[] png, int[] fromColors, int[] toColors) {
      byte[] copy;
      if (png != null && toColors != null) {
         if (png == null) {
            return null;
         } else {
            int length = png.length;
            copy = new byte[length];
            System.arraycopy(png, 0, copy, 0, length);
            int[] palette;
            if ((palette = findPalette(copy)) != null) {
               for(int pos = palette[0]; pos < palette[0] + palette[1]; pos += 3) {
                  if (fromColors != null) {
                     for(int color = 0; color < fromColors.length; ++color) {
                        byte fromRed = (byte)(fromColors[color] >> 16 & 255);
                        byte fromGreen = (byte)(fromColors[color] >> 8 & 255);
                        byte fromBlue = (byte)fromColors[color];
                        byte toRed;
                        byte toGreen;
                        byte toBlue;
                        if (color < toColors.length) {
                           toRed = (byte)(toColors[color] >> 16 & 255);
                           toGreen = (byte)(toColors[color] >> 8 & 255);
                           toBlue = (byte)toColors[color];
                        } else {
                           toRed = (byte)(toColors[toColors.length - 1] >> 16 & 255);
                           toGreen = (byte)(toColors[toColors.length - 1] >> 8 & 255);
                           toBlue = (byte)toColors[toColors.length - 1];
                        }

                        if (copy[pos] == fromRed && copy[pos + 1] == fromGreen && copy[pos + 2] == fromBlue) {
                           copy[pos] = toRed;
                           copy[pos + 1] = toGreen;
                           copy[pos + 2] = toBlue;
                           // The break stops at the first match, so a replaced entry is not
                           // matched again against later from-colours.
                           break;
                        }
                     }
                  } else {
                     byte toRed = (byte)(toColors[0] >> 16);
                     byte toGreen = (byte)(toColors[0] >> 8);
                     byte toBlue = (byte)toColors[0];
                     copy[pos] = toRed;
                     copy[pos + 1] = toGreen;
                     copy[pos + 2] = toBlue;
                  }
               }

               // rewrite the CRC of the changed palette chunk
               int crc = crc32(copy, palette[0] - 4, palette[1] + 4);
               // The CRC covers the chunk type and data, starting 4 bytes before the data, and is
               // written big-endian into the 4 bytes after the data. Example: data at 41 with
               // length 48 gives a CRC over bytes 37..88, written to 89..92.
               copy[palette[0] - 1 + palette[1] + 4] = (byte)crc;
               copy[palette[0] - 1 + palette[1] + 3] = (byte)(crc >>> 8);
               copy[palette[0] - 1 + palette[1] + 2] = (byte)(crc >>> 16);
               copy[palette[0] - 1 + palette[1] + 1] = (byte)(crc >> 24);
               return copy;
            } else {
               return copy;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Scales each channel by percent/100 with integer division: red 200 at 50 percent becomes 100.
    * A percent above 100 leaves both the palette and the CRC untouched, so the result is a plain
    * copy.
    */
   public static byte[] darken(byte[] png, int percent) {
      if (png == null) {
         return null;
      } else {
         int length = png.length;
         byte[] copy = new byte[length];
         System.arraycopy(png, 0, copy, 0, length);
         int[] palette;
         if ((palette = findPalette(copy)) != null) {
            for(int pos = palette[0]; pos < palette[0] + palette[1]; pos += 3) {
               short red = (short)(copy[pos] & 255);
               short green = (short)(copy[pos + 1] & 255);
               short blue = (short)(copy[pos + 2] & 255);
               if (percent <= 100) {
                  copy[pos] = (byte)(red * percent / 100);
                  copy[pos + 1] = (byte)(green * percent / 100);
                  copy[pos + 2] = (byte)(blue * percent / 100);
               }
            }

            if (percent <= 100) {
               int crc = crc32(copy, palette[0] - 4, palette[1] + 4);
               copy[palette[0] - 1 + palette[1] + 4] = (byte)crc;
               copy[palette[0] - 1 + palette[1] + 3] = (byte)(crc >>> 8);
               copy[palette[0] - 1 + palette[1] + 2] = (byte)(crc >>> 16);
               copy[palette[0] - 1 + palette[1] + 1] = (byte)(crc >> 24);
            }

            return copy;
         } else {
            return copy;
         }
      }
   }

   // Finds the PLTE chunk: returns {data offset, data length}, or null if IDAT comes first.
   private static int[] findPalette(byte[] data) {
      if (data == null) {
         return null;
      } else {
         String[] plte = new String[]{"50", "4c", "54", "45"};
         String[] idat = new String[]{"49", "44", "41", "54"};
         // Counts consecutive bytes matched so far of a chunk name; both names share this counter.
         int matched = 0;

         for(int pos = 0; pos < data.length; ++pos) {
            // Integer.toHexString gives lowercase hex without leading zeros for bytes 0..127,
            // matching the two-digit strings. Bytes above 127 sign-extend to eight-digit strings
            // and never match.
            if (Integer.toHexString(data[pos]).equals(plte[matched])) {
               ++matched;
               if (matched >= 4) {
                  int start = pos + 1;
                  // The 4-byte big-endian length sits just before the 4-byte name. If the name
                  // ends at pos 40, it starts at 37, the length is read from 33..36, and the data
                  // starts at 41.
                  int length = ((data[pos - 3 - 4] & 255) << 24) + ((data[pos - 3 - 3] & 255) << 16)
                        + ((data[pos - 3 - 2] & 255) << 8) + (data[pos - 3 - 1] & 255);
                  return new int[]{start, length};
               }
            } else if (Integer.toHexString(data[pos]).equals(idat[matched])) {
               ++matched;
               if (matched >= 4) {
                  // Image data reached first means the file has no palette ahead of its pixels.
                  return null;
               }
            } else if (matched != 0) {
               matched = 0;
               --pos;  // this byte may start a chunk name
            }
         }

         return null;
      }
   }

   /**
    * Weights red, green and blue 3:6:1 out of 10: (100, 200, 50) gives (300 + 1200 + 50) / 10 =
    * 155 on all three channels.
    */
   public static byte[] grayscale(byte[] png, int[] colors) {
      if (png == null) {
         return null;
      } else {
         int length = png.length;
         byte[] copy = new byte[length];
         System.arraycopy(png, 0, copy, 0, length);
         int[] palette;
         if ((palette = findPalette(copy)) != null) {
            for(int pos = palette[0]; pos < palette[0] + palette[1]; pos += 3) {
               short red = (short)(copy[pos] & 255);
               short green = (short)(copy[pos + 1] & 255);
               short blue = (short)(copy[pos + 2] & 255);
               int gray = (red * 3 + green * 6 + blue) / 10;
               copy[pos] = (byte)gray;
               copy[pos + 1] = (byte)gray;
               copy[pos + 2] = (byte)gray;
            }

            int crc = crc32(copy, palette[0] - 4, palette[1] + 4);
            // Uses the same big-endian CRC placement as the other methods, written with offsets
            // counted from palette[0] + palette[1].
            copy[palette[0] + palette[1] + 3] = (byte)crc;
            copy[palette[0] + palette[1] + 2] = (byte)(crc >>> 8);
            copy[palette[0] + palette[1] + 1] = (byte)(crc >>> 16);
            copy[palette[0] + palette[1]] = (byte)(crc >> 24);
            return copy;
         } else {
            return copy;
         }
      }
   }

   /**
    * Computes the CRC over length bytes starting at offset: it starts from all ones, folds each
    * byte through the table and inverts the result at the end.
    */
   private static int crc32(byte[] data, int offset, int length) {
      int crc = -1;

      for(int pos = 0; pos < length; ++pos) {
         crc = crcTable[(crc ^ data[offset + pos]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }
}
