// Stand-in for the server platform's class emds.util.TimeUnit.
package emds.util;

public enum TimeUnit {
    SECOND(1000L);

    final long millis;

    TimeUnit(long millis) {
        this.millis = millis;
    }
}
