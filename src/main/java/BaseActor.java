/*
 * Pure data holder with no methods: position, facing, size, flags, and an image or an animation
 * chosen by kind.
 */
import javax.microedition.lcdui.Image;

// 地图上可绘制的对象（MapActor 的基类）
abstract class BaseActor {
   short posX;
   short posY;
   byte direction;       // 0=下,1=上,2=左,3=右
   byte kind;            // 0=图片,1=动画
   Image image;
   Animation animation;
   short id;
   String name;
   short width;
   short height;
   short hitHeight;
   boolean visible;
   boolean enabled;
   boolean joined;
   byte typeCode;        // 1=MapActor
}
