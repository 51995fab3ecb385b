/*
 * Holds server settings: store id and name, URL scheme, dispatch and report hosts, and an enabled
 * flag. They are copied from a Builder whose public fields start with the same defaults and are
 * set directly before construction.
 */
package app.config;

public class ServerConfig {

    /**
     * 商店id
     */
    public String store = "gp";

    /**
     * 商店名
     */
    public String storeName = "google";

    /**
     * 域名安全协议 https/http
     */
    public String scheme = "https";

    /**
     * 默认分发接口域名
     */
    public String dispatchHost = "dispatch.host.example";

    /**
     * 默认上报域名
     */
    public String reportHost = "report.host.example";

    /**
     * false unless the builder's flag was set before construction.
     */
    public boolean enabled = false;

    /**
     * Copies every builder value as it stands, with no checks, so a null set on the builder stays
     * null here.
     */
    public ServerConfig(Builder builder) {
        this.store = builder.getStore();
        this.storeName = builder.getStoreName();
        this.scheme = builder.getScheme();
        this.dispatchHost = builder.getDispatchHost();
        this.reportHost = builder.getReportHost();
        this.enabled = Builder.isEnabled(builder);
    }

    public static class Builder {

        /**
         * 商店id
         */
        public String store = "gp";

        /**
         * 商店名
         */
        public String storeName = "google";

        /**
         * 域名安全协议 https/http
         */
        public String scheme = "https";

        /**
         * 默认分发接口域名
         */
        public String dispatchHost = "dispatch.host.example";

        /**
         * 默认上报域名
         */
        public String reportHost = "report.host.example";

        public boolean enabled = false;

        /**
         * Static where the other values use instance getters. It reads the public field directly.
         */
        public static boolean isEnabled(Builder builder) {
            return builder.enabled;
        }

        public String getStoreName() {
            return storeName;
        }

        public String getScheme() {
            return scheme;
        }

        public String getReportHost() {
            return reportHost;
        }

        public String getStore() {
            return store;
        }

        public String getDispatchHost() {
            return dispatchHost;
        }
    }

}
