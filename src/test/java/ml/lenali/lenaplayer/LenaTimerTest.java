package ml.lenali.lenaplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LenaTimerTest {
    @Test
    public void msToStringDropsEmptyUnits() {
        assertEquals(":05", LenaTimer.msToString(5_400));
        assertEquals("2:03", LenaTimer.msToString(123_000));
        assertEquals("1:01:01", LenaTimer.msToString(3_661_000));
    }
}
