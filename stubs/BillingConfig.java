// Stand-in for the SMS billing service's settings: no price cap (so no pay point ever becomes free);
// the two bytes are only kept in the shop record.
public class BillingConfig {
   public static int priceCap = 0;
   public static byte smsMode;
   public static byte smsState;
}
