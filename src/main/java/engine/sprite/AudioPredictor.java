package engine.sprite;

/**
 * Steps position along velocity, correcting velocity whenever position drops below the table
 * height.
 */
public class AudioPredictor extends FixedMath {
    Curve acceleration, normal, tangent, working;
    int drag, friction, bounce;

    public int gap;
    public Curve position, velocity, wind;
    Curve temp1, temp2;
    Table table;

    public boolean grounded;

    /**
     * Returns true when position is below the table. It then snaps y onto the table and reads
     * friction and bounce there. normal becomes the unit normal from height steps of 32768 in x and
     * z. tangent becomes the unit vector opposite velocity's part across that normal.
     */
    private final boolean snapToGround() {
        int x = position.x;
        int z = position.z;
        int ground = table.heightAt(x, z);
        gap = position.y - ground;

        // below the table surface: clamp onto it and rebuild the local frame
        if (gap < 0) {
            gap = 0;
            position.y = ground;
            int pos = table.indexAt(x, z);

            friction = table.friction[pos];
            bounce = table.bounce[pos];
            temp1.set(32768, table.heightAt(x + 32768, z) - ground, 0);
            temp2.set(0, table.heightAt(x, z - 32768) - ground, -32768);
            normal.cross(temp1, temp2);
            normal.normalize();
            tangent.cross(normal, velocity);
            tangent.cross(tangent, normal);
            tangent.negate();
            tangent.normalize();
            return true;
        }
        return false;
    }

    static int gravity;

    public AudioPredictor() {
        acceleration = new Curve();
        normal = new Curve();
        tangent = new Curve();
        drag = 1;
        working = new Curve();
        position = new Curve();
        temp1 = new Curve();
        temp2 = new Curve();
        velocity = new Curve();
        wind = new Curve();
    }

    /**
     * Puts gravity, the air drag against velocity and the ground's friction into acceleration.
     * The drag's weight is the whole part of velocity's length, squared, times drag: length 3 << 15
     * with drag 1 gives 9.
     */
    public final void computeAcceleration() {
        if (drag != 0) {
            working.set(velocity);

            if (gap > 32768) {
                working.subtract(wind);
            }

            working.negate();

            int speed = velocity.length() >> 15;
            int weight = speed * speed * drag;
            working.scale(weight);
            working.addComponents(0, gravity, 0);
        } else {
            working.set(0, gravity, 0);
        }

        // Only when the last step ended below the table.
        if (grounded) {
            temp1.set(working);
            temp1.negate();

            int pressure = temp1.dot(normal);
            temp1.set(normal);
            temp1.scale(pressure);

            int frictionForce = multiply(friction, temp1.approxLength());
            temp1.addScaled(tangent, frictionForce);
            working.add(temp1);
        }

        acceleration.set(working);
    }

    public final Curve getPosition() {
        return position;
    }

    public static final void setGravity(int level) {
        gravity = level;
    }

    public final void setTerrain(Table t) {
        table = t;
    }

    public final void setPosition(int x, int y, int z) {
        position.set(x, y, z);
    }

    public final void setVelocity(int x, int y, int z) {
        velocity.set(x, y, z);
    }

    /**
     * 1300 runs as 512, 512 and 276. acceleration is computed before velocity and position move.
     */
    public final void step(int time) {
        int remaining = time;
        // processed in steps of at most 512
        while (remaining != 0) {
            int chunk = remaining;
            if (chunk > 512) chunk = 512;
            remaining -= chunk;
            computeAcceleration();
            velocity.addScaled(acceleration, chunk);
            position.addScaled(velocity, chunk);

            // This is an assignment on purpose, so the next computeAcceleration() sees the result.
            if (grounded = snapToGround()) {
                if (friction == 32768 && bounce == 0) {
                    velocity.set(0, 0, 0);
                } else {
                    int normalSpeed = velocity.dot(normal);
                    // The normal part is removed only while velocity points into the surface.
                    if (normalSpeed < 0) {
                        int delta = -multiply(32768 + bounce, normalSpeed);
                        temp1.set(normal);
                        temp1.scale(delta);
                        velocity.add(temp1);

                        int tangentSpeed = velocity.dot(tangent);
                        if (tangentSpeed != 0) {
                            temp2.set(tangent);
                            if (tangentSpeed < (gravity + (gravity >> 3))) {
                                delta = -tangentSpeed;
                            }
                            temp2.scale(multiply(friction, delta));
                            velocity.add(temp2);
                        }
                    }
                }
            }
        }
    }
}
