/*
 * Wraps one Loader with the playback position, the current action (sequence) and the current
 * frame, so callers draw and step an animation without handling Loader indexes. load builds the
 * Loader and resets to action 0, frame 0. setAction and setFrame clamp to the counts the Loader
 * reports, and nextFrame either wraps around or holds on the last frame. While no data is loaded,
 * the counts report 1 and the draw calls do nothing.
 */
import javax.microedition.lcdui.Graphics;

// Play state (position, action, frame) over the data of one .av file (Loader).
public class Animation {
   static int loadProgress;
   Loader data;
   short posX;
   short posY;
   boolean visible = true;
   boolean flipped;
   private int action;
   private int frame;
   private int mode;

   // pics: the picture directory, with or without the closing "/"; null = "pics" next to the .av
   public void load(String av, String pics, int group) {
      if (pics == null) {
         // Uses the directory of the .av file: "/map/hero.av" gives "/map/pics". With no '/',
         // lastIndexOf returns -1 and the result is just "pics".
         pics = av.substring(0, av.lastIndexOf('/') + 1) + "pics";
      }
      this.data = new Loader();
      this.data.load(av, pics);
      this.data.configure(null, null, group);
      this.data.prepare();
      this.data.finish();
      this.action = 0;
      this.frame = 0;
   }

   public void load(String av, int group) {
      this.load(av, null, group);
   }

   public void setPosition(int x, int y) {
      this.posX = (short) x;
      this.posY = (short) y;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public void draw(Graphics g) {
      if (this.visible && this.data != null) {
         this.data.drawFrame(g, this.action, this.frame, this.posX, this.posY, this.flipped);
      }
   }

   // flipY: the frame upside down below posY (water reflection); tinted while data.tintMode != 0
   public void drawWithFlags(Graphics g, boolean flipX, boolean flipY) {
      if (this.visible && this.data != null) {
         // flipped != flipX acts as XOR, so asking to flip an animation that is already flipped
         // draws it unflipped.
         this.data.drawFrame(g, this.action, this.frame, this.posX, this.posY, this.flipped != flipX, flipY);
      }
   }

   public void drawHitBoxes(Graphics g) {
      for (int part = 1; part <= 2; ++part) {
         short[] rects = this.getFrameRect(0, part);
         // Each rectangle takes four shorts, x, y, w, h. Parts 1 and 2 are fetched and drawn
         // separately.
         for (int i = 0; rects != null && i < rects.length; i += 4) {
            g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
         }
      }
   }

   public void nextFrame(boolean loop) {
      if (++this.frame >= this.frameCount()) {
         // Example with 4 frames, at frame 3: looping goes to 0, otherwise the frame stays at 3.
         this.frame = loop ? 0 : this.frameCount() - 1;
      }
   }

   public void setFrame(int frame) {
      this.frame = Math.max(0, Math.min(frame, this.frameCount() - 1));
   }

   public int getFrame() {
      return this.frame;
   }

   public int getFrameCount(int action) {
      return this.data == null ? 1 : this.data.frameCount(action);
   }

   public int frameCount() {
      return this.getFrameCount(this.action);
   }

   public void setAction(int action) {
      // The action is clamped to 0..count-1. The frame resets only when the action actually
      // changes, so setting the current action again keeps playback going.
      action = Math.max(0, Math.min(action, this.getSequenceCount() - 1));
      if (action != this.action) {
         this.action = action;
         this.frame = 0;
      }
   }

   public int getAction() {
      return this.action;
   }

   public int getSequenceCount() {
      return this.data == null ? 1 : this.data.actionCount();
   }

   public short[] getBounds() {
      return this.data == null ? null : this.data.getBounds();
   }

   public short[] getFrameRect(int unused, int part) {
      return this.data == null ? null : this.data.getHitRects(this.action, this.frame, this.posX, this.posY, part);
   }
}
