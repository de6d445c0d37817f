// 地图的不可通行区：block 为阻挡，water 为水面（也不可通行，岸边人物有倒影）；都是 x,y,w,h 平铺
public final class BlockLayer {
   short[] blocks;
   short[] water;

   // kind：1 阻挡，2 水面
   short[] getRegion(int kind) {
      return kind == 2 ? water : blocks;
   }

   boolean isBlocked(short[] rects) {
      for (int kind = 1; kind <= 2; ++kind) {
         short[] region = getRegion(kind);
         for (int i = 0; rects != null && region != null && i < rects.length - 3; i += 4) {
            for (int j = 0; j < region.length - 3; j += 4) {
               if (TextUtil.intersects(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], region[j], region[j + 1], region[j + 2], region[j + 3])) {
                  return true;
               }
            }
         }
      }
      return false;
   }
}
