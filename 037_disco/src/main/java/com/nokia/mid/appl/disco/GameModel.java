/*
 * Simulates one run of the game in fixed-point numbers. Fuel, target and reserve are kept shifted
 * left by 14 bits and speed by 7, and the getters shift them back. reset(mode) sets the starting
 * state, update(deltaMs) advances it each frame, and onPickup, refuel, activateBonus and
 * consumeSlot change it between frames. A timed bonus (types 51 to 69), power-ups (71 to 99) and
 * up to 40 stored item slots all feed into weight, which in turn pulls target, boost, speed and
 * fuel along in update. Running sums supply the averages reported at the end.
 */
package com.nokia.mid.appl.disco;

public class GameModel {

    int fuel;
    int target;
    int speed;
    int maxSpeed;
    int difficulty;
    int bonusType;
    int distanceMeters;
    int elapsedMs;
    int bonusValue;
    int shieldTime;
    int magnetTime;
    int boost;
    int weight;
    int reserve;
    boolean reversed;
    boolean powerUpActive;
    boolean refueled;
    int heat;
    int bonusTimer;
    /**
     * Ring buffer of recent consumption values, sized 10 by the constructor; update compares each
     * new value with its average to detect a steady state.
     */
    int[] samples;
    int sampleIndex;
	
	// three ints per slot: type, quantity, power
    int[] slots = new int[40*3];
    int slotCount;
	
	/**
	 * Sums of whole-unit target and speed, each weighted by deltaMs; getAverageEnergy and
	 * getAverageSpeed divide them by totalTime.
	 */
	long sumEnergy;
	long sumSpeed;
	long totalTime;
	int wind;
	
	
	public void reset(int mode)
    {
        this.powerUpActive = false;
        this.refueled = false;
        this.slotCount = 0;
        this.distanceMeters = 0;
        this.elapsedMs = 0;
        this.shieldTime = 0;
        this.magnetTime = 0;
        this.wind = 0;
        this.heat = 0;
        this.sumEnergy = 0;
        this.sumSpeed = 0;
        // totalTime starts at 1 rather than 0, so the averages never divide by zero, even before
        // the first update.
        this.totalTime = 1;
        this.bonusTimer = 0;
        for (int i = 0; i < this.samples.length; i++) {
            this.samples[i] = 0;
        }
        this.sampleIndex = 0;
        // Starting fuel depends on mode: mode 1 gives 1500 whole units (24576000 >> 14), mode 2
        // gives 1000, and any other mode gives 2000.
        switch (mode) {
            case 1:
                this.fuel = 24576000;
                break;
            case 2:
                this.fuel = 16384000;
                break;
            default:
                this.fuel = 32768000;
                break;
        }
        // Target and speed both start at 3 whole units (49152 >> 14 and 384 >> 7).
        this.target = 49152;
        this.speed = 384;
        this.maxSpeed = this.speed;
        this.weight = 0;
        this.boost = 491520;
        this.bonusType = 0;
        this.bonusValue = 0;
        this.difficulty = 0;
        this.reserve = 0;
        this.reversed = false;
    }
    
    public boolean isPowerUpActive() {
        return this.powerUpActive;
    }

    public boolean isRefueled() {
        return this.refueled;
    }

    public void setDifficulty(int d) {
        this.difficulty = d;
    }

    public int getDifficulty() {
        return this.difficulty;
    }

    public boolean isSpeedSafe() {
        // The cases fall through, but because the limits grow with difficulty, only the first
        // check reached can fail. Difficulties outside 0 to 2 always count as safe.
        switch (this.difficulty) {
            case 0:
                if (this.speed > 1920) {
                    return false;
                }
            case 1:
                if (this.speed > 5760) {
                    return false;
                }
            case 2:
                if (this.speed > 10240) {
                    return false;
                }
                break;
        }
        return true;
    }

    public void refuel(int fuel) {
        this.refueled = true;

        // The added fuel is scaled to the internal format, and the reserve grows by half as much
        // again: refuel(10) adds 10 whole units of fuel and 15 of reserve.
        this.fuel += fuel << 14;
        this.reserve += ((fuel * 150) / 100) << 14;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public void setReversed(boolean v) {
        this.reversed = v;
    }

    public boolean hasBonusValue() {
        return this.bonusValue != 0;
    }

    public int getBonusType() {
        return this.bonusType;
    }

    public boolean hasMagnet() {
        return this.magnetTime != 0;
    }

    public int getShieldTime() {
        return this.shieldTime;
    }

    public int getDistance() {
        // update adds each frame's deltaMs to distanceMeters, so this returns whole thousands of
        // that total since it was last zeroed.
        return this.distanceMeters / 1000;
    }

    public int getElapsedSeconds() {
        return this.elapsedMs / 1000;
    }

    public void clearBonuses() {
        this.bonusTimer = 0;
        this.bonusType = 0;
        this.bonusValue = 0;
        this.distanceMeters = 0;
        this.shieldTime = 0;
        this.magnetTime = 0;
    }

    public boolean isOverloaded() {
        return this.weight - this.target > 49152;
    }

    public boolean isAccelerating() {
        return this.maxSpeed - this.speed > 256;
    }

    public void update(int deltaMs) {
        // Heat drops by deltaMs each frame and is kept between 0 and 75000; onPickup raises it.
        this.heat -= deltaMs;
        if (this.heat < 0) {
            this.heat = 0;
        } else if (this.heat > 75000) {
            this.heat = 75000;
        }
        // While a bonus timer runs, distanceMeters is held at 0 and the timer counts down. When
        // the timer reaches 0, the bonus, shield and magnet are cleared together; with no bonus
        // running, distanceMeters accumulates deltaMs.
        if (this.bonusType < 1 || this.bonusTimer <= 0) {
            this.distanceMeters += deltaMs;
        } else {
            this.distanceMeters = 0;
            this.bonusTimer -= deltaMs;
            if (this.bonusTimer <= 0) {
                this.bonusTimer = 0;
                this.bonusType = 0;
                this.bonusValue = 0;
                this.shieldTime = 0;
                this.magnetTime = 0;
            }
        }
        this.elapsedMs += deltaMs;
        // Weight is rebuilt from scratch each frame. It adds slot powers, bonus value and magnet
        // time, each shifted left 7, then boost and wind, and, when reversed, 160% of the whole
        // speed units in the 14-bit format.
        this.weight = 0;
        boolean throttleLimited = false;

                for (int i = 0; i < this.slotCount; i++) {
                    this.weight += this.slots[(i*3)+2] << 7;
                }
				
        this.weight += this.bonusValue << 7;
        this.weight += this.magnetTime << 7;
        this.weight += this.boost;
        this.weight += this.wind;
        if (this.reversed) {
            this.weight += ((((this.speed >> 7) * 160) / 100) << 14);
        }
        // Each difficulty has a speed ceiling in the 7-bit format: 1920, 5760, 10240 and 25600,
        // which are 15, 45, 80 and 200 whole units. Above the ceiling, boost can only fall this
        // frame.
        switch (this.difficulty) {
            case 0:
                if (this.speed > 1920) {
                    throttleLimited = true;
                }
                break;
            case 1:
                if (this.speed > 5760) {
                    throttleLimited = true;
                }
                break;
            case 2:
                if (this.speed > 10240) {
                    throttleLimited = true;
                }
                break;
            case 3:
                if (this.speed > 25600) {
                    throttleLimited = true;
                }
                break;
        }
        // Target follows weight with a dead band of 1920 on either side and moves 51200 per 1000
        // ms; with deltaMs 100 it shifts by 5120. Boost rises by deltaMs when target rises, unless
        // speed is over the ceiling, and falls when target drops while weight is positive.
        if (this.weight > this.target + 1920) {
            this.target += ((50 * 1024) * deltaMs) / 1000;
            if (!throttleLimited) {
                this.boost += (1000 * deltaMs) / 1000;
            }
        } else if (this.weight <= this.target - 1920) {
            this.target -= ((50 * 1024) * deltaMs) / 1000;
            if (this.weight > 0) {
                this.boost -= (1000 * deltaMs) / 1000;
            }
        }
        if (throttleLimited) {
            this.boost -= (1000 * deltaMs) / 1000;
        }
        int current = this.target;
        // consumption is target divided by speed, or 0 when speed is 0. It is stored before
        // averaging, so the average covers the newest value and the nine before it.
        int consumption = this.speed != 0 ? current / this.speed : 0;
        this.samples[this.sampleIndex] = consumption;
        int average = 0;
        for (int i = 0; i < this.samples.length; i++) {
            average += this.samples[i];
        }
        average /= this.samples.length;
        this.sampleIndex++;
        this.sampleIndex %= this.samples.length;
        // When consumption stays within 2 of its recent average, boost loses another deltaMs.
        if (average - consumption <= 2 && average - consumption >= -2) {
            this.boost -= (1000 * deltaMs) / 1000;
        }
        // Consumption over 160 adds 55 per 1000 ms to speed. Consumption of 112 or less takes 768
        // per 1000 ms from both speed and maxSpeed, never going below 0. Between those two bounds
        // this step leaves speed unchanged.
        if (consumption > 160) {
            this.speed += (55 * deltaMs) / 1000;
        } else if (consumption <= 112) {
            this.speed -= (768 * deltaMs) / 1000;
            this.maxSpeed -= (768 * deltaMs) / 1000;
            if (this.maxSpeed < 0) {
                this.maxSpeed = 0;
            }
            if (this.speed < 0) {
                this.speed = 0;
            }
        }
        // Speed climbs 440 per 1000 ms toward a higher maxSpeed, such as one raised by a power-up;
        // otherwise maxSpeed is lifted to match speed.
        if (this.maxSpeed > this.speed) {
            this.speed += (440 * deltaMs) / 1000;
        } else {
            this.maxSpeed = this.speed;
        }
        // Speed is capped at 38528, which is 301 whole units.
        if (this.speed >= 38528) {
            this.speed = 38528;
            this.maxSpeed = this.speed;
        }
        // Base burn is 163840 per 1000 ms (2560 << 6). While reserve lasts, it drains at 84480 per
        // 1000 ms and the same amount is added to burn, so reserve from refuel raises fuel use
        // until it runs out.
        int burn = (2560 << 6) * deltaMs / 1000;
        if (this.reserve > 0) {
            this.reserve -= ((1320 << 6) * deltaMs) / 1000;
            if (this.reserve < 0) {
                this.reserve = 0;
            }
            burn += ((1320 << 6) * deltaMs) / 1000;
        }
        int gain = 153;
        if (this.reversed) {
            gain = -48;
        }
        // Fuel rises with speed, or falls when reversed. (gain * speed) / 1000 is rounded down
        // before multiplying by deltaMs, so at speed 384 with deltaMs 100, fuel gains 58 * 100 =
        // 5800.
        this.fuel += ((gain * (this.speed)) / 1000) * deltaMs;
        this.fuel -= burn;
        this.sumEnergy += getTarget() * deltaMs;
        this.sumSpeed += getSpeed() * deltaMs;
        this.totalTime += deltaMs;
    }

    public void setWind(int w) {
        // Stored already shifted by 7, so update can add it to weight directly, like the slot
        // powers.
        this.wind = w << 7;
    }

    public int getFuel() {
        return this.fuel >> 14;
    }

    public int getTarget() {
        return this.target >> 14;
    }

    public int getSpeed() {
        return this.speed >> 7;
    }

    public int getReserve() {
        return this.reserve >> 14;
    }

    public boolean hasItem(byte type, byte qty) {
        // Types 51 to 69 are timed bonuses, compared with the single active bonus while qty is
        // ignored; any other type matches a slot holding at least qty.
        if (type >= 51 && type <= 69) {
            return type == this.bonusType;
        } else {
            for (int i = 0; i < this.slotCount * 3; i+= 3) {
                if (this.slots[i] == type && this.slots[i+1] >= qty) {
                    return true;
                }
            }
        }
        return false;
    }

    public void activateBonus(int type, int value){
        this.bonusTimer = 30000;
        this.bonusType = type;
        this.bonusValue = value;
    }

    public void onPickup(byte type, byte qty, int fuelUsed, int power) {
        // Every pickup costs fuelUsed whole units and restarts elapsedMs.
        this.fuel -= fuelUsed << 14;
        this.elapsedMs = 0;
        if (type >= 51 && type <= 69) {
            this.bonusTimer = 30000;
            this.bonusType = type;
            this.bonusValue = power;
            // For types 51 to 53, DiscoCanvas.randomInRange redraws the bonus value between half
            // the given power and the full power.
            if (type >= 51 && type < 54) {
                this.bonusValue = DiscoCanvas.randomInRange(this.bonusValue / 2, this.bonusValue);
            }
        } else if (type >= 71 && type <= 99) {
            // Power-ups 71 to 73 raise maxSpeed by less the hotter the model is, because mi is
            // 37000 minus heat, with a floor. At heat 0, a type 71 gives 40 whole units, and the
            // 11000 heat it adds cuts the next one to 40 * 26000 / 37000 = 28.
            int mx= 37000;
            int mi = 37000 - this.heat;
            int gain;
            this.powerUpActive = true;
            if (type == 71) {
                if (mi < 3700) {
                    mi = 3700;
                }
                gain = (40 * (mi)) / mx;
                this.maxSpeed += gain << 7;
                this.heat += 11000;
            } else if (type == 72) {
                if (mi < 3700) {
                    mi = 3700;
                }
                gain = (80 * (mi)) / mx;
                this.maxSpeed += gain << 7;
                this.heat += 15000;
            } else if (type == 73) {
                if (mi < 740) {
                    mi = 740;
                }
                // Type 73 scales with the current speed, at 40% of the whole speed units, and the
                // gain is capped at 20.
                gain = (((40 * (this.speed >> 7)) / 100) * (mi)) / mx;
                if (gain > 20) {
                    gain = 20;
                }
                this.maxSpeed += gain << 7;
                this.heat += 8000;
            } else if (type == 74) {
                // Type 74 starts a bonus of type 51 plus randomInRange(3, 6), with a random shield
                // time and magnet time and a bonus value of 1.
                this.bonusTimer = 30000;
                this.bonusType = 51 + DiscoCanvas.randomInRange(3, 6);
                this.bonusValue = 1;
                this.shieldTime = DiscoCanvas.randomInRange(0, 3);
                this.magnetTime = DiscoCanvas.randomInRange(8000, 16000);
            }
        } else if (type >= 1 && type <= 29 || type >= 31 && type <= 49) {
            System.out.println("b1");
            boolean stored = false;
			
                    // A slot of the same type has its quantity and power replaced rather than
                    // added to; a new type is appended after the others.
                    for (int i = 0; i < this.slotCount * 3; i+=3) {
                        if (this.slots[i] == type) {
                            this.slots[i + 1] = qty;
                            this.slots[i + 2] = power;
                            stored = true;
                            break;
                        }
                    }

            System.out.println("b2");
            if (!stored) {
                this.slots[this.slotCount * 3] = type;
                this.slots[(this.slotCount * 3) + 1] = qty;
                this.slots[(this.slotCount * 3) + 2] = power;
                this.slotCount++;
            }
			
            System.out.println("b3");
        }
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    public int consumeSlot(int index) {
        // Uses one item from the slot at index and returns its type. When the quantity reaches 0,
        // the later triples shift down one place: with slots A, B, C and A at quantity 1,
        // consuming index 0 leaves B, C and a slotCount of 2. The loop reuses index as its counter
        // while i walks the array.
        int type = this.slots[(index * 3)];
        this.slots[(index * 3) + 1]--;
        if (this.slots[(index * 3) + 1] <= 0) {
                    // shift the following slots down by one
                    for (int i = (index * 3); index < this.slotCount - 1; index++) {
                        for (int j = 0; j < 3; j++) {
                            this.slots[i + j] = this.slots[i + j + 3];
                        }
                        i += 3;
                    }
           this.slotCount--;
        }
        return type;
    }

    public int getSlotValue(int type) {
        int i = 0;
        int len = this.slotCount;
        // Returns the quantity of the first slot with that type, or -1 when no slot holds it.
        while (i < len) {
            if (this.slots[i*3] == type) {
                return this.slots[(i*3) + 1];
            }
            i++;
        }
        return -1;
    }

    public int getTotalSeconds() {
        return (int) (this.totalTime / 1000);
    }

    public int getAverageEnergy() {
        return (int) (this.sumEnergy / this.totalTime);
    }

    public int getAverageSpeed() {
        return (int) (this.sumSpeed / this.totalTime);
    }
	public GameModel() {
        // samples must exist before reset runs, because reset clears it element by element.
        this.samples = new int[10];
        reset(0);
	}
}
