package app.ads;

/**
 * Bundles a loaded ad object together with its metadata for tracking.
 */
public class AdRecord {
  /**
   * Object is typed loosely so one record can hold an IronSource AdInfo or a MAX ad object.
   */
  public Object adObject;        // the actual ad instance
  public String source;          // e.g. "iron", "max"
  public String sourceSub;       // sub-network name (sanitized)
  public double revenue;         // estimated revenue
  public String pullId;          // unique pull request identifier
  public String payload;         // tracking payload built when the ad loaded
  public Integer code;           // reported as "code" when the ad closes
  public String msg;             // reported as "msg" when the ad closes
  public long coin = 0;          // reported as "coin" when the ad closes

  /**
   * The adType argument is not stored. The sub-network is sanitized so it matches the src_sub key
   * used in event params.
   */
  public AdRecord(Object ad, String src, String subNetwork, String adType, double rev,
                  String pull, String payload) {
    this.adObject    = ad;
    this.source      = src;
    this.sourceSub   = AdManager.sanitizeKey(subNetwork);
    this.revenue      = rev;
    this.pullId      = pull;
    this.payload     = payload;
  }
}
