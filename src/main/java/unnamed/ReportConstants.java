package unnamed;

public final class ReportConstants {

    private static final String REPORT_VERSION = "1";

    public enum SignalType {
        /**
         * Its name, "NATIVE", is what the reporter receives as signalType.
         */
        NATIVE
    }

    private ReportConstants() {
    }

    public static String getReportVersion() {
        return REPORT_VERSION;
    }
}
