// Stand-in for the SMS billing service's channel factory: always hands out the stand-in channel, never null.
public class SmsChannelFactory {
   public static SmsChannel create(String game, String channel, String a, String b, String type) {
      return new SmsChannel();
   }
}
