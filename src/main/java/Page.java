import javax.microedition.lcdui.Graphics;

// A purchase page (ItemShop, GiftShopScene): painted by the root, told the result of an SMS purchase.
public interface Page {
   void paint(Graphics g);

   void onPurchaseResult(int code, String message);
}
