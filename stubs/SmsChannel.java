// Stand-in for the SMS billing channel (the operator's billing service is not rebuilt):
// it offers no free message, no number and no text; its description says that nothing can be bought.
public class SmsChannel {
   public String freeContent() {
      return null;
   }

   public String freeNumber() {
      return "";
   }

   public String number() {
      return "";
   }

   public String content() {
      return "";
   }

   public String description() {
      return "本版本没有短信计费服务，无法购买";
   }

   public int price() {
      return 0;
   }

   public int messageCount() {
      return 1;
   }
}
