package com.nokia.mid.appl.adreply;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The session: drives the ticks (login form, progress, main list, message polling), shows the main
 * list once the first record after a login from the form arrives and keeps the friends' status.
 * ready is true until the first session begins.
 */
public class ChatManager implements ConnectionListener {
	public boolean ready = true;

	private Timer timer;

	public void start() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				KQQMIDlet.midlet.onTick();
				KQQMIDlet.appConfig.tick();
				KQQMIDlet.contactList.onTick();
			}
		}, 100, 100);
	}

	public void prepare() {
		ready = false;
		KQQMIDlet.contactList.startPolling();
	}

	/** Ends the lost connection's polling; the session stays (Retry logs in again). */
	public void reset() {
		KQQMIDlet.contactList.stopPolling();
	}

	public void show() {
		KQQMIDlet.appConfig.reloadItems();
		KQQMIDlet.appConfig.start();
		KQQMIDlet.display.setCurrent(KQQMIDlet.appConfig);
	}

	public void showMain() {
		show();
	}

	public void save() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/** Sets a friend's status, adding an unknown number to the friends. */
	public void updateStatus(String uin, String status) {
		FriendRecord fr = KQQMIDlet.friends.findFriend(uin);
		if (fr == null) {
			KQQMIDlet.friends.addFriend(uin, 1);
			fr = KQQMIDlet.friends.findFriend(uin);
		}
		fr.status = Short.parseShort(status);
		KQQMIDlet.appConfig.reloadItems();
	}

	public void onHttpResponse(String request, String response) {
		if (ready) {
			prepare();
			show();
		}
		if (request.equals("GETINFO")) {
			FriendRecord fr = KQQMIDlet.friends.findFriend(StringUtil.getField("UN", response));
			if (fr != null) {
				fr.numberText = StringUtil.unescape(StringUtil.getField("NK", response));
				KQQMIDlet.appConfig.reloadItems();
			}
		} else {
			KQQMIDlet.contactList.onHttpResponse(request, response);
		}
	}

	public void onHttpError(String request, String error) {
		KQQMIDlet.contactList.onHttpError(request, error);
	}
}
