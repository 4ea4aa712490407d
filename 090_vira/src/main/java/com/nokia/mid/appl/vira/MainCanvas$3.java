/*
 * Any state change repaints just the owner canvas's 240x40 region at y 280; the enabled flag is
 * ignored.
 */
package com.nokia.mid.appl.vira;

    class MainCanvas$3 extends BaseService {
	private final MainCanvas owner;

	MainCanvas$3(MainCanvas owner) {
            this.owner = owner;
        }

	public void onStateChanged(boolean enabled) {
            this.owner.canvas.repaint(0, 280, 240, 40);
        }
    }
