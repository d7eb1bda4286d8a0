package engine.sprite;

/**
 * Steps input along signal, correcting signal whenever input drops below the table height.
 */
public class AudioPredictor extends FixedMath {
    Curve output, prevEstimate, estimate, working;
    int mode, lag, period;

    public int gap;
    public Curve input, signal, peakHint;
    Curve upperCandidate, lowerCandidate;
    Table table;

    public boolean voiced;

    /**
     * Returns true when input is below the table. It then snaps y onto the table and reads lag and
     * period there. prevEstimate becomes the unit normal from height steps of 32768 in x and z.
     * estimate becomes the unit vector opposite signal's part across that normal.
     */
    private final boolean updateCandidates() {
        int x = input.x;
        int z = input.z;
        int e = table.heightAt(x, z);
        gap = input.y - e;

        // below the table surface: clamp onto it and rebuild the local frame
        if (gap < 0) {
            gap = 0;
            input.y = e;
            int pos = table.indexAt(x, z);

            lag = table.lags[pos];
            period = table.periods[pos];
            upperCandidate.set(32768, table.heightAt(x + 32768, z) - e, 0);
            lowerCandidate.set(0, table.heightAt(x, z - 32768) - e, -32768);
            prevEstimate.cross(upperCandidate, lowerCandidate);
            prevEstimate.normalize();
            estimate.cross(prevEstimate, signal);
            estimate.cross(estimate, prevEstimate);
            estimate.negate();
            estimate.normalize();
            return true;
        }
        return false;
    }

    static int bias;

    public AudioPredictor() {
        output = new Curve();
        prevEstimate = new Curve();
        estimate = new Curve();
        mode = 1;
        working = new Curve();
        input = new Curve();
        upperCandidate = new Curve();
        lowerCandidate = new Curve();
        signal = new Curve();
        peakHint = new Curve();
    }

    /**
     * Puts the next step into output. Weight is the whole part of signal's length, squared, times
     * mode: length 3 << 15 with mode 1 gives 9.
     */
    public final void destroy() {
        if (mode != 0) {
            working.set(signal);

            if (gap > 32768) {
                working.subtract(peakHint);
            }

            working.negate();

            int s = signal.length() >> 15;
            int weight = s * s * mode;
            working.scale(weight);
            working.addComponents(0, bias, 0);
        } else {
            working.set(0, bias, 0);
        }

        // Only when the last step ended below the table.
        if (voiced) {
            upperCandidate.set(working);
            upperCandidate.negate();

            int corr = upperCandidate.dot(prevEstimate);
            upperCandidate.set(prevEstimate);
            upperCandidate.scale(corr);

            int scaled = multiply(lag, upperCandidate.approxLength());
            upperCandidate.addScaled(estimate, scaled);
            working.add(upperCandidate);
        }

        output.set(working);
    }

    public final Curve getPosition() {
        return input;
    }

    public static final void setGravity(int level) {
        bias = level;
    }

    public final void setTerrain(Table t) {
        table = t;
    }

    public final void setPosition(int x, int y, int amplitude) {
        input.set(x, y, amplitude);
    }

    public final void setVelocity(int x, int y, int amplitude) {
        signal.set(x, y, amplitude);
    }

    /**
     * 1300 runs as 512, 512 and 276. output is computed before signal and input move.
     */
    public final void step(int sampleCount) {
        int remaining = sampleCount;
        // processed in steps of at most 512
        while (remaining != 0) {
            int chunk = remaining;
            if (chunk > 512) chunk = 512;
            remaining -= chunk;
            destroy();
            signal.addScaled(output, chunk);
            input.addScaled(signal, chunk);

            // This is an assignment on purpose, so the next destroy() sees the result.
            if (voiced = updateCandidates()) {
                if (lag == 32768 && period == 0) {
                    signal.set(0, 0, 0);
                } else {
                    int lagEstimate = signal.dot(prevEstimate);
                    // The normal part is removed only while signal points into the surface.
                    if (lagEstimate < 0) {
                        int delta = -multiply(32768 + period, lagEstimate);
                        upperCandidate.set(prevEstimate);
                        upperCandidate.scale(delta);
                        signal.add(upperCandidate);

                        int peak = signal.dot(estimate);
                        if (peak != 0) {
                            lowerCandidate.set(estimate);
                            if (peak < (bias + (bias >> 3))) {
                                delta = -peak >> 0;
                            }
                            lowerCandidate.scale(multiply(lag, delta));
                            signal.add(lowerCandidate);
                        }
                    }
                }
            }
        }
    }
}
