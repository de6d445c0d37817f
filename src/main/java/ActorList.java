// 地图上的人物：actors[0] 为主角，其后为地图人物与队员；lockedActors 为锁在地图格上的人物
public final class ActorList {
   /**
    * Each addActor or removeActor copies this into a new array one slot longer or shorter; it
    * stays null until the first add.
    */
   BaseActor[] actors;
   BaseActor[] lockedActors;

   /**
    * Appends at the end, so existing indices, including actors[0], keep their positions; adding
    * the same actor twice stores it twice.
    */
   void addActor(BaseActor actor) {
      BaseActor[] grown = new BaseActor[actors == null ? 1 : actors.length + 1];
      if (actors != null) {
         System.arraycopy(actors, 0, grown, 0, actors.length);
      }
      grown[grown.length - 1] = actor;
      actors = grown;
   }

   /**
    * Removes only the first slot holding this exact reference; an absent actor leaves the array
    * unchanged, and removing the last one leaves an empty array, not null.
    */
   void removeActor(BaseActor actor) {
      for (int i = 0; actors != null && i < actors.length; ++i) {
         if (actors[i] == actor) {
            BaseActor[] rest = new BaseActor[actors.length - 1];
            System.arraycopy(actors, 0, rest, 0, i);
            System.arraycopy(actors, i + 1, rest, i, actors.length - i - 1);
            actors = rest;
            return;
         }
      }
   }

   // rects（x,y,w,h 平铺）与 ignore 之外的可见人物的第 part 部分碰撞框相交
   boolean collides(short[] rects, BaseActor[] ignore, int part) {
      for (int i = 0; rects != null && actors != null && i < actors.length; ++i) {
         BaseActor actor = actors[i];
         // Only visible actors with typeCode 1 are tested, which keeps the MapActor cast below
         // valid.
         boolean ignored = actor == null || !actor.visible || actor.typeCode != 1;
         for (int j = 0; !ignored && ignore != null && j < ignore.length; ++j) {
            ignored = ignore[j] == actor;
         }
         if (!ignored && TextUtil.intersects(rects, ((MapActor) actor).getHitBoxAt(part))) {
            return true;
         }
      }
      return false;
   }
}
