// Stand-in for the server platform's class emds.util.Duration.
package emds.util;

public class Duration {

    private final long amount;
    private final TimeUnit unit;

    public Duration(long amount, TimeUnit unit) {
        if (unit == null) {
            throw new IllegalArgumentException("time unit is null");
        }
        this.amount = amount;
        this.unit = unit;
    }

    public long toMillis() {
        return Math.multiplyExact(amount, unit.millis);
    }
}
