// 地图的不可通行区：block 为阻挡，water 为水面（也不可通行，岸边人物有倒影）；都是 x,y,w,h 平铺
public final class BlockLayer {
   short[] blocks;
   short[] water;

   // kind：1 阻挡，2 水面
   short[] getRegion(int kind) {
      return kind == 2 ? water : blocks;
   }

   boolean isBlocked(short[] rects) {
      return TextUtil.intersects(rects, blocks) || TextUtil.intersects(rects, water);
   }
}
