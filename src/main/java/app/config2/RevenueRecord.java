package app.config2;

/**
 * Revenue report of one shown ad, sent by AdReporter.report.
 */
public class RevenueRecord {
    public String scene;
    public String appId;
    public String pullId;
    public String deviceInfo;
    public long arpu;
    public long coin;
    public String hint;
    public long bid;
}
