// Stand-in for the SMS billing service's sender: it sends nothing and answers unpaid
// (code 1, "发送失败") about half a second later on its own thread, as the real service answers
// after the page has set its waiting state. Only a test may set answerPaid to make it answer 0.
public class SmsSender {
   static boolean answerPaid;

   public static void send(String number, String text, final Page listener) {
      new Thread() {
         public void run() {
            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
            }

            if (answerPaid) {
               listener.onPurchaseResult(0, "");
            } else {
               listener.onPurchaseResult(1, "发送失败");
            }
         }
      }.start();
   }
}
